package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/** Battery-optimization exemption, and the MAPS.ME navigator. */
public class BatteryOptimizationHelper {

	public static PowerWhitelistState getWhitelistState(Context context, String packageName) {
		// Doze and its exemption list exist from API 23.
		if (Build.VERSION.SDK_INT < 23) {
			return PowerWhitelistState.IRRELEVANT_OLD_ANDROID_API;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm == null) {
			return PowerWhitelistState.ERROR_GETTING_STATE;
		}
		return pm.isIgnoringBatteryOptimizations(packageName) ? PowerWhitelistState.WHITE_LISTED
				: PowerWhitelistState.NOT_WHITE_LISTED;
	}

	/**
	 * The system request to exempt the app, or the system list of exemptions when the app may not
	 * ask directly (or is exempt already and alsoWhenWhiteListed is false). Never null.
	 */
	public static Intent createWhitelistIntent(Context context, String packageName, boolean alsoWhenWhiteListed) {
		boolean ask = alsoWhenWhiteListed
				|| getWhitelistState(context, packageName) == PowerWhitelistState.NOT_WHITE_LISTED;
		if (ask && Build.VERSION.SDK_INT >= 23 && context.checkCallingOrSelfPermission(
				Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED) {
			return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName));
		}
		return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
	}

	public static boolean isMapsMeInstalled(Context context) {
		return !context.getPackageManager().queryIntentActivities(mapsMeIntent(0, 0, ""), 0).isEmpty();
	}

	public static void showPointOnMap(Activity activity, double lat, double lon, String name) {
		activity.startActivity(mapsMeIntent(lat, lon, name));
	}

	static Intent mapsMeIntent(double lat, double lon, String name) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("mapsme://map?ll=" + lat + "," + lon + "&n=" + Uri.encode(name)));
	}
}
