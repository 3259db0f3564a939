/*
 * Robolectric tests of three map screens, run against the DispatchServer that the StopScreens rule
 * serves. Before each test the app is granted fine location and gets a GPS fix at 55.70, 37.50.
 * The helpers post fixes to the shadow LocationManager, advance the main looper, poll a condition
 * for about five seconds, and compare coordinates to three decimal places. The tests check the
 * order map built from the ORDER JSON and the server line that opens it. They also check the
 * go-home polygon drawn by taps, the lines it sends and the setting it keeps, the go-home zoom and
 * locate buttons, and the car map's refresh and saved layer.
 */
package telsanix.activity;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dispatch.DispatchServer;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;
import org.junit.Rule;
import telsanix.driver.StopScreens;

/** The map screens: one order's map, the go-home area, the car map; the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
	/**
	 * Calling serve(null) on this rule yields the server that tests send lines through and whose
	 * received queue they read.
	 */
	@Rule
	public StopScreens screens = new StopScreens();
	/**
	 * The three "[lon,lat]" points feed the route, while the two addresses give the pickup and
	 * finish markers. For example, the middle point '[37.65,55.78]' becomes the route's point 1 at
	 * latitude 55.78, longitude 37.65, with no marker of its own.
	 */
	static final String ORDER = "{tariff:'300 р',order_length:'12 км',options:'[\"Кресло\",\"Багаж\"]',balance:'50',"
			+ "points:['[37.60,55.75]','[37.65,55.78]','[37.70,55.80]'],addresses:[" + address("Ленина", "1", 37.60, 55.75)
			+ "," + address("Мира", "5", 37.70, 55.80) + "]}";
	DispatchServer server;
	OsmandApplication app;

	/**
	 * coord_x is read back as longitude and coord_y as latitude, so address(..., 37.60, 55.75)
	 * yields a marker at 55.75, 37.60; the org_* and entrance fields stay empty.
	 */
	static String address(String street, String number, double x, double y) {
		return "{coord_x:" + x + ",coord_y:" + y + ",city:'Москва',street:'" + street + "',number:'" + number
				+ "',entrance:'',org_city:'',org_name:'',org_street:'',org_number:'',all_name:''}";
	}

	@Before
	public void start() throws Exception {
		// The permission and the fix at 55.70, 37.50 are set before any screen is built, so every
		// screen starts with the car at that point.
		app = (OsmandApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		server = screens.serve(null);
		locate(55.70, 37.50);
	}

	/**
	 * The fix is stamped with the current wall-clock time and handed to the shadow
	 * LocationManager, which makes it the GPS position the screens read.
	 */
	void locate(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/**
	 * Moves the main looper's clock forward by ms and runs every task that falls due; with idle(0)
	 * only the tasks already due run.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Makes at most 50 checks 100 ms apart, about five seconds, draining the main looper each time
	 * so that work posted from background threads can land. The final assertTrue makes a timeout
	 * fail the test.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle(0);
		}
		assertTrue(done.getAsBoolean());
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void near(double lat, double lon, IGeoPoint p) {
		assertEquals(lat, p.getLatitude(), 1e-3);
		assertEquals(lon, p.getLongitude(), 1e-3);
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views and map overlays
	 * already exist.
	 */
	static InfoOrderActivityOSM openOrder(Intent intent) {
		return Robolectric.buildActivity(InfoOrderActivityOSM.class, intent).setup().get();
	}

	@Test
	public void theOrderMapShowsTheOrderItsRouteAndTheCar() {
		InfoOrderActivityOSM a = openOrder(new Intent(app, InfoOrderActivityOSM.class).putExtra("info_order_json", ORDER));
		assertEquals("➊ Москва, Ленина, 1", text(a, R.id.tochka1));
		assertEquals("➋ Москва, Мира, 5", text(a, R.id.tochka2));
		assertEquals("✅Кресло\n✅Багаж\n", text(a, R.id.info_order_description));
		assertEquals("🎁Client's bonus balance: 50", text(a, R.id.bonus_info));
		assertEquals("💰300 р", text(a, R.id.price));
		assertEquals("📏12 км", text(a, R.id.distance));

		// Markers are expected in the order car, pickup, finish, and the car sits at the fix from
		// start().
		int[] icons = {R.drawable.car, R.drawable.pass, R.drawable.finish_flag};
		double[][] at = {{55.70, 37.50}, {55.75, 37.60}, {55.80, 37.70}};
		assertEquals(3, a.markers.size());
		for (int i = 0; i < 3; i++) {
			near(at[i][0], at[i][1], a.markers.get(i).getPoint());
			assertEquals(icons[i], shadowOf(a.markers.get(i).getDrawable()).getCreatedFromResId());
		}
		// Overlay index 1 is expected to hold the route polyline, which keeps all three ORDER
		// points.
		Polyline route = (Polyline) a.mapView.getOverlays().get(1);
		assertEquals(3, route.getActualPoints().size());
		near(55.78, 37.65, route.getActualPoints().get(1));

		// After 300 ms on the looper the map has framed every marker and is centred on the first
		// address.
		idle(300);
		for (OverlayItem marker : a.markers)
			assertTrue(a.mapView.getBoundingBox().contains(marker.getPoint()));
		near(55.75, 37.60, a.mapView.getMapCenter());

		// Moving the car keeps three markers; the car marker is then the last entry at index 2
		// rather than an added fourth.
		a.updateCarPosition(55.72, 37.55);
		assertEquals(3, a.markers.size());
		assertSame(a.carMarker, a.markers.get(2));
		near(55.72, 37.55, a.carMarker.getPoint());
	}

	@Test
	public void theInfoOrderLineOpensTheOrderMap() throws Exception {
		// The app must be on line before the server line arrives, or the info_order line never
		// reaches it.
		app.goOnLine();
		waitFor(app::isOnLine);
		server.send("info_order:" + ORDER);
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
		// returns it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(InfoOrderActivityOSM.class.getName(), intent.getComponent().getClassName());
		// Opening the captured intent shows the same first address, which shows the JSON travelled
		// as an extra.
		assertEquals("➊ Москва, Ленина, 1", text(openOrder(intent), R.id.tochka1));
	}

	/**
	 * Sends a down event and, 50 ms later, an up event at the same pixel, then runs 400 ms of
	 * looper time so any delayed tap handling completes before the test reads points.
	 */
	void tap(View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(400);
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void theGoHomeAreaIsDrawnByTapsSentSavedAndCancelled() throws Exception {
		app.goOnLine();
		waitFor(app::isOnLine);
		goHomeActivity a = Robolectric.buildActivity(goHomeActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.textLayout.getVisibility());
		a.pointButton.performClick();
		assertEquals(View.VISIBLE, a.statusLayout.getVisibility());
		// Each tap's expected point comes from the projection of the same pixel and is written
		// "(lon,lat)", longitude first and comma-joined. Three taps give an area of
		// "(lon1,lat1),(lon2,lat2),(lon3,lat3)".
		int[][] taps = {{60, 60}, {260, 80}, {160, 300}};
		StringBuilder area = new StringBuilder();
		for (int[] xy : taps) {
			tap(a.mapView, xy[0], xy[1]);
			IGeoPoint p = a.mapView.getProjection().fromPixels(xy[0], xy[1]);
			area.append(area.length() > 0 ? "," : "").append("(" + p.getLongitude() + "," + p.getLatitude() + ")");
		}
		assertEquals(3, a.points.size());
		// The polygon is expected at overlay index 3, and its points must equal the screen's point
		// list.
		assertSame(a.polygonOverlay, a.mapView.getOverlays().get(3));
		assertEquals(a.points, a.polygonOverlay.getActualPoints());

		// Child 0 of statusLayout sends the area wrapped in one more pair of parentheses, finishes
		// the screen and saves the points as a three-element JSON array under go_home_pol.
		a.statusLayout.getChildAt(0).performClick();
		assertEquals("05;hochu_domoi_pol=(" + area + ")", server.received.poll(5, SECONDS));
		assertTrue(a.isFinishing());
		assertEquals(3, new org.json.JSONArray(app.getSetting("go_home_pol")).length());

		// The fix moves far away to 50.0, 30.0, so the reopened screen is shown to frame the saved
		// polygon rather than the car.
		locate(50.0, 30.0);
		goHomeActivity again = Robolectric.buildActivity(goHomeActivity.class).setup().get();
		assertEquals(a.points, again.polygonOverlay.getActualPoints());
		assertSame(again.polygonOverlay, again.mapView.getOverlays().get(3));
		assertEquals(View.VISIBLE, again.statusLayout.getVisibility());
		for (GeoPoint p : again.points)
			assertTrue(again.mapView.getBoundingBox().contains(p));

		// Child 1 sends the cancel line, empties go_home_pol and removes the polygon. Pressing
		// child 0 afterwards, with no points, shows the go_point message instead of sending.
		again.statusLayout.getChildAt(1).performClick();
		assertEquals("05;nehochu_domoi", server.received.poll(5, SECONDS));
		assertEquals("", app.getSetting("go_home_pol"));
		assertFalse(again.mapView.getOverlays().contains(again.polygonOverlay));
		again.statusLayout.getChildAt(0).performClick();
		assertEquals(app.getResString(R.string.go_point), message());

		// With one new point placed and the app off line, both buttons show only the connection
		// alert. Nothing is sent, the screen stays open and the point is kept.
		again.pointButton.performClick();
		tap(again.mapView, 100, 100);
		app.disconnect();
		waitFor(() -> !app.isOnLine());
		again.statusLayout.getChildAt(0).performClick();
		assertEquals(app.getResString(R.string.first_establish_a_connection_with_the_server), message());
		again.statusLayout.getChildAt(1).performClick();
		assertEquals(app.getResString(R.string.first_establish_a_connection_with_the_server), message());
		assertFalse(again.isFinishing());
		assertNull(server.received.poll(300, MILLISECONDS));
		assertEquals(1, again.points.size());
	}

	@Test
	public void theGoHomeMapFindsTheCarAndZooms() {
		// The buttons are found through pointButton's parent: child 2 zooms in by one, child 3
		// zooms out by one, and child 1 returns to the car at zoom 15. For example, zoom 12 goes
		// to 13, then 11 after two zoom-outs.
		goHomeActivity a = Robolectric.buildActivity(goHomeActivity.class).setup().get();
		ViewGroup buttons = (ViewGroup) a.pointButton.getParent();
		a.mapView.getController().setZoom(12.0);
		buttons.getChildAt(2).performClick();
		assertEquals(13, a.mapView.getZoomLevelDouble(), 1e-6);
		buttons.getChildAt(3).performClick();
		buttons.getChildAt(3).performClick();
		assertEquals(11, a.mapView.getZoomLevelDouble(), 1e-6);
		a.mapView.getController().setCenter(new GeoPoint(50.0, 30.0));
		buttons.getChildAt(1).performClick();
		near(55.70, 37.50, a.mapView.getMapCenter());
		assertEquals(15, a.mapView.getZoomLevelDouble(), 1e-6);
	}

	@Test
	public void theCarMapShowsTheCarRefreshesAndSavesTheLayer() throws Exception {
		// The car map starts at the fix latitude on the "map" layer. Its single overlay gets one
		// item at the fix longitude once the background load is done.
		MapInfoOrderActivity a = Robolectric.buildActivity(MapInfoOrderActivity.class).setup().get();
		assertEquals(55.70, a.mapController.position.latitude, 1e-9);
		assertEquals("map", a.mapController.currentLayer.requestName);
		waitFor(() -> a.overlayManager.overlays.size() == 1 && a.overlay.items.size() == 1);
		assertEquals(37.50, a.overlay.items.get(0).point.longitude, 1e-9);

		// After a new fix, running refreshTask moves the single item to 55.71 without adding an
		// overlay or an item.
		locate(55.71, 37.51);
		a.refreshTask.run();
		waitFor(() -> a.overlay.items.get(0).point.latitude == 55.71);
		assertEquals(1, a.overlayManager.overlays.size());
		assertEquals(1, a.overlay.items.size());

		// Menu item 2 switches to the "sat" layer and stores the satellite string under maptype. A
		// new screen reads that setting back and opens on "sat".
		shadowOf(a).clickMenuItem(2);
		assertEquals("sat", a.mapController.currentLayer.requestName);
		assertEquals(app.getResString(R.string.satellite), app.getSetting("maptype"));
		MapInfoOrderActivity again = Robolectric.buildActivity(MapInfoOrderActivity.class).setup().get();
		assertEquals("sat", again.mapController.currentLayer.requestName);
	}
}
