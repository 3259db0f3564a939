package telsanix.driver;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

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
}
