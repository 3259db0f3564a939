package telsanix.driver;

import unnamed.LocationTracker;
import unnamed.TariffInfo;

/**
 * The current order (app.currentOrder): its status, its own position tracker when it has one, its
 * tariff when the server gave one, and the distance rule of its intermediate points.
 */
public class Order {
	public final OsmandApplication app;
	public int status;
	public LocationTracker tracker;
	public TariffInfo tariff;

	public Order(OsmandApplication app) {
		this.app = app;
	}

	/** Whether the driver is farther than "dist_no_dop_adres" metres from the point saved by "tochka". */
	public boolean isFarFromPoint() {
		double meters = app.distance(app.getDoubleParam("tochka_lat"), app.locationTracker.latitude,
				app.getDoubleParam("tochka_lon"), app.locationTracker.longitude);
		return meters > app.getDoubleParam("dist_no_dop_adres");
	}
}
