/*
 * Covers the map tab of the main screen under Robolectric: the orders the DispatchServer sends
 * become markers, tapping one requests its details, and buttons or a slider take or leave it. The
 * @Before method grants location, simulates a fix near the orders, starts the server and enables
 * the map tab; open then builds the main and work screens, moves the tab indicators, goes on line,
 * builds the tab and sends ORDERS. showOrder depends on open and always taps the first order,
 * answering with INFO. Static helpers such as waitFor, idle, text and message come from
 * MapScreensTest.
 */
package telsanix.activity;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static telsanix.activity.MapScreensTest.idle;
import static telsanix.activity.MapScreensTest.message;
import static telsanix.activity.MapScreensTest.near;
import static telsanix.activity.MapScreensTest.text;
import static telsanix.activity.MapScreensTest.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dispatch.DispatchServer;
import sidemenu.SidemenuSampleActivity;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;
import org.junit.Rule;
import telsanix.driver.StopScreens;

/** The main screen's map tab: the orders the stand-in server sends, an order's details, taking or leaving it. */
@RunWith(RobolectricTestRunner.class)
public class MapOrdersTabTest {
	/**
	 * serve returns the server used by each test; JUnit applies the rule around every test.
	 */
	@Rule
	public StopScreens screens = new StopScreens();
	/**
	 * Two orders near the simulated fix; only the second has dt_pre_order, which gives it the
	 * pre-order icon.
	 */
	static final String ORDERS = "map_orders:[" + order("5", "1", 55.702, 37.495, "") + ","
			+ order("6", "2", 55.698, 37.505, ",dt_pre_order:'2026-12-17 09:30'") + "]";
	/**
	 * Details of order 5: two addresses and three route points, each point written as
	 * [longitude,latitude].
	 */
	static final String INFO = "info_order2:{order_id:'5',firma:'1',tariff:'300 р',order_length:'12 км',"
			+ "date_preorder:'2026-12-17 09:30:00+03',options:'[\"Кресло\",\"Багаж\"]',addresses:["
			+ "{coord_x:37.495,coord_y:55.702,side:1,city:'Москва',street:'Ленина',number:'1'},"
			+ "{coord_x:37.52,coord_y:55.71,side:2,street:'Мира',number:'5'}],"
			+ "points:['[37.495,55.702]','[37.51,55.705]','[37.52,55.71]']}";
	DispatchServer server;
	OsmandApplication app;
	SidemenuSampleActivity main;
	/**
	 * Built in open after the link is up, then read by every helper.
	 */
	MapInfoListOrderActivityOSM tab;

	/**
	 * addresses is a JSON string holding one point, with coord_x taking the longitude and coord_y
	 * the latitude.
	 */
	static String order(String id, String firma, double lat, double lon, String more) {
		return "{id_order:'" + id + "',firma:'" + firma + "',command:'get',addresses:'[{\"coord_x\":\"" + lon
				+ "\",\"coord_y\":\"" + lat + "\"}]'" + more + "}";
	}

	@Before
	public void start() throws Exception {
		app = (OsmandApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.70);
		fix.setLongitude(37.50);
		fix.setTime(System.currentTimeMillis());
		// A fix at 55.70, 37.50 with the current time places the driver beside both orders.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		server = screens.serve(null);
		// Without this preference the main screen shows no map tab.
		app.setPref("show_tab_map_orders", "1");
	}

	void open() throws Exception {
		main = Robolectric.buildActivity(SidemenuSampleActivity.class).setup().get();
		// Robolectric's TabHost starts no tab's screen (the first, the work screen, is built here) and
		// puts each tab's indicator into itself, not into the tab widget as TabHost.addTab does.
		Robolectric.buildActivity(Worksheet.class).setup();
		for (String tag : new String[] {"GPRS", "TabSquare", "map"}) {
			View indicator = shadowOf(shadowOf(main.tabHost).getSpecByTag(tag)).getIndicatorAsView();
			main.tabHost.removeView(indicator);
			main.tabHost.getTabWidget().addView(indicator);
		}
		// The link goes up only after the tabs exist, so later counts land on the moved
		// indicators.
		app.goOnLine();
		waitFor(app::isOnLine);
		tab = Robolectric.buildActivity(MapInfoListOrderActivityOSM.class).setup().get();
		server.send(ORDERS);
		// Waits until both orders from ORDERS have become markers.
		waitFor(() -> tab.orderMarkers.size() == 2);
	}

