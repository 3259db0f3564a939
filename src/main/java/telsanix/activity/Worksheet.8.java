/*
 * Runs the driver's order screen: it sets up an osmdroid map with a location overlay and compass,
 * rotates the map to match GPS bearing, and offers an order context menu whose item ids 1–11 are
 * built in onCreateContextMenu and handled in onContextItemSelected. Almost all work goes through
 * the shared OsmandApplication in app, which holds preferences, order state, the taxometer
 * service, logging and server commands, so app must be set before any callback here runs. initMap
 * must run before the map helpers, because they all return early while mapView is null, and
 * onDestroy sets it back to null. Photo and speech results come back through onActivityResult,
 * which uses values saved earlier by startPhotoTimer.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.osmdroid.views.MapView;
import unnamed.Compass;
import unnamed.CompassListener;
import unnamed.ConfigHolder;
import unnamed.ConnectionHolder;
import unnamed.DefaultAppConfig;
import unnamed.GeoPoint3;
import unnamed.LocationOverlay;
import unnamed.MapBinder;
import unnamed.MapControllerImpl;
import unnamed.MapStyleColors;
import unnamed.MessageListLoader;
import unnamed.RouteSource;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, CompassListener {
    public Handler handler = new Handler();

    /**
     * Static reference that dismissDialog reads to check isFinishing, so it must be assigned
     * before that method is called.
     */
    public static Worksheet instance;

    public boolean busy = false;
    public boolean active = false;
	public int counter = 0;
	public String lastText = "";
    public boolean finishing = false;
	public OsmandApplication app;
    public AlertDialog alertDialog = null;
    public String expectMessage = "";
	public int counter2 = 0;
	
	/**
	 * Request code matched in onActivityResult to tell a camera result apart from the speech
	 * result, which uses 3000.
	 */
	public int photoRequestCode = 1888;
	public String[] choices;
	public String lastError = "";
	public String[] choiceLabels;
	public TextView statusText;
	public Timer refreshTimer2;
	public TimerTask refreshTask;
	public Button addressButton;
	public Button[] buttons;
	public ConnectionHolder clientMarker;
	public ConnectionHolder addressMarker;
	public String mapType;
	public MapView mapView;
	public Button[] buttons2;
	public int photoSecondsLeft;
	public TextView timerView;
	public TextView logView;
	/**
	 * Dispatches on the ids added in onCreateContextMenu, and any exception is logged rather than
	 * thrown. Returning false lets the platform carry on with its normal menu processing after
	 * this handler runs.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try
		{
	if (item.getItemId() == 1) {
		openAddressScreen();
	}else if (item.getItemId() == 2) {
			app.listenToOrder();			
		}else if (item.getItemId() == 3) {
			showDatePicker();			
		}else if (item.getItemId() == 4) {
			String title_msg = app.getResString(R.string.download_the_list_of_messages);
			app.showLoading(title_msg,app.mainMenu);
			new MessageListLoader(app);
		}else if (item.getItemId() == 5) {
			// Taxometer toggle: with state 0 and an active order it resumes, recording resumeTime
			// and setting state 1. Otherwise it pauses, but only while an order exists, so state 0
			// with no order does nothing. Each branch saves the service state and mirrors the
			// pause flag into the "taxometr_pausa" preference.
			if (app.additionService.taxometerState == 0 && !app.currentOrderId.equals("")) {
				app.additionService.resumeTime = System.currentTimeMillis();
				app.additionService.taxometerState = 1;
				item.setTitle(app.getResString(R.string.pause_str));
				app.taxometerPaused = false;
				app.setPref("taxometr_pausa","false");
				app.additionService.saveState();
			} else {
				// The inner check means the else branch is a no-op when currentOrderId is empty.
				if (!app.currentOrderId.equals("")) {
					item.setTitle(app.getResString(R.string.next));
					app.taxometerPaused = true;
					app.additionService.taxometerState = 0;
					app.setPref("taxometr_pausa","true");
					app.additionService.saveState();
				}
			}

		}else if (item.getItemId() == 6) {
			// The order-info request is sent only when the storage-write permission is held;
			// otherwise the selection is silently ignored.
			if (app.hasPermission(app.appContext,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String id_order_tek  = app.getOrderField("id_order_tek");
				app.sendCommand("get_info_order:"+id_order_tek );
			}
			}else if (item.getItemId() == 7) {
				confirmBlacklist(app.getResString(R.string.attention), app.getResString(R.string.are_you_sure));				
			}else if (item.getItemId() == 8) {
				app.inviteClient(app.clientPhone,true);				
			}else if (item.getItemId() == 9) {
				/************ Redraw map **************/
				   	String mapview_mode = app.getPref("map_view_mode");
				   	 if (mapview_mode.equals("") || mapview_mode.equals("day_map"))
					    {
						 refreshMapOverlays();
						 app.setPref("map_view_mode","night_map");
						 updateNavIcon();
						 mapView.postInvalidate();	 
					    }
				   	else 
				   	{
				   		resetOverlayColors();					   		
				   		app.setPref("map_view_mode","day_map");
				   		updateNavIcon();
				   		mapView.postInvalidate();	 
				   	}
			}else if (item.getItemId() == 10) {
				String mapview = app.getPref("map_view_visible");
				String hidemap = app.getResString(R.string.hide_map);
				String view_map = app.getResString(R.string.view_map);
				RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout1);
				   	if (mapview.equals("") || mapview.equals("visible"))
					    {
					    	// Visibility 4 is View.INVISIBLE, so the map and its arrow panel keep
					    	// their layout space; 0 restores VISIBLE.
					    	mapView.setVisibility(4);
					    	arrowLayout.setVisibility(4);
					    	 app.setPref("map_view_visible","hide");
					    	 mapView.postInvalidate();
					    	 final ImageButton ic_orient  =   (ImageButton) findViewById(R.id.ic_menu_orient);
								ic_orient.setVisibility(4);

						 
					    }
				   	else				   		
				   	{
				   		 app.setPref("map_view_visible","visible");
				   		 mapView.setVisibility(0);
				   		arrowLayout.setVisibility(0);
				   		final ImageButton ic_orient  =   (ImageButton) findViewById(R.id.ic_menu_orient);
						ic_orient.setVisibility(0);
				   		 mapView.postInvalidate();
				   	}
				  
		}else if (item.getItemId() == 11) {
    		// Sends the "client already in car" command only with a live server connection;
    		// otherwise it shows an error dialog tied to this activity.
    		if (app.isOnLine()==false) {
    			String error = app.getResString(R.string.error);
     	   		String first_establish = app.getResString(R.string.first_establish_a_connection_with_the_server);
				app.showErrorDialog(error, first_establish,this);
			} else {
	    		app.sendCommand("klient_v_mashine_srazu");
	    		String pressed_button = app.getResString(R.string.pressed_button);
				app.notifyButtonPressed(pressed_button, "klient_v_mashine_srazu");
			}
		
		}
		}
		catch (Exception e)
		{
			app.logError(e);
		}
		return false;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try
		{
		String action_order = app.getResString(R.string.action_order);
		String nightmap =app.getResString(R.string.nigth_map);
		 String daymap = app.getResString(R.string.day_map);
		 String hidemap = app.getResString(R.string.hide_map);
		 String viewmap = app.getResString(R.string.view_map);
		 String change_the_time = app.getResString(R.string.change_the_time);
		 String edit_adress = app.getResString(R.string.edit_adress);
		 String menu_listen_to_the_order = app.getResString(R.string.menu_listen_to_the_order);
		 String message_operator = app.getResString(R.string.message_operator);		
		 String menu_pause_taxometr = app.getResString(R.string.pause_taxometr);
		 String add_client_to_black_list = app.getResString(R.string.add_client_to_black_list);
		 String invite_client_whatsapp = app.getResString(R.string.invite_client_whatsapp);
		 
        menu.setHeaderTitle(action_order);          
        // orderState 4 enables address editing; the same state value makes showClientPosition mark
        // the address instead of the client.
        if (app.orderState==4) {
        menu.add(0, 1, 1, edit_adress);
        }
        if (app.getIntPref("proslushivat_zakaz")==1 && !app.getPref("fname").equals("") && !app.currentOrderId.equals("")) {
               
              menu.add(0, 2, 3, menu_listen_to_the_order);
             }
        if (app.getIntPref("show_button_change_time")==1) {
            
            menu.add(0, 3, 4, change_the_time);
           }
        menu.add(0, 4, 2, message_operator );			
		
		if (app.orderState==4 &&  app.getIntPref("razreshit_ispolzovat_taxometr")==1) {
         // With state 0 the taxometer is paused, so the item offers to continue; any other state
         // offers a pause. The additionService null check here is not repeated in
         // onContextItemSelected.
         if (app.additionService != null && app.additionService.taxometerState == 0 && !app.currentOrderId.equals("")) {
	        	   String pause_str = app.getResString(R.string.next); 
	   	           menu.add(0, 5, 5, pause_str);
	        } else {
	               if (!app.currentOrderId.equals(""))
	               {
	            	   String pause_str = app.getResString(R.string.menu_pause_taxometr);               
	                   menu.add(0, 5, 5, pause_str);                   
	               }
	        	}
        }
		if (app.getBoolPref("show_button_info_order")) {
	         menu.add(0, 6, 6, app.getResString(R.string.info_order));              
		 }
		if (app.getBoolPref("show_button_black_list")) {
	         menu.add(0, 7, 7, add_client_to_black_list);              
		 }
		// A phone longer than 8 characters is treated as usable for the invitation; shorter values
		// hide the item.
		if (app.clientPhone.length()>8 && app.getBoolPref("otpravlyat_tel_klienta_driveru")) {
	         menu.add(0, 8, 8, invite_client_whatsapp);              
		 }
		
		String mapview_mode = app.getPref("map_view_mode");

	   	 if (mapview_mode.equals("") || mapview_mode.equals("day_map"))
	    {
		 menu.add(0, 9, 9, nightmap);	    	 
	    }
	   	else 
	   	{
	   		menu.add(0, 9, 9, daymap); 
	   	}
	   	
	   	mapview_mode = app.getPref("map_view_visible");

	   	 if (mapview_mode.equals("") || mapview_mode.equals("visible"))
	    {
		 menu.add(0, 10, 10, hidemap);	    	 
	    }
	   	else 
	   	{
	   		menu.add(0, 10, 10, viewmap); 
	   	}
	   	
	   	// Item 11 appears only when orderState is 2 and arrivalState is above zero.
	   	if(app.orderState==2 && app.arrivalState>0)
	   	{
	   		menu.add(0, 11, 11, "Клиент уже в машине"); 		
	   	}
		

		}
		catch (Exception e)
		{
			app.logError(e);
		}
	
   }

