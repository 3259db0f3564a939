package telsanix.driver;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import telsanix.activity.myPredzakazActivity;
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
}
