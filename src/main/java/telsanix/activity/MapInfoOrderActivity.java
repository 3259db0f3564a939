/*
 * Shows a Yandex MapKit map for an order, positioned at the last known location. onCreate picks
 * the map layer from the "maptype" preference, and the options menu lets the user switch layers
 * and persist the choice. onResume creates a new Timer and runs MapRefreshTask immediately and
 * then every 10000 ms, and onPause cancels both. refreshOverlay redraws the shared overlay from
 * the overlayItems list. The static instance field points to the most recently created screen.
 */
package telsanix.activity;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.MapRefreshTask;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class MapInfoOrderActivity extends Activity {
	public Handler mhandler = new Handler();

	public JSONArray routePoints;	
	public ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	public String mapType;
	public MapController mapController;
	public MapView mapView;
	public Timer refreshTimer;
	public TimerTask refreshTask;
	public boolean firstDraw = true;
	public OverlayManager overlayManager;
	public Overlay overlay;
	public OsmandApplication app;
	public static MapInfoOrderActivity instance;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_map_activity);
		// The static reference gives other code access to the latest instance.
		instance = this;
		mapView = findViewById(R.id.map);
		mapView.showBuiltInScreenButtons(true);
		app = (OsmandApplication) this.getApplication();
		mapController = mapView.getMapController();
		overlayManager = mapController.getOverlayManager();
		mapController.setZoomCurrent(15);
        Location lastLoc = app.getLastLocation();
        if(lastLoc!=null) {
			GeoPoint loc = new GeoPoint(lastLoc.getLatitude(), lastLoc.getLongitude());
			mapController.setPositionNoAnimationTo(loc);
		}
        mapView.getMapController().showJamsButton(false);              // кнопка пробок
        mapView.getMapController().showScaleView(false);               // масштаб

		mapType = app.getSetting("maptype");
		//Choose the desired type of map
		String mtSAT = app.getResString(R.string.satellite);
		String mtMAP = app.getResString(R.string.people);
		// A satellite name selects the "sat" layer and a people name selects "pmap". Any other
		// stored value, including an empty one, is replaced by the scheme name in the preferences
		// and the "map" layer is used.
		if (mapType.equals(mtSAT)) {
			MapLayer mapLayerSAT = mapController.getMapLayerByLayerRequestName("sat");//map,sat,pmap,skl,etc
			mapController.setCurrentMapLayer(mapLayerSAT);
		} else {
			if (mapType.equals(mtMAP)) {
				MapLayer mapLayerPEOPLE = mapController.getMapLayerByLayerRequestName("pmap");
				mapController.setCurrentMapLayer(mapLayerPEOPLE);
			}else {
					mapType = app.getResString(R.string.scheme);
					app.setPref("maptype", mapType);
					MapLayer mapLayerSCHEME = mapController.getMapLayerByLayerRequestName("map");
					mapController.setCurrentMapLayer(mapLayerSCHEME);
			}
		}
		overlay = new Overlay(mapController);

	}

	@Override
	public void onPause() {
		super.onPause();
		// refreshTimer is assigned together with refreshTask in onResume, so it is non-null here;
		// a new pair is created on every resume because a cancelled Timer cannot be reused.
		if(refreshTask != null) {
			refreshTask.cancel();
			refreshTimer.cancel();
		}	}
	
	@Override
	public void onResume() {
		super.onResume();
        Location lastLoc = app.getLastLocation();
        if(lastLoc!=null) {
			GeoPoint loc = new GeoPoint(lastLoc.getLatitude(), lastLoc.getLongitude());
			mapController.setPositionNoAnimationTo(loc);
		}
		refreshTimer = new Timer();
		refreshTask = new MapRefreshTask(this);
		refreshTimer.schedule(refreshTask, 0, 10000);
	}

	/**
	 * Replaces the overlay's items with the current contents of overlayItems and repaints.
	 * firstDraw makes sure the existing overlay is registered with the manager only on the first
	 * call. When overlay is null, a new one is built and registered inside the item loop, so with
	 * no items it is not added to the manager.
	 */
	public final void refreshOverlay() {
		if(overlay != null) {
			overlay.clearOverlayItems();
			for(int i=0; i < overlayItems.size(); i++) {
				overlay.addOverlayItem(overlayItems.get(i));
			}
			if(firstDraw) {
				overlayManager.addOverlay(overlay);
				firstDraw = false;
			}
		} else {
			overlay = new Overlay(mapController);
			for(int i=0; i < overlayItems.size(); i++) {
				overlay.addOverlayItem(overlayItems.get(i));
				overlayManager.addOverlay(overlay);
			}
		}
		mapView.getMapController().notifyRepaint();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so leaving this screen is left entirely to app.goBack.
		app.goBack();
	}
	
	/*************************************** Menu **********************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu maps = menu.addSubMenu(app.getResString(R.string.select_the_type_of_map));
		maps.add(1, 1, 0, app.mapTypeNames[0]);
		maps.add(2, 2, 0, app.mapTypeNames[1]);
		maps.add(3, 3, 0, app.mapTypeNames[2]);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items 1, 2 and 3 switch to the "map", "sat" and "pmap" layers. Each stores the matching
		// name from app.mapTypeNames under "maptype" for the next onCreate. Other ids fall through
		// to the default handling.
		switch (item.getItemId()) {
			//Choose the desired type of map
			case 1: { //Map schema//map,sat,pmap,skl,etc
				MapLayer layerMapSCHEME = mapController.getMapLayerByLayerRequestName("map");
				mapController.setCurrentMapLayer(layerMapSCHEME);
				mapType = app.mapTypeNames[0];
				app.setPref("maptype", mapType);
				return true;
			}
			case 2: { //Map Satellite
				MapLayer layerSAT = mapController.getMapLayerByLayerRequestName("sat");
				mapController.setCurrentMapLayer(layerSAT);
				mapType = app.mapTypeNames[1];
				app.setPref("maptype", mapType);
				return true;
			}
			case 3: {
				MapLayer layerMapPEOPLE = mapController.getMapLayerByLayerRequestName("pmap");
				mapController.setCurrentMapLayer(layerMapPEOPLE);
				mapType = app.mapTypeNames[2];
				app.setPref("maptype", mapType);
				return true;
			}

		}
		return super.onOptionsItemSelected(item);
	}
}