@Override
public void onBackPressed() {
	try {
		if (app.mainMenu.isOpen()==true) {
			app.mainMenu.close();
		} else {
			app.goBack();	
		}
	
	} catch (Exception e) {
		app.logError(e);
	}
	
}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        app.handleOptionsItem(item);
		return false;
	} 

    /**
     * Stops the driver timer, clears busy, and then either starts the free-shift timer from the
     * current time or just refreshes the display. In both cases it ends by asking the server for
     * the time with "gettime".
     */
    public void startShift() {
		try
		  {
			stopDriverTimer();
			 busy = false;
			 String word_predv = app.getResString(R.string.pre_order);
	 		  // The timer starts unless orderText contains both the localized pre-order word and
	 		  // the literal "предв "; if either one is missing, the first branch runs. The start
	 		  // time goes to the addition service and the "timeStartShift" preference.
	 		  if  ( !app.orderText.contains(word_predv) || !app.orderText.contains("предв ") )	{			 
		    	  long timeStartShift = System.currentTimeMillis();
		    	  startPreorderTimer(timeStartShift, app.shiftFreeTime);
		    	  app.writeLog("endTimeDriver timeShiftFree:"+app.shiftFreeTime+"timeStartShift:"+timeStartShift);					
		    	  app.additionService.timeStartShift = timeStartShift;					
		  	      app.setPref("timeStartShift", String.valueOf(timeStartShift));
		      }
	 		  else
	 		  {
				  measureDisplay();
	 		  }
				  app.sendCommand("gettime");						
		  }
		  catch (Exception e) {
			  app.logError(e);
		  }
	}

	 /**
	  * Reads the text before the first ':' as a millisecond duration and schedules a
	  * once-per-second countdown that starts one second from now. For example "60000:..." gives 60
	  * seconds. The photo start time and the raw duration are saved for the deadline check in
	  * onActivityResult.
	  */
	 public void startPhotoTimer(String message) {
		  try
		  {
			   Timer refreshTimer=new Timer();
			   photoSecondsLeft = (int) (0-0);
			   String price_shift_timecommand = message.split(":")[0].toString();
			   // Integer division drops sub-second parts, so "1500" yields 1; a non-numeric field
			   // throws and is only logged.
			   int startingTime = Integer.parseInt(price_shift_timecommand)/1000;
			   String timeFoto = String.valueOf(System.currentTimeMillis());
			   app.putSetting("timeFoto",timeFoto);
			   app.putSetting("timeFotoCommandTime",price_shift_timecommand);
			   // The countdown is not scheduled when the quotient equals -1000, but the timestamps
			   // above are still saved.
			   if (startingTime!= -1000)   
			   {
			   refreshTimer.schedule(
				          new CountdownTask(this, startingTime, refreshTimer),
				          1000, 1000);  
			   }

		  }
		  catch (Exception e)
		  {
			  app.logError(e);
		  }
		 }

	/**
	 * Holds the latest GPS speed, not an angle; onLocationChanged rotates the map only when it is
	 * at least 0.01.
	 */
	public float azimuthDelta;

	public float currentLatitude = 0;
	public float currentLongitude = 0;
	public float currentAltitude = 0;
	public long currentFixTime = 0;
	public boolean followBearing;
	public float currentBearing;
	/**
	 * Degrees subtracted from the bearing before the map is rotated.
	 */
	public int compassOffset = 0;
	public Compass listener = null;
	public RouteSource gpsController;
	public LocationOverlay locationOverlay;
	/**
	 * Volatile flag that is true while a finger is on the map; it keeps showClientPosition from
	 * panning under the user's gesture.
	 */
	public volatile boolean busy2 = false;

    /**
     * Needs both mapView and the addition service; if either is missing, no overlay is added and
     * the map shows no own position. The overlay follows location from the start and is appended
     * to the map's overlay list.
     */
    public void initOverlays()
	{
		try
		{
			if (mapView != null && app.additionService != null)
			{
				this.gpsController = new RouteSource(this);
				if (this.gpsController != null)
				{
					this.locationOverlay = new LocationOverlay(this.gpsController, this.mapView);
					updateNavIcon();
					if (this.locationOverlay != null)
					{
						this.locationOverlay.enableMyLocation();
						this.locationOverlay.enableFollowLocation();
						this.mapView.getOverlays().add(this.locationOverlay);
						this.mapView.postInvalidate();
					}
				}
			}
		}
		catch (Exception e)
		{
			app.logError(e);
		}
	}
    /**
     * Configures the MapView from the layout for multitouch zoom, DPI-scaled tiles and the app's
     * tile source. It then adds overlays, centres at zoom 15 on the last known location, applies
     * day or night colours and sets visibility. Finally it creates the compass, which starts
     * listening only when bearing-following is already on.
     */
    public void initMap() {
		try
		{
			((DefaultAppConfig) ConfigHolder.getInstance()).setUserAgent("telsanix.driverpm");

			this.mapView = (MapView) findViewById(R.id.mapview);
			this.mapView.setBuiltInZoomControls(false);
			this.mapView.setMultiTouchControls(true);
			this.mapView.setTilesScaledToDpi(true);
			this.mapView.setUseDataConnection(true);
			this.mapView.setTileSource(this.app.mapSourceSettings.getTileSource());
			final RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
			final RelativeLayout relativeLayout1 = (RelativeLayout) findViewById(R.id.RelativeLayout1);
			final TableLayout table = (TableLayout) findViewById(R.id.TableLayout);

			initOverlays();

			// Hide the panels while the map is being touched
			this.mapView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					// Mask 0 is ACTION_DOWN and 1 is ACTION_UP; 8 is View.GONE. Returning false
					// lets the MapView still handle the pan and zoom gestures.
					switch (motionEvent.getActionMasked())
					{
						case 0:
						{
							relativeLayout1.setVisibility(8);

							table.setVisibility(8);
							Worksheet.this.busy2 = true;
							break;
						}
						case 1:
						{
							Worksheet.this.busy2 = false;
							// The panels come back only while the arrow layout is GONE, so a
							// visible arrow panel keeps them hidden after the touch ends.
							if (arrowLayout.getVisibility() == 8)
							{
								relativeLayout1.setVisibility(0);
								table.setVisibility(0);
							}
						}
					}
					return false;
				}
			});

			this.mapType = this.app.getPref("mapType");
			((MapControllerImpl) this.mapView.getController()).setZoom(15.0D);
			Location location = this.app.getLastLocation();
			// With no last location the map keeps its default centre and no car marker is drawn.
			if (location != null)
			{
				((MapControllerImpl) this.mapView.getController()).setCenter(new GeoPoint3(location.getLatitude(), location.getLongitude()));
				showCarMarker(location.getLatitude(), location.getLongitude());
			}
			String mapview_mode = this.app.getPref("map_view_mode");
			if (mapview_mode.equals("") || mapview_mode.equals("day_map"))
			{
				resetOverlayColors();
			}
			else
			{
				refreshMapOverlays();
			}

			updateMapVisibility();
			this.listener = new Compass(this);
			if (this.followBearing) {
				this.listener.startListening(this);
			}
			new MapBinder(this, this.listener, this.mapView).enable();
		}
		catch (Exception e)
		{
			this.app.logError(e);
		}

    }

	// Shows the client marker and, when it is far from the pickup address, the address marker
	public void showClientPosition(String clientPosition) {
		      try
		      {
		    	  // The first call after the map exists only creates the markers and returns, so
		    	  // the client position takes effect from the next call onward.
		    	  if(mapView==null) return;
		    	  
		    	  if(clientMarker == null) 
		    	  {		    		  
		    		  createMapMarkers();
		    		  return;
		    	  }
		    	  
		    	  if (app.orderState==4) {
		    			clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));		
		    			clientMarker.setTitle("Address");			
		    		}
		    	   else
		    	   {	    		  	    		   
	    	        // Expects text like "(37.6,55.7)" in longitude,latitude order. Brackets are
	    	        // stripped and the second number becomes the latitude, so that example gives
	    	        // latitude 55.7 and longitude 37.6. Empty, "null" or comma-less input leaves
	    	        // the markers unchanged.
	    	        if (clientPosition.equals("") || clientPosition.equals("null") || !clientPosition.contains(","))
		    	    {            
			    	    return;	    	  
		    	       }
			    		clientPosition = clientPosition.replace("(", "");
			    		clientPosition = clientPosition.replace(")", "");
			    		String marker[] = clientPosition.split(",");	    		
			        	final double mClientLatitude = Double.parseDouble(marker[1]);
			        	final double mClientLongitude = Double.parseDouble(marker[0]);	        	
			        	
			        	// Either coordinate equal to zero is treated as missing, and the method
			        	// returns before the marker is moved.
			        	if(mClientLatitude==0 || mClientLongitude==0) return;
		    	    	GeoPoint3 mClientPoint = new GeoPoint3(mClientLatitude, mClientLongitude);						        	
		    	    	clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
		    	    	clientMarker.setPosition(mClientPoint);
						clientMarker.setTitle("Client");
					

						// The address marker is placed only when an address latitude is known and
						// the distance from the client exceeds 100. It is created once and moved
						// on later calls.
						if (app.addressLatitude!=0)
		    	    	{
		    	    		
		    	    		double mAddreslatitude = app.addressLatitude;
		    	    		double mAddresLongitude = app.addressLongitude;
		    	    		
		    	    		 double orderDistance = app.distance(mAddreslatitude, mClientLatitude, mAddresLongitude, mClientLongitude);
		    	    		 
			    	    	 if(orderDistance>100) 
							    {			    		
		    	    		 
		    	    		 GeoPoint3 mAddressPoint = new GeoPoint3(mAddreslatitude, mAddresLongitude);		
		    	    		 		    	    	        	
		    		    	    	if(addressMarker == null) 
		    		    	    	{			    		    	    		    	
		    			    	    		if (mapView != null && mapView.getRepository() != null) 
		    			    	    		{
		    			    	    			addressMarker = new ConnectionHolder(mapView);
		    			    	    		    addressMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
		    			    	    		    addressMarker.setPosition(mAddressPoint);		    			    	    		   
		    			    	    		    addressMarker.setTitle("Address");
		    			    	    		}
					    	    			addressMarker.setAnchor(0.5f, 1.0f);
					    	    			mapView.getOverlays().add(addressMarker);          
		    		    	    	}
		    		    	    	else
		    		    	    	{
		    		    	    		addressMarker.setPosition(mAddressPoint);
		    		    	    	}					        	
							    }
		    	    	} 					    
	    	        
		    	    if (busy2 == false) 
		    		   { 
		    		    ((MapControllerImpl) mapView.getController()).animateTo(mClientPoint);          
		    	        ((MapControllerImpl) mapView.getController()).scrollBy(mapView.getScrollX(), mapView.getScrollY());	      
		    		   }
			   
		            // Wraps refreshView for this activity; it is only stored in the field here,
		            // not posted.
		            delayedTask500 = new Runnable() {         
		                @Override
		                public void run() {
		                	refreshView(Worksheet.this);           
		                }
		            };
		         }
		    	    mapView.postInvalidate();		        		       
		      }
		      catch (Exception e)
		      {
		    	  app.logError(e);
		     }
		 }
	
	public void dismissDialog() {
	     try {
	         // The dialog is dismissed only if it exists, is showing and the activity is not
	         // finishing, which avoids touching a dialog whose window is being torn down.
	         if (alertDialog != null && !instance.isFinishing()) {
	             if (alertDialog.isShowing()) {
	                 alertDialog.dismiss();
	              }
	         }
	    } catch (Exception e) {
	        app.logError(e);
	    }
	}
    
	public Runnable delayedTask500;
	/**
	 * Strips a trailing ".00" or ".0", but replace removes every occurrence in the string, so
	 * "Lenina 10.0" becomes "Lenina 10". The button is updated through the handler so the change
	 * lands on the UI thread.
	 */
	public void setAddressText(final String adress) {
	        try
		    {
	        	 String address=adress;
	        	 if (address.endsWith(".00") || address.endsWith(".0")) { 
	        	     address  = address.replace(".00","").replace(".0","");
	        	 }
	     if (handler!=null) {	
	    	 final String text = address; 
		        handler.post( new Runnable() {

					@Override
					public void run() {
						try {
							// getLineCount reflects the text already shown, so if that wrapped,
							// the size shrinks by 20 pixels (unit 0 is px) before the new text is
							// set. The shrink repeats on every such call.
							if (addressButton.getLineCount()>1)
							{
								addressButton.setTextSize(0, addressButton.getTextSize()-20); 						
								addressButton.setText(text);
							}
							 else  addressButton.setText(text);
						} catch (Exception e) {
							app.logError(e);
						}
						 
							
					}
		        	
		        	 
		         } );
	     }

		    }
		    catch (Exception e) {
				  app.logError(e);
			  }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Any returning result clears the flag marking an external activity as open.
		app.externalActivityOpen = false;
		 // Request 3000 carries speech results: the first match is stored in lastError and copied
		 // into the input dialog's edit field, which is shown again.
		 if (requestCode == 3000 && resultCode == Activity.RESULT_OK){
			try         { 
			      ArrayList<String> matches = 
			               intent.getStringArrayListExtra(
			                     RecognizerIntent.EXTRA_RESULTS);
			      lastError = matches.get(0);
			 if (app.inputDialog != null) {
				app.inputDialog.show();
				TextView comment_field = (TextView) app.inputDialog.findViewById(R.id.editInput);
				comment_field.setText(lastError);
			}

			   }
			   catch (Exception ex)
			   { 
				   Toast.makeText(getApplicationContext(), "Exception", 0).show();
				   app.logError(ex);
			   }	 
		 }
		 
		
		try { 
		 if (requestCode == photoRequestCode) {
			 Toast.makeText(getApplicationContext(), "onActivityResult", 0).show();
		        if (resultCode == RESULT_OK) {
		        	Toast.makeText(getApplicationContext(), "RESULT_OK", 0).show();
			 		long timeFoto = app.getLongSetting("timeFoto");
					long timeFotoCommandTime = app.getLongSetting("timeFotoCommandTime");
					
		        	// Late-photo check: with timeFoto at t and a 60000 ms window, a result at
		        	// t+70000 gives 70000 > 60000 and shows the alert. The photo is still accepted
		        	// when the "photoset" preference is non-empty.
		        	if ( (System.currentTimeMillis()-timeFoto)>timeFotoCommandTime && app.getPref("photoset").equals("")) {
		        		String attention = app.getResString(R.string.attention);
					    String ou_do_not_have_time_to_send_photos_in_the_allotted_time = app.getResString(R.string.you_do_not_have_time_to_send_photos_in_the_allotted_time);
		        		showAlert(attention, ou_do_not_have_time_to_send_photos_in_the_allotted_time );
		        	} else {
		        	    encodePhoto();
						String sending_photos = app.getResString(R.string.sending_photos);
		        	     showProgress(sending_photos+"...");
			    		 // Sending runs on a new thread so the upload stays off the UI thread;
			    		 // failures are only logged.
			    		 new Thread(new Runnable(){
						@Override
						public void run() {
							 try
							 {
								 sendPhoto();	
							 }
							 catch (Exception e) { 
				                   app.logError(e);
				   			    }
						}        	
			             }).start();
		        	}
		        }
		    }
		} catch (Exception ex) { 
			   Toast.makeText(getApplicationContext(), "Exception", 0).show();
			   app.logError(ex);
		   }	 
	}

    @Override
    public void onLocationChanged(Location location) {
        // Without a map nothing is recorded, so the stored position fields keep their previous
        // values.
        if(mapView == null)
			return;           
        currentBearing = location.getBearing();       
        azimuthDelta = location.getSpeed(); 
        currentLatitude =  (float) location.getLatitude();
        currentLongitude =  (float) location.getLongitude();        
        currentAltitude =  (float) location.getAltitude();                
        currentFixTime = location.getTime();
        // The map turns opposite to the travel bearing. Bearing 93 with offset 0 gives 267, which
        // wraps into 0–360 and rounds down to 265. Rotation is applied only while moving at 0.01
        // or more and with followBearing on, so a stopped car keeps its last orientation.
        float mOrientation = 360 - currentBearing  - compassOffset; 
        if(mOrientation<0) mOrientation+= 360;
        if(mOrientation>360) mOrientation-= 360;
        // Round the map orientation down to a multiple of 5 degrees
        int as=(int) (mOrientation/5);
        mOrientation = (float)(as*5) ;
        if(azimuthDelta >=0.01 && followBearing   )
        	 mapView.setMapOrientation(mOrientation);
    }
    
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissDialog();
		app.onWorksheetDestroyed();
		mapView=null;
		locationOverlay=null;
		listener = null;
	}

	/**
	 * Toggles bearing-following and saves it as the "orient" preference. Turning it off resets the
	 * map to north-up (0°) and tints the icon in night mode, while turning it on clears any tint.
	 */
	public void onClickOrient(View view)
	{
		final ImageButton ic_orient = (ImageButton) findViewById(R.id.ic_menu_orient);
		if (this.followBearing == false)
		{
			this.followBearing = true;
			this.app.setPref("orient", "true");
			ic_orient.setColorFilter(null);
			ic_orient.setImageResource(R.drawable.compass1);
		}
		else
		{
			this.followBearing = false;
			this.app.setPref("orient", "false");
			ic_orient.setImageResource(R.drawable.compass2);
			if (this.app.getPref("map_view_mode").equals("night_map"))
			{
				ic_orient.setColorFilter(MapStyleColors.nightFilter);
			}
			this.mapView.setMapOrientation(0.0f);

		}
	}

	/**
	 * Opens the taxometer price screen with a "back" extra set to true; a failure to start it is
	 * only logged.
	 */
	public void onClickTaxometrPrice(View view) {
		try
		{
			Intent intent = new Intent(this, TaxometrActivity.class);    
			intent.putExtra("back", true); 
		 	 startActivity(intent);
		}
		catch (Exception e)
		{
			app.logError(e);
		}

	}
}
