/*
 * Drives the taximeter with simulated GPS fixes from a started driver service and checks distance,
 * trip time and prices against the rates set in start(). Each fix moves the main looper one second
 * on and changes only latitude, so 0.01 degrees is about 1113 m. minutesPass fakes elapsed time by
 * moving the meter's timestamps back rather than waiting.
 */
package telsanix.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The taximeter fed by the service's GPS fixes: the trip's distance, time and waits, and their prices. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
	@Rule
	public StopScreens screens = new StopScreens();
	OsmandApplication app;
	Taximeter meter;

	@Before
	public void start() {
		app = (OsmandApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildService(AdditionService.class).create().startCommand(0, 1);
		app.disconnect();
		meter = app.taximeter;
		// Rates the expected values below assume: 20 per km, 5 per minute, 10 per waiting minute
		// after 2 free ones.
		app.setPref("price_km", "20");
		app.setPref("price_min", "5");
		app.setPref("price_prostoi", "10");
		app.setPref("prostoi_t_free", "2");
	}

	/** A GPS fix, a second after the last one. */
	void fix(double lat) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(37.5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void minutesPass(int minutes) {
		// Moving these back makes the next count see the minutes as passed; waitingStart is
		// shifted only while it is nonzero.
		meter.lastCount -= minutes * 60000L;
		if (meter.waitingStart != 0)
			meter.waitingStart -= minutes * 60000L;
	}

	@Test
	public void theTripCountsItsWayAndTimeOnlyWhileItRuns() {
		fix(55.70);
		fix(55.71);
		assertEquals(55.71, app.now.latitude, 0);
		assertEquals(0, app.totalDistance, 0);
		meter.startTrip();
		fix(55.72);
		assertEquals(1113, app.totalDistance, 5);
		minutesPass(2);
		meter.start();
		fix(55.73);
		minutesPass(1);
		meter.stopWaiting(true, 2);
		// With the state at 0 the next fix adds no distance, so the price is 1.113 km × 20 + 2 min
		// × 5 = 32.26.
		app.additionService.taxometerState = 0;
		fix(55.74);
		minutesPass(3);
		assertEquals(1113, app.totalDistance, 5);
		assertEquals(120000, meter.tripTimeMs, 2000);
		assertEquals(1.113 * 20 + 2 * 5, app.calcPrice(false, true), 0.2);
	}

	@Test
	public void aWaitIsBilledPastItsFreeMinutes() {
		// Each case is {subtractFreeIdle, idleNoFreePeriod, minutes, price}: 1 minute is free; 3
		// minutes bill 30 unsubtracted or (3 − 2) × 10 = 10 subtracted; with no free period 1
		// minute bills 10.
		int[][] cases = {{0, 0, 1, 0}, {0, 0, 3, 30}, {1, 0, 3, 10}, {1, 1, 1, 10}};
		for (int[] c : cases) {
			app.subtractFreeIdle = c[0];
			app.idleNoFreePeriod = c[1];
			meter.reset();
			meter.start();
			minutesPass(c[2]);
			meter.count();
			assertEquals(c[2] * 60000, app.idleTimeMs, 100);
			meter.stopWaiting(true, 2);
			assertEquals(c[3], app.waitingPrice, 0.1);
			assertEquals(0, app.idleTimeMs);
		}
	}
}
