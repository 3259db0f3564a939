package telsanix.driver;

import android.location.Location;

import unnamed.TariffInfo;

/**
 * The trip taximeter behind app.taximeter. It counts the trip's distance from the GPS fixes and its
 * time while the trip runs (not while paused, taxometerState 0, nor while waiting), and the waits
 * (downtime): a wait past the free minutes (setting "prostoi_t_free") is billed by the minute. It
 * keeps the finish report's figures on the app current, each price with its figure: totalDistance
 * (m) and distancePrice, totalTime (ms) and timePrice, the waits and waitingPrice, and idleTimeMs,
 * the wait now counted. The tariff's prices are the settings "price_km", "price_min" and
 * "price_prostoi" (a minute of downtime; the order's tariff, when it has one, gives its own).
 * driverCalculator, when set, prices the driver's part.
 */
public class Taximeter {
	public final OsmandApplication app;
	public boolean active;
	// start of the wait now counted, 0 = no wait
	public long waitingStart;
	// the wait now counted, ms; 0 = none
	public long idleTime;
	// the billed part of the order's finished waits, ms
	public long billedIdle;
	// trip time, counted from startTrip
	public long tripTimeMs;
	public double intercityDistance;
	public Taximeter driverCalculator;
	// when count last ran, and the last fix
	public long lastCount = System.currentTimeMillis();
	public Location lastFix;

	public Taximeter(OsmandApplication app) {
		this.app = app;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** A new count: no distance, time or wait. */
	public synchronized void reset() {
		waitingStart = 0;
		billedIdle = 0;
		tripTimeMs = 0;
		intercityDistance = 0;
		app.totalDistance = 0;
		app.totalTime = 0;
		app.distancePrice = 0;
		app.timePrice = 0;
		app.waitingPrice = 0;
		lastCount = System.currentTimeMillis();
		count();
	}

	/** The driver waits (at the client, or downtime on the trip): the wait starts. */
	public synchronized void start() {
		count();
		waitingStart = System.currentTimeMillis();
	}

	/** The client is in the car: the wait ends and the trip starts. */
	public synchronized void startTrip() {
		stopWaiting(true, app.getIntSetting("prostoi_t_free"));
		tripTimeMs = 0;
		resume();
	}

	/** The trip is counted from now on (the service's state 1, resumed now). */
	public synchronized void resume() {
		count();
		app.taximeterStarted = true;
		if (app.additionService != null) {
			app.additionService.taxometerState = 1;
			app.additionService.resumeTime = System.currentTimeMillis();
		}
	}

	/** Ends the wait now counted; when counted, its billed part (see billed) is added. */
	public synchronized void stopWaiting(boolean counted, int freeMinutes) {
		count();
		if (waitingStart != 0 && counted) {
			billedIdle += billed(idleTime, freeMinutes);
			app.waitingPrice = waitingPrice(billedIdle);
		}
		waitingStart = 0;
		count();
	}

	/**
	 * The billed part of a wait: none within the free minutes; past them, the part past the free
	 * minutes when app.subtractFreeIdle is 1, else the whole wait. With app.idleNoFreePeriod set
	 * nothing is free.
	 */
	public long billed(long waitMs, int freeMinutes) {
		long free = freeMinutes * 60000L;
		if (app.idleNoFreePeriod != 0)
			return waitMs;
		if (waitMs < free)
			return 0;
		return app.subtractFreeIdle == 1 ? waitMs - free : waitMs;
	}

	/** The trip's time runs while it is started, not paused and not waiting. */
	public boolean running() {
		return app.taximeterStarted && waitingStart == 0
				&& (app.additionService == null || app.additionService.taxometerState != 0);
	}

	/** A GPS fix: the way from the last one is added while the trip runs. */
	public synchronized void onFix(Location fix) {
		if (lastFix != null && running()) {
			app.totalDistance += lastFix.distanceTo(fix);
			app.distancePrice = app.totalDistance / 1000 * app.getDoubleParam("price_km");
		}
		lastFix = fix;
	}

	/** Brings the figures up to now: the trip's time and the wait now counted, with their prices. */
	public synchronized void count() {
		long now = System.currentTimeMillis();
		if (running()) {
			app.totalTime += now - lastCount;
			tripTimeMs += now - lastCount;
			app.timePrice = app.totalTime / 60000 * app.getDoubleParam("price_min");
		}
		lastCount = now;
		idleTime = waitingStart == 0 ? 0 : now - waitingStart;
		app.idleTimeMs = (int) idleTime;
		app.freeIdleSeconds = app.getIntSetting("prostoi_t_free") * 60;
		app.idleMinutePrice = app.getDoubleParam("price_prostoi");
		if (waitingStart != 0)
			app.waitingPrice = waitingPrice(billedIdle + billed(idleTime, app.getIntSetting("prostoi_t_free")));
	}

	/** The price of billed waiting: a minute at the order's tariff's price, else at the app's. */
	public double waitingPrice(long billedMs) {
		TariffInfo tariff = app.currentOrder.tariff;
		return billedMs / 60000.0 * (tariff != null ? tariff.idleMinutePrice : app.idleMinutePrice);
	}

	public double calcPrice(boolean withFree, boolean withWaiting) {
		return app.calcPrice(withFree, withWaiting);
	}
}
