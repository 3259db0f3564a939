/*
 * Map screen where the driver marks a target area for going home. The polygon is kept as JSON in
 * the go_home_pol preference and sent to the server as a command. Overlays sit at fixed indices:
 * tap events at 0, markers at 1, the edit overlay at 2 and the polygon at 3, so startEditing must
 * run before drawPolygon. onCreate restores a saved polygon, draws it and zooms to it. OK sends
 * the polygon, while cancel and clear send a cancel command and reset the screen.
 */
package telsanix.activity;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

import unnamed.RouteEditOverlay;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.config.Configuration;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class goHomeActivity extends Activity implements MapEventsReceiver {

    /**
     * Set in onCreate and handed to the edit overlay; it always holds the most recently created
     * screen.
     */
    public static goHomeActivity instance;

    public LinearLayout textLayout;
    public LinearLayout statusLayout;

    public OsmandApplication app;

    public ImageButton pointButton;
    
	public MapView mapView;

	public ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	public int zoomLevel = 15;
	
	public Polygon polygonOverlay;
	
	public RouteEditOverlay editOverlay;
	/**
	 * Polygon vertices that drawPolygon shows and zoomToPolygon fits the view to.
	 */
	public ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	
    /**
     * Resets local state only. It stops editing, drops the points and both overlays, clears the
     * saved polygon and shows the hint text again, but sends nothing to the server.
     */
    public final void resetRoute()
    {
        if(editOverlay!=null && editOverlay.editing)
        {
            editOverlay.editing = false;
        }

        points = new ArrayList<GeoPoint>();

		mapView.getOverlays().remove(editOverlay);
		mapView.getOverlays().remove(polygonOverlay);
		polygonOverlay = null;
		mapView.invalidate();
        pointButton.setPressed(false);
		
		pointButton.setPressed(false);
        pointButton.invalidate();

        app.setPref("go_home_pol", "");

        textLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.GONE);
    }

	/**
	 * Works only while online and with a drawn polygon; otherwise it shows an error and the screen
	 * stays open.
	 */
	public void buttonOkOnClick(View view)
	{
		try 
		{
			String title = "";
			String message = "";

            if(app.isOnLine())
			{
				if(polygonOverlay!=null)
				{
					String pointList = "";
					
					// The vertices are read from the polygon overlay, not from the points list.
					List<GeoPoint> wayPoints = polygonOverlay.getActualPoints();
					
		            int size = wayPoints.size();
		            JSONArray jsonArray = new JSONArray();

		            for(int i=0;i<size;i++)
		            {
		                JSONObject jsonObj = new JSONObject();
		                GeoPoint point = wayPoints.get(i);

		                double lat = point.getLatitude();
		                double lon = point.getLongitude();

		                // f1 holds longitude and f2 latitude; onCreate reads them back with the
		                // same meaning.
		                jsonObj.put("f1", lon);
		                jsonObj.put("f2", lat);

		                jsonArray.put(jsonObj);

		                // Pairs are joined by commas with no trailing comma, so two vertices are
		                // sent as 05;hochu_domoi_pol=((30.1,59.9),(30.2,59.8)).
		                if (i==size-1)
		                {
		                 		pointList = pointList + "("+lon+","+lat+")";
		                }
		                else
		                {
			                	pointList = pointList + "("+lon+","+lat+"),";
		                }
		            }
					
				    // The JSON is saved before the command goes out, so reopening the screen
				    // restores this polygon.
				    app.setPref("go_home_pol", jsonArray.toString());
				    app.sendCommand("05;hochu_domoi_pol=("+pointList+")");
				    
					finish();
					return;
				}
				else
				{
					title = app.getResString(R.string.error);
					message = app.getResString(R.string.go_point);
				}
			}
			else
			{
				title = app.getResString(R.string.error);
                message = app.getResString(R.string.first_establish_a_connection_with_the_server);
			}
				
			app.showMessage(title, message, this);
		}
		catch(Exception e) 
		{ 
			app.logError(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
     
	 requestWindowFeature(Window.FEATURE_NO_TITLE);
	 setContentView(R.layout.go_home_activity);

     app = (OsmandApplication) getApplication();
	  
	 instance = this;
	 
	 try
	 {
        // Replaces the VM policy with one that has no checks enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

	    textLayout = findViewById(R.id.textLayout);
        statusLayout = findViewById(R.id.statusLayout);

	    pointButton = findViewById(R.id.imageButton6);

        mapView = findViewById(R.id.mapview);

        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);

        // At index 0 this layer passes taps and long presses on the map to
        // singleTapConfirmedHelper and longPressHelper.
        MapEventsOverlay tapOverlay = new MapEventsOverlay(this, this);
        mapView.getOverlays().add(0, tapOverlay);
	    
        // Marker layer at index 1; single taps on items are consumed, and long presses are passed
        // on.
        final ItemizedOverlayWithFocus<OverlayItem> markersOverlay = new ItemizedOverlayWithFocus<>(getApplicationContext(), overlayItems, new ItemizedIconOverlay.OnItemGestureListener() {
            @Override
            public boolean onItemSingleTapUp(int index, Object object) {
            	return true;
            }
            @Override
            public boolean onItemLongPress(int index, Object object) {
            	return false;
            }
        });

        mapView.getOverlays().add(1, markersOverlay);

        String savedPolygon = app.getSetting("go_home_pol");

        // Empty, null and empty-array strings mean no polygon was saved. A JSON error jumps to the
        // catch below, so the map setup after it is skipped.
        if(!savedPolygon.equals("") && !savedPolygon.equals("null") && !savedPolygon.equals("[]"))
        {
        		JSONArray jsonArray = new JSONArray(savedPolygon);

	        	points.clear();
	        	
	        	for(int i = 0; i < jsonArray.length(); i++)
	        	{
	        		double lon = jsonArray.getJSONObject(i).getDouble("f1");
	        		double lat = jsonArray.getJSONObject(i).getDouble("f2");
	        		
	        		GeoPoint point = new GeoPoint(lat, lon);
	        		
	        		points.add(point);
	        	}

            // The order matters: the edit overlay must sit at index 2 before drawPolygon adds at
            // index 3, and zooming needs the loaded points.
            startEditing();
            drawPolygon();
            zoomToPolygon();
        }
        else
        {
            textLayout.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.GONE);
        }

        // osmdroid sends this user agent with its tile downloads.
        Configuration.getInstance().setUserAgentValue("telsanix.driverpm");

        mapView.setUseDataConnection(true);
        mapView.setTileSource(app.mapHelper.getTileSource());
	 }
	 catch(Exception e)
	 {
	       e.printStackTrace();
	 }
	}
	
	public void startEditing()
	{
		try
	    {
            editOverlay = new RouteEditOverlay(this,instance);
            editOverlay.editing = true;

            pointButton.setPressed(true);
            pointButton.setPressed(true);
            pointButton.invalidate();
            pointButton.invalidate();
            
            // A new edit overlay replaces the previous one at index 2, or is inserted there when
            // only the tap and marker layers exist.
            if(mapView.getOverlays().size()>2)
            		mapView.getOverlays().set(2, editOverlay);
            	else
            		mapView.getOverlays().add(2,editOverlay);

            mapView.invalidate();

            textLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            
            mapView.invalidate();
	    }
	    catch(Exception e) 
	    { 
	    		app.logError(e);
	    }
	}
	
	/**
	 * Builds a fresh polygon overlay from points on each call; inserting at index 3 needs an
	 * overlay already at index 2, or it throws and the error is only printed.
	 */
	public void drawPolygon()
	{
		try
		{
		        //Создаем наложение для области
	        polygonOverlay = new Polygon(mapView);

	        //Устанавливаем цвет и ширину обводки
	        polygonOverlay.getOutlinePaint().setColor(Color.GREEN);
	        polygonOverlay.getOutlinePaint().setStrokeWidth(4);

	        //Устанавливаем цвет заливки
            int fillColor = getResources().getColor(R.color.polygon_fon);
	        polygonOverlay.getFillPaint().setColor(fillColor);

	        //Устанавливаем отображаемые точки
	        polygonOverlay.setPoints(points);

	        //Добавляем наложение на карту
	        if(mapView.getOverlays().size()>3)
	        		mapView.getOverlays().set(3, polygonOverlay);
	        	else
	        		mapView.getOverlays().add(3, polygonOverlay);
	        		
	        mapView.invalidate();

		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fits the view to the box around points and centers on its middle: latitudes 59.8 to 60.0
	 * with longitudes 30.1 to 30.3 center at 59.9, 30.2. With no points the extremes keep their
	 * MAX_VALUE seeds, so callers need at least one point.
	 */
	public final void zoomToPolygon(){
		double minLat = Double.MAX_VALUE;
		double maxLat = -Double.MAX_VALUE;
		
		double minLon = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		for(int i= 0; i < points.size(); i++){
			GeoPoint point = points.get(i);
			double latitude = point.getLatitude();
			double longitude = point.getLongitude();
			
			maxLat = Math.max(latitude, maxLat);
			minLat = Math.min(latitude, minLat);
			
			maxLon = Math.max(longitude, maxLon);
			minLon = Math.min(longitude, minLon);
		}
		
		BoundingBox boundingBox = new BoundingBox(maxLat, maxLon, minLat, minLon);
		
		mapView.getController().zoomToSpan(maxLat - minLat, maxLon - minLon);

        mapView.getController().zoomToSpan(boundingBox.getLatitudeSpan(), boundingBox.getLongitudeSpan());
        mapView.getController().setCenter(
                new GeoPoint((boundingBox.getLatNorth() + boundingBox.getLatSouth()) / 2,
                        (boundingBox.getLonEast() + boundingBox.getLonWest()) / 2));
	}
	
    public void cancelRoute()
    {
        try
        {
            // The cancel command and clearing of the saved polygon happen only online; offline the
            // polygon stays and an error is shown.
            if(app.isOnLine())
            {
                app.sendCommand("05;nehochu_domoi");
                app.setPref("go_home_pol", "");

                resetRoute();
            }
            else
            {
                String title = app.getResString(R.string.error);
                String message = app.getResString(R.string.first_establish_a_connection_with_the_server);

                app.showMessage(title, message, this);
            }
        }
    	catch(Exception e)
    	{
            app.logError(e);
    	}
    }
    
	@Override
    public void onResume() {
		super.onResume();

        Location loc = app.getLastLocation();
	    // Centers on the driver only when no polygon was loaded, so the view fitted by
	    // zoomToPolygon is kept.
	    if(loc != null && points.isEmpty()) 
        {
            mapView.getController().setZoom(zoomLevel);
            app.centerMapOn(loc.getLatitude(), loc.getLongitude(), true, 0, mapView, zoomLevel);
        }
	}

    public void onClickFindMe(View v)
    {
        Location loc = app.getLastLocation();

        if(loc != null)
        {
            double lat = loc.getLatitude();
            double lon = loc.getLongitude();

            try
            {
                mapView.getController().setZoom((double)zoomLevel);
                mapView.getController().setCenter(new GeoPoint(lat,lon));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

	@Override
	public boolean singleTapConfirmedHelper(GeoPoint point) {
		final double lat = point.getLatitude();
		final double lon = point.getLongitude();

		// Taps are only logged; returning false leaves them for other overlays.
		app.log("lat="+lat+" lon="+lon);
		
        return false;
	}

	@Override
	public boolean longPressHelper(GeoPoint p) {
        // Long presses are consumed and do nothing.
        return true;
	}

    public void backOnClick(View v) {

		super.onBackPressed();
    }
    
    public void buttonCancelOnClick(View v) {
        cancelRoute();
    }
    
    public void onClickButtonZoomOut(View v)
    {
    	try
    	{
            int z = mapView.getZoomLevel();
            
            // Works on the whole-number zoom level and stops at 0.
            if(z <= 0)
            {
                return;
            }
            mapView.getController().setZoom(z - 1);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();   
    	}
    }
    
    public void onClickButtonZoomIn(View v)
    {
    	try
    	{
            double z = mapView.getZoomLevelDouble();
            
            // Zooms in one step, but only while below the map's maximum zoom.
            if(z < mapView.getMaxZoomLevel())
            {
                mapView.getController().setZoom(z + 1);
            }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();   
    	}
    }

    public void onClickEdit(View v) {
	    try {
            // An edit already in progress is thrown away first, which clears the points and the
            // saved polygon, so editing starts again from an empty polygon.
            if(editOverlay!=null && editOverlay.editing)
            {
                resetRoute();
            }

            startEditing();
        } catch(Exception e) {
	        app.logError(e);
        }
    }

    public void onClickClear(View v) {
		try {
			// Same path as the cancel button: a server cancel when online, then a local reset.
			cancelRoute();
		} catch(Exception e) {
			app.logError(e);
		}
	}
}
