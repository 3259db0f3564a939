/*
 * Builds and refreshes the bottom row of order-action buttons on the driver's work screen, and
 * offers a helper that decodes a bitmap from a file. createButtons reads a string of
 * "caption:action" entries separated by ';' and turns each entry into a button. Each button's
 * click either places or forwards a call, asks to finish the order, starts downtime, or sends the
 * action to the server and then records local coordinates. The public fields hold view references,
 * timers, map markers and screen measurements that these methods and the application object read
 * and update, and the instance field lets click handlers reach the activity.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import org.osmdroid.views.MapView;

import phasedseekbar.PhasedSeekBar;
import unnamed.CompassListener;
import unnamed.Compass;
import unnamed.ConnectionHolder;
import unnamed.LocationOverlay;
import unnamed.LocationTracker;
import unnamed.RouteSource;
import unnamed.StringUtils;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class Worksheet extends Activity  implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener  , LocationListener, CompassListener{
    /**
     * Set outside the code shown here; click handlers pass it to makeCall as the activity to call
     * from.
     */
    public static Worksheet instance;
    public Dialog dialog;
    public TextView hintView;
    public TextView delayText;
    public Timer elapsedTimer;
    public Timer pollTimer;
    public TimerTask pollTask;
	public TimerTask refreshTask;
    public Timer refreshTimer;
    public TimerTask clockTask;
    public int photoSecondsLeft;
    public Button mapButton;
    public RelativeLayout mapLayout;
    public LinearLayout actionPanel;
    public String mapType;
    public ProgressDialog progressDialog;
    public Button startButton;
    public RelativeLayout buttonOverlay;
    public PhasedSeekBar seekBar;
    public Calendar calendar;
    public DatePickerDialog datePicker;
    public TimePickerDialog timePicker;
    public Button startTaxometrButton;
    public SharedPreferences prefs;
    public MapView mapView;
    public ConnectionHolder carMarker;
    public ConnectionHolder clientMarker;
    public ConnectionHolder addressMarker;
    public LocationOverlay locationOverlay;
    public Button[] buttons;
    public String inputMode;
    public Button[] buttons2;
    public boolean dialogShown;
	public float azimuthDelta;
	public float slope;
    public String[] choices;
    public String[] choiceLabels;
    public TextView logView;
    public TextView statusText;
    public OsmandApplication app;
    public Runnable delayedTask500;
    public int buttonHeight;
    public Runnable delayedTask300;
    public TimerTask clockTimerTask;
    public RouteSource gpsController;
    public Timer clockTimer;
    public Handler handler = new Handler();
    public boolean active=false;
    public boolean startOrder = false;
    /**
     * Despite its name, holds the display height in pixels once createButtons has measured the
     * screen.
     */
    public int counter = 0;
    public int screenWidth=0;
    public String address="";
    public String lastAction="";
    public String lastText="";
    public String pendingOrderId="";
    public boolean closeOrder = false;
    public AlertDialog alertDialog = null;
    public String addressText="";
    public String lastError="";
    /**
     * createButtons measures the display only while this is zero; nothing here changes it.
     */
    public int counter2 = 0;
    public String lastTag="";
    public int photoRequestCode = 1888;
    public String photoPath="";
    public int mapMode = 2;
	public boolean followGps = false;
    public volatile boolean busy = false;
    public long lastUpdateTime = 0L;
	public float azimuth=0;
	public float gpsSignaled = 0;
	public float gpsAccuracy = 0;
	public long compassOffset=0L;
	public int compassOffsetValue=0;
	public Compass listener = null;
    public String orientationName="";
    public Float bearingValue=(float) 0.0;

    /**
     * Reads the whole file into a heap buffer sized to the channel length, then decodes that
     * buffer's backing array at full resolution because inSampleSize is 1. The size is cast to
     * int, so the file must fit in an int-sized array. The time is reset before decoding, so the
     * printed duration covers only BitmapFactory, not the file read.
     */
    public static Bitmap loadBitmap(String filename) throws IOException {
    	int BUFFER_SIZE = 32768;
		File file = new File(filename);
    	FileChannel in = new RandomAccessFile(file, "rws").getChannel();

        ByteBuffer buffer;
		int size = (int) in.size();
        byte[] textureBytes = new byte[(int) size];
		buffer = ByteBuffer.allocate(size);
		byte[] array = buffer.array();
		buffer.arrayOffset();

    	long time = System.currentTimeMillis();
    	in.position(0);
    	in.read(buffer);
		buffer.flip();
        buffer.get(textureBytes);

    	time = System.currentTimeMillis();
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inDither = false;
    	options.inPurgeable = true;
    	options.inInputShareable = true;
    	options.inTempStorage = new byte[BUFFER_SIZE];
    	options.inSampleSize = 1;
    	// Decodes from the buffer's backing array, so the bytes the channel read into the buffer
    	// are what BitmapFactory sees.
    	Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);

    	long time2 = System.currentTimeMillis();
    	System.out.println(StringUtils.builder("Time taken to load: ").append(time2 - time).append("ms").toString());

		return bitmap;
    }

	/**
	 * Runs under the activity's monitor, so concurrent rebuilds cannot interleave. Any exception
	 * is logged and swallowed, so a failure part-way leaves the buttons built so far on screen.
	 */
	public void createButtons(String pString) {

		synchronized (this) {
			try {

			    RelativeLayout tLayout;

        		app.buttonsShown=false;
        		tLayout = (RelativeLayout) findViewById(R.id.TableLayoutSetAdress);
        		updateAddressLayouts();
				app.resetActionPanel();
				// An empty string means there are no order actions. The taxometer start button is
				// shown only when the setting equals 1, the map and orientation views are hidden,
				// and the status icon goes back to "gprs".
				if (pString.equals("")) { // no buttons

					if (app.getIntSetting("razreshit_ispolzovat_taxometr")==1) {
							updateStartButton(true );

					}

					clearButtons();
					if (tLayout!=null) tLayout.setVisibility(View.GONE);
					app.connection.setStatusIcon("gprs");
					if (mapView!=null) {
					mapView.setVisibility(View.GONE);
					((RelativeLayout) findViewById(R.id.arrowLayout1)).setVisibility(View.GONE);
					((ImageButton) findViewById(R.id.ic_menu_orient)).setVisibility(View.GONE);
					}
					// Location and compass updates are turned off only when both the overlay and
					// the route source exist; a failure is logged, not rethrown.
					if (locationOverlay!=null&&app.routeSource!=null) {
						try {
							locationOverlay.disableMyLocation();
							locationOverlay.disableCompass();
						} catch (Exception e) {
							app.logException(e);

							app.log("CreateButton disableMyLocation Exception="+e.getMessage());
						}
					}

				} else {

    				// A non-empty string means an active order, so the map is refreshed, the start
    				// button is hidden and the status icon becomes "star".
    				updateMapVisibility();
        			updateStartButton(false);
				    app.connection.setStatusIcon("star");

				// screen size and button height are measured once
				if (counter2==0){

					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					counter = metrics.heightPixels;
					screenWidth = metrics.widthPixels;
					// Buttons take 15% of the screen height; for example, a 1920 px display gives
					// 288 px.
					double d = (double)counter*0.15d;
					buttonHeight=(int) d;
				}

				RelativeLayout mainLayout;
				app.buttonsShown=true;
				mainLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
				 // add bottom margin with button height
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mainLayout.getLayoutParams();
				// Reserves space equal to the button height at the bottom of the main layout, so
				// the button row does not cover its content.
				mlp.bottomMargin = buttonHeight;
				mainLayout.setLayoutParams(mlp);

					clearButtons();
					// each entry is "caption:action", entries separated by ';'
					String buttonsSt[] = pString.split(";");

					buttons = new Button[buttonsSt.length];
					TableRow mTableRow = (TableRow) findViewById(R.id.TableLayout_view);

					for (int i=0; i<buttonsSt.length; i++) {

						Button mButton = new Button(this);
						// Declared final so the click listener can read it. An entry without ':'
						// has no parts[1], and the resulting exception ends the loop through the
						// outer catch.
						final String[] parts = buttonsSt[i].split(":");

						mButton.setBackgroundResource(R.drawable.button_background);
						mButton.setTextColor(Color.WHITE);

							// The taxometer is activated as soon as such a button is built, not
							// when it is clicked.
							if (parts[1].contains("taxometr tochka")&&app.taxometer!=null) {
									app.taxometer.setActive(true);

							}

						// A '+' prefix marks a manager button. When disp_button_mode is 1, its
						// caption is the key_manager string. Otherwise the '+' is stripped, and a
						// caption that still contains a comma is replaced by the call_manager
						// string.
						if (!parts[0].startsWith("+")) {

							mButton.setText(parts[0]);
							mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

						} else {
							String str;
							if (app.getIntSetting("disp_button_mode") == 1) {
								str = app.getStr(R.string.key_manager);

							} else {
								str =parts[0].replace("+", "");
								if (str.contains(",")) {
								str = app.getStr(R.string.call_manager);
								}
							}

							mButton.setText(str);
							mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

						}

						mButton.setHeight(buttonHeight); // Forced height
						// Each button gets an equal share of the screen width minus an 8 dp
						// margin. For example, 1080 px across 3 buttons at density 3 gives 360 -
						// 24 = 336 px.
						int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
						mButton.setWidth((screenWidth/(buttonsSt.length))-margin);
						mButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// For "dial", the key_manager text is removed from the caption and
								// call_manager is put in front. The result is sent as a server
								// message when disp_button_mode is 1 and dialed as a phone call
								// otherwise.
								if ( parts[1].equals("dial")) {
									try {

										String pressedText = app.getStr(R.string.pressed_button);
										app.logAction(pressedText, parts[0]);
										String argText = app.getStr(R.string.key_manager);
										String toDial =app.getStr(R.string.call_manager)+" "+ parts[0].replace(argText, "").trim();
										if (app.getIntSetting("disp_button_mode") == 1) {
											app.sendCommand(toDial);
										} else {
											 makeCall(toDial,instance);
										}

										} catch (Exception e) {
											app.logException(e);

										}

								} else {
									// While offline, only finishing the order and starting
									// downtime are handled locally. Every other action shows a
									// lost-connection error, and the return keeps any command from
									// being sent.
									if (!app.isOnLine()) {
										if (parts[1].contains("taxometr tochka")) {
											String pstring = parts[1];
											String dialogTitle = app.getStr(R.string.attention);
											String dialogMessage = app.getStr(R.string.complete_the_order_and_calculate_the_cost);
											// The current order id is copied to id_order_last
											// before the finish dialog opens, so it is still
											// available after the order closes.
											app.setSetting("id_order_last", app.getSetting("id_order_tek"));
											askFinishOrder(dialogTitle, dialogMessage,pstring);
										} else if (parts[1].contains("gdu klienta temp")||parts[1].contains("gdu klienta taxometr temp")){

											startDowntime(parts[1]);

										} else {

										String titleDialog = app.getStr(R.string.error);
										String noConnectionMessage = app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost);
										showAlert(titleDialog, noConnectionMessage);
										}
										return;
									}

								try {
										// Connection is checked again here; the else branch is
										// reached only if the link drops between the two checks.
										if (app.isOnLine()) {

											// Online, finishing uses a confirm dialog. Every other
											// action shows the order info and sends "01:" plus the
											// action and the current coordinates.
											if (parts[1].contains("taxometr tochka")) {
												String pstring = parts[1];
												String dialogTitle = app.getStr(R.string.attention);
												String dialogMessage = app.getStr(R.string.complete_the_order_and_calculate_the_cost);
												app.setSetting("id_order_last", app.getSetting("id_order_tek"));

												showConfirmDialog(dialogTitle, dialogMessage, pstring);

											} else {

												showOrderInfo();

												app.sendCommand("01:"+parts[1]+";"+app.locationTracker.getCoordinates());

											}
											// These steps run after the command has been sent and
											// record local state for the chosen action.
											if (parts[1].equals("tochka gdu")) {
												app.log(parts[1]);
												app.refreshState();
												app.routeSource.reset();
												app.routeSource.start();
												LocationTracker tracker = app.locationTracker;
												Location locLoc = null;
												// the last fix is used only if it is at most five minutes old
												try {
													if (System.currentTimeMillis() - tracker.lastFixTime <= 300000L) {
														locLoc = tracker.lastLocation;
													}
												} catch (Exception e) {
													tracker.logException(e);
													// If reading the fix time fails, the last location
													// is used whatever its age.
													locLoc = tracker.lastLocation;
												}
												// The point is stored as strings, and only when a
												// location is available; otherwise the earlier
												// values stay.
												if (locLoc!=null) {
													app.setSetting("tochka_gdu_lat",String.valueOf(locLoc.getLatitude()));

													app.setSetting("tochka_gdu_lon", String.valueOf(locLoc.getLongitude()));
												}

											} else if ( parts[1].equals("klient v mashine na 1 tochke")) {
												// When the client is in the car, the trip starts,
												// the shift and driver timers stop, the pickup
												// coordinates are saved and start_working is sent.
												// The map then moves from the old markers to the
												// target point.
												app.routeSource.startTrip();
												stopShiftTimer();
												stopDriverTimer();
												int mode = mapMode;
												measureDisplay();
												app.putValue("klient_v_mashine_lat", app.locationTracker.latitude);
												app.putValue("klient_v_mashine_lon", app.locationTracker.longitude);

												app.sendCommand("01:start_working");

												try {
													removeMarkers();
													showOnMap(app.targetLat,app.targetLon);

												} catch (Exception e) {
													app.logException(e);

												}

											} else if (parts[1].equals("tochka")) {
												// Saves the current coordinates and screen text for
												// this stop and sets the tochka_najata flag to
												// "true".
												app.putValue("tochka_lat", app.locationTracker.latitude);
												app.putValue("tochka_lon",app.locationTracker.longitude);

												if (app.checkSetting("routeTarif", "tax_data")) {
													app.putValue("tochka_text_na_ekrane", app.screenText);
												} else {
													app.putValue("tochka_text_na_ekrane", app.screenText);
												}
												app.putValue("tochka_najata", "true");
											} else if (parts[1].contains("gdu klienta temp")||parts[1].contains("gdu klienta taxometr temp")){
												startDowntime(parts[1]);

											}

										} else {
											String titleDialog = app.getStr(R.string.error);
											String noConnectionMessage = app.getStr(R.string.connection_to_the_server_check_your_internet_connection);
											showAlert(titleDialog, noConnectionMessage);
										}

									} catch (Exception e) {
										// Send failures are shown in the on-screen log as well as
										// written to the app log.
										String str = app.getStr(R.string.failed_to_send_status);
										logView.append(StringUtils.builder(str, " ").append(e.getMessage()).toString());
										app.log(StringUtils.builder(str, " ").append(e.getMessage()).toString());
									}

								}
							}
						});
						// Buttons are added to the row in the same order as the entries in the
						// string.
						buttons[i] = mButton;
						mTableRow.addView(buttons[i]);

					}
					if (mTableRow.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTableRow.getLayoutParams();
					      // These margins are raw pixels, not dp, and they apply only when the
					      // row's layout params support margins.
					      layoutParams.setMargins(8, 8, 8, 8);
					      mTableRow.requestLayout();
					  }

					mTableRow.invalidate();
				}
			} catch (Exception e) {
				app.logException(e);
				app.log("CreateButton Exception="+e.getMessage());
			}

    	}
	}
}
