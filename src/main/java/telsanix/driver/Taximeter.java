package telsanix.driver;

/**
 * The trip taximeter behind app.taximeter: the time waited for the client and the trip time. The
 * prices it yields are the app's price fields (calcPrice); driverCalculator, when set, prices the
 * driver's part the same way.
 */
public class Taximeter {
	public final OsmandApplication app;
	public boolean active;
	// start of the wait now counted, 0 = no wait
	public long waitingStart;
	// waiting time counted so far, ms
	public long idleTime;
	// trip time, counted from startTrip by the taximeter's run
	public long tripTimeMs;
	public double intercityDistance;
	public Taximeter driverCalculator;

	public Taximeter(OsmandApplication app) {
		this.app = app;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void reset() {
		waitingStart = 0;
		idleTime = 0;
		tripTimeMs = 0;
		intercityDistance = 0;
	}

	/** The driver is at the client: the wait starts. */
	public void start() {
		waitingStart = System.currentTimeMillis();
	}

	/** The client is in the car: the wait ends and the trip starts. */
	public void startTrip() {
		stopWaiting(true, app.getIntSetting("prostoi_t_free"));
		tripTimeMs = 0;
	}

	/** Ends the wait now counted; when counted, the time past the free seconds is added. */
	public void stopWaiting(boolean counted, int freeSeconds) {
		if (waitingStart != 0 && counted) {
			idleTime += Math.max(0, System.currentTimeMillis() - waitingStart - freeSeconds * 1000L);
		}
		waitingStart = 0;
	}

	public double calcPrice(boolean withFree, boolean withWaiting) {
		return app.calcPrice(withFree, withWaiting);
	}
}
