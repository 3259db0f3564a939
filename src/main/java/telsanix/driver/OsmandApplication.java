package telsanix.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import telsanix.activity.InfoOrderActivityOSM;
import telsanix.activity.myPredzakazActivity;
import telsanix.driverpm.R;
import unnamed.OrderDatabase;

/**
 * The shared object of every screen: settings, driver details, strings and the log.
 */
public class OsmandApplication extends Application {

	public static final String TAG = "telsanix";

	public SharedPreferences prefs;

	// "host:port" of the dispatch server (setting "server")
	public String serverAddress = "";
	public String firmId = "1";
	public String bortId = "";
	public String callsign = "";
	public String phone = "";

	// the link to the dispatch server: goOnLine opens it, disconnect closes it
	public ConnectionThread connectionThread;
	// connected to the dispatch server (set by the link and by the main screen)
	public boolean connected;
	// the foreground service that keeps the link running
	public AdditionService additionService;
	public OrderDatabase database;

	@Override
	public void onCreate() {
		super.onCreate();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		serverAddress = getSetting("server");
		firmId = getSetting("numfirm");
		if (firmId.equals(""))
			firmId = "1";
		bortId = getSetting("id_bort");
		callsign = getSetting("poz");
		phone = getSetting("phone");
		mapTypeNames = new String[] {getResString(R.string.scheme), getResString(R.string.satellite), getResString(R.string.people)};
	}

	/** A string setting, "" when unset. */
	public String getSetting(String key) {
		return prefs.getString(key, "");
	}

	public String getResString(int resId) {
		return getResources().getString(resId);
	}

	public void log(String text) {
		Log.i(TAG, text);
	}

	public void logError(Exception e) {
		Log.e(TAG, String.valueOf(e), e);
	}

	/** The push token, saved by the messaging service. */
	public String getFirebaseToken() {
		return getSetting("fbtoken");
	}

	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			logError(e);
			return "";
		}
	}

	public void onScreenClosed() {
		log("web screen closed");
	}

	/** Opens the link to the dispatch server at serverAddress, unless it is open or opening. */
	public void goOnLine() {
		if (connectionThread == null || connectionThread.closed)
			connectionThread = new ConnectionThread(this);
	}

	public void disconnect() {
		if (connectionThread != null)
			connectionThread.close();
		setConnected(false);
	}

	public boolean isOnLine() {
		return connectionThread != null && connectionThread.isConnected();
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/** Sends a line to the dispatch server; false when it could not go (no link). */
	public boolean sendCommand(String line) {
		log("send " + line);
		return connectionThread != null && connectionThread.send(line);
	}

	/**
	 * Hands a line from the dispatch server to the screen it is for (called on the UI thread). The
	 * key is the part before the first ':'; README.md lists the lines.
	 */
	public void handleLine(String line) {
		String[] parts = line.split(":", 2);
		String data = parts.length > 1 ? parts[1] : "";
		try {
			switch (parts[0]) {
			case "predz":
				getDatabase().saveOrder(data.split(";", 5));
				if (myPredzakazActivity.instance != null)
					myPredzakazActivity.instance.loadItems();
				break;
			case "info_order":
				startActivity(new Intent(this, InfoOrderActivityOSM.class).putExtra("info_order_json", data)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			default:
				log("not handled: " + line);
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	public OrderDatabase getDatabase() {
		if (database == null)
			database = new OrderDatabase(this);
		return database;
	}

	/** Back in a tab screen: the app goes to the background and keeps its link. */
	public void goBack() {
		startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The shared options menu: no items of its own yet. */
	public void handleOptionsItem(MenuItem item) {
		log("options item " + item.getItemId());
	}

	/** The shared context menu, after a screen has handled its item. */
	public void handleContextItem(MenuItem item) {
		log("context item " + item.getItemId());
	}

	// ---- map screens

	// the tile source of the OSM map screens
	public MapHelper mapHelper = new MapHelper(this);
	// the layers of the Yandex map: [0] scheme ("map"), [1] satellite ("sat"), [2] people's map ("pmap")
	public String[] mapTypeNames;
	// the last order map opened (InfoOrderActivityOSM)
	public InfoOrderActivityOSM infoOrderActivity;

	public void setPref(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/** A value of a JSON object as text, "" when the key is missing. */
	public String getJsonString(JSONObject json, String key) {
		return json.optString(key, "");
	}

	/** The newest last-known fix of the enabled location providers, null when there is none. */
	public Location getLastLocation() {
		Location last = null;
		try {
			LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
			for (String provider : manager.getProviders(true)) {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null && (last == null || fix.getTime() > last.getTime()))
					last = fix;
			}
		} catch (SecurityException e) {
			logError(e);
		}
		return last;
	}

	/** Centres mapView on (lat, lon), turned by orientation degrees, and with setZoom at zoom. */
	public void centerMapOn(double lat, double lon, boolean setZoom, double orientation, MapView mapView, int zoom) {
		mapView.setMapOrientation((float) orientation);
		if (setZoom)
			mapView.getController().setZoom((double) zoom);
		mapView.getController().setCenter(new GeoPoint(lat, lon));
	}

	/** A message with an OK button over owner. */
	public void showMessage(String title, String text, Activity owner) {
		new AlertDialog.Builder(owner).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}
}