	static int icon(OverlayItem item) {
		// The shadow records which drawable resource the marker's icon was created from.
		return shadowOf(item.getDrawable()).getCreatedFromResId();
	}

	void tapOrder(int i) {
		// Converts the marker's geo point into screen pixels on the current map projection.
		Point p = tab.mapView.getProjection().toPixels(tab.orderMarkers.get(i).getPoint(), null);
		long t = SystemClock.uptimeMillis();
		tab.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		// A down and an up 50 ms apart at the same spot make a tap, placed 5 pixels above the
		// marker's point.
		tab.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		idle(400);
	}

	void showOrder() throws Exception {
		tapOrder(0);
		// The tap on order 5 of firma 1 must request its details before anything is shown.
		assertEquals("get_info_order2:5:1", server.received.poll(5, SECONDS));
		server.send(INFO);
		// The details panel becomes visible once INFO has been handled.
		waitFor(() -> tab.infoLayout.getVisibility() == View.VISIBLE);
	}

	Button button(int i) {
		// Children of buttonLayout in order: 0 is the take button and 1 the cancel button in these
		// tests.
		return (Button) ((LinearLayout) tab.findViewById(R.id.buttonLayout)).getChildAt(i);
	}

	@Test
	public void theTabShowsTheOrdersAsMarkersAndCountsThem() throws Exception {
		open();
		near(55.702, 37.495, tab.orderMarkers.get(0).getPoint());
		assertEquals(R.drawable.pass, icon(tab.orderMarkers.get(0)));
		assertEquals(R.drawable.pass_pre, icon(tab.orderMarkers.get(1)));
		View indicator = main.tabHost.getTabWidget().getChildTabViewAt(2);
		assertEquals("2", ((TextView) indicator.findViewById(R.id.tabsText)).getText().toString());
		assertEquals(R.drawable.maps2, shadowOf(((ImageView) indicator.findViewById(R.id.tabsImage)).getDrawable()).getCreatedFromResId());
		server.send("map_orders:[]");
		waitFor(app.orders::isEmpty);
		// Overlay 1 is the order overlay, which must be empty after an empty list.
		assertEquals(0, ((ItemizedOverlayWithFocus<?>) tab.mapView.getOverlays().get(1)).size());
	}

	@Test
	public void aTappedOrderShowsItsDetailsRouteAndButtonsThenIsTakenOrLeft() throws Exception {
		open();
		tapOrder(0);
		assertEquals("get_info_order2:5:1", server.received.poll(5, SECONDS));
		// An empty details object only brings a toast; the panel stays hidden.
		server.send("info_order2:{}");
		waitFor(() -> "С сервера не пришла информация о заказе".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, tab.infoLayout.getVisibility());
		showOrder();
		String info = text(tab, R.id.info_order_description);
		assertTrue(info, info.startsWith("⏰17 "));
		assertTrue(info, info.contains(", 09:30\n➊ Москва, Ленина, 1\n➋ Мира, 5\n✅Кресло\n✅Багаж\n📍"));
		assertEquals("💰300 р", text(tab, R.id.price));
		assertEquals("📏12 км", text(tab, R.id.distance));
		// One marker per address: the first address uses the pre-order icon and the last the
		// finish flag.
		assertEquals(2, tab.pointMarkers.size());
		assertEquals(R.drawable.pass_pre, icon(tab.pointMarkers.get(0)));
		assertEquals(R.drawable.finish_flag, icon(tab.pointMarkers.get(1)));
		// While details are shown, overlay 1 is the points overlay in place of the orders.
		assertSame(tab.pointsOverlay, tab.mapView.getOverlays().get(1));
		Polyline route = (Polyline) tab.mapView.getOverlays().get(3);
		assertEquals(3, route.getActualPoints().size());
		// The middle route point [37.51,55.705] is read longitude first and comes out as 55.705,
		// 37.51.
		near(55.705, 37.51, route.getActualPoints().get(1));
		assertEquals(app.getResString(R.string.take_the_order), button(0).getText().toString());

		button(0).performClick();
		// Taking sends the order id, the firma and the tariff text.
		assertEquals("05:get;5;1;300 р", server.received.poll(5, SECONDS));
		assertEquals(View.GONE, tab.infoLayout.getVisibility());
		assertEquals(2, tab.orderMarkers.size());
		// After taking, the panel hides, the order markers come back and the point markers are
		// cleared, while the tab stays open.
		assertEquals(0, tab.pointMarkers.size());
		assertFalse(tab.isFinishing());

		showOrder();
		// a new list leaves the shown details as they are
		server.send("map_orders:[" + order("5", "1", 55.702, 37.495, "") + "]");
		waitFor(() -> app.orders.size() == 1);
		// The panel stays visible after the new list, and the cancel button is still offered.
		assertEquals(View.VISIBLE, tab.infoLayout.getVisibility());
		assertEquals(app.getResString(R.string.cancel), button(1).getText().toString());
		button(1).performClick();
		// Leaving the order sends 02:ok.
		assertEquals("02:ok", server.received.poll(5, SECONDS));
	}

