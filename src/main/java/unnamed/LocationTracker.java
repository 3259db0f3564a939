package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

/**
 * The driver's GPS track as the app keeps it: the last fix, its time and coordinates, and the
 * coordinates as the server commands carry them, "(lon,lat)".
 */
public class LocationTracker implements LocationListener {
	public Location lastLocation;
	public long lastFixTime;
	public double latitude;
	public double longitude;

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		lastFixTime = System.currentTimeMillis();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	public String getCoordinates() {
		return String.format(Locale.US, "(%s,%s)", longitude, latitude);
	}

	/**
	 * The last fix: any age when allowStale, else only one at most five minutes old; only a GPS
	 * fix when gpsOnly. Null when there is none.
	 */
	public Location getPosition(boolean allowStale, boolean gpsOnly) {
		Location location = lastLocation;
		if (location == null
				|| (!allowStale && System.currentTimeMillis() - lastFixTime > 300000L)
				|| (gpsOnly && !"gps".equals(location.getProvider()))) {
			return null;
		}
		return location;
	}

	public void logException(Exception e) {
		Log.e("telsanix", String.valueOf(e), e);
	}
}
