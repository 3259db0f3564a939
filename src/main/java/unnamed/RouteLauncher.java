/*
 * Builds a navigate URI from the start, destination, profile and force flag, then starts it for a
 * result with the given request code. When no installed activity resolves the intent, the listener
 * is called instead, or nothing happens if it is null.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Hands a route to the OsmAnd navigator through its "osmand.api://" link. */
public class RouteLauncher {

	public interface OsmandMissingListener {
		void osmandMissing();
	}

	public Activity activity;
	public int requestCode;
	public OsmandMissingListener listener;

	public RouteLauncher(Activity activity, int requestCode, OsmandMissingListener listener) {
		this.activity = activity;
		this.requestCode = requestCode;
		this.listener = listener;
	}

	/** A null start name with start (0, 0) starts from the current position. */
	public void navigate(String startName, double startLat, double startLon, String destName,
			double destLat, double destLon, String profile, boolean force) {
		StringBuilder uri = new StringBuilder("osmand.api://navigate?");
		// The start block is left out only when the name is null and both coordinates are exactly
		// 0. A null name with, say, start (55.7, 37.6) is sent as an empty start_name.
		if (startName != null || startLat != 0 || startLon != 0) {
			uri.append("start_name=").append(Uri.encode(startName == null ? "" : startName))
					.append("&start_lat=").append(startLat).append("&start_lon=").append(startLon).append('&');
		}
		uri.append("dest_name=").append(Uri.encode(destName == null ? "" : destName))
				.append("&dest_lat=").append(destLat).append("&dest_lon=").append(destLon)
				.append("&profile=").append(profile).append("&force=").append(force);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
		// Checking for resolvers first keeps startActivityForResult from throwing
		// ActivityNotFoundException.
		if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			if (listener != null) {
				listener.osmandMissing();
			}
		} else {
			activity.startActivityForResult(intent, requestCode);
		}
	}
}