	void swipe(int fromX, int toX) {
		View bar = tab.findViewById(R.id.psb_hor);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		for (int i = 1; i <= 6; i++)
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 6, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	@Test
	public void onTheSliderTheOrderIsTakenAndThenLeft() throws Exception {
		// With the slider chosen, the slider layout replaces the button row.
		app.setPref("pref_beru", app.getResString(R.string.slider));
		open();
		showOrder();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.sliderLayout).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.buttonLayout).getVisibility());
		int width = tab.findViewById(R.id.psb_hor).getWidth();
		// A swipe from the middle to the left edge takes the order.
		swipe(width / 2, 2);
		assertEquals("05:get;5;1;300 р", server.received.poll(5, SECONDS));
		assertEquals(2, tab.orderMarkers.size());
		showOrder();
		// A swipe from the middle to the right edge leaves it.
		swipe(width / 2, width - 2);
		assertEquals("02:ok", server.received.poll(5, SECONDS));
	}

	@Test
	public void withShowSquareOnlyAReadyDriverSeesAnOrder() throws Exception {
		app.setPref("show_square", "1");
		open();
		server.send("status:Занят:FF0000:x");
		waitFor(() -> app.statusText.equals("Занят"));
		tapOrder(1);
		// A busy driver gets a message instead of the order's details.
		assertEquals(app.getResString(R.string.to_view_orders_you_have_placed_in_the_status_ready), message());
		// Nothing may be sent within 300 ms while the driver is busy.
		assertNull(server.received.poll(300, MILLISECONDS));
		server.send("status:Готов:00AA00:x");
		waitFor(() -> app.statusText.equals("Готов"));
		tapOrder(1);
		// Once ready, tapping order 6 of firma 2 requests its details.
		assertEquals("get_info_order2:6:2", server.received.poll(5, SECONDS));
	}

	@Test
	public void theMapTypeMenuSwitchesTheTiles() throws Exception {
		open();
		tab.findViewById(R.id.ic_menu_mapmode).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getResString(R.string.selecting_map), shadowOf(menu).getTitle().toString());
		// The menu lists every name in mapHelper.mapNames.
		assertEquals(app.mapHelper.mapNames.length, menu.getListView().getAdapter().getCount());
		assertEquals("Google-Sat", menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		assertEquals("Google-Sat", app.getSetting("mapType"));
		// The pick is both stored under mapType and applied to the map's tile source.
		assertEquals("Google-Sat", tab.mapView.getTileProvider().getTileSource().name());
	}

	@Test
	public void theMainScreenOpensTheGoHomeScreenAndTheCarMap() throws Exception {
		app.setPref("show_button_go_home", "1");
		app.setPref("tabmap", "1");
		open();
		main.findViewById(R.id.ImageButtonActionMenu).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int goHome = 0;
		while (!items.getItem(goHome).equals(app.getResString(R.string.go_home)))
			goHome++;
		shadowOf(menu).clickOnItem(goHome);
		// The screen is started from posted work, so the test waits until the start is recorded.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(goHomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.textViewidTopRight2).performClick();
		// With tabmap set, the side menu's map item opens the car map screen.
		main.findViewById(R.id.sidemenuMaptItem).performClick();
		assertEquals(MapInfoOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
