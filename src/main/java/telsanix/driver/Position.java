package telsanix.driver;

import java.util.Locale;

/**
 * The driver's position as the order commands carry it (app.now): the current point and the point
 * saved for downtime, and the suffix "(lon,lat)" of prostoi_start, prostoi_stop and dop_adress.
 */
public class Position {
	public double latitude;
	public double longitude;
	public double pointLatitude;
	public double pointLongitude;

	public String getPositionString() {
		return String.format(Locale.US, "(%s,%s)", longitude, latitude);
	}
}
