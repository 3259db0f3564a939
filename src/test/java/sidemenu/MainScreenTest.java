/*
 * Runs the main screen under Robolectric against a DispatchServer that the StopScreens rule starts
 * without a web root, and checks what the screen shows and sends. Before each test the screen is
 * built and the application put on line, waiting until isOnLine holds, so every test starts
 * connected. Lines sent by server.send are handled by the app, and the lines the app sends are
 * read from server.received.
 */
package sidemenu;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static telsanix.driver.DispatchLinkTest.waitFor;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dispatch.DispatchServer;
import telsanix.activity.MapInfoListOrderActivityOSM;
import telsanix.activity.Worksheet;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;
import org.junit.Rule;
import telsanix.driver.StopScreens;

/** The main screen, its work-screen and map tabs, fed by the stand-in dispatch server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * serve returns the server for each test; JUnit applies the rule around every test.
	 */
	@Rule
	public StopScreens screens = new StopScreens();
	DispatchServer server;
	OsmandApplication app;
	SidemenuSampleActivity main;

	@Before
	public void start() throws Exception {
		// No web root is given, since these tests only exchange lines and load no pages.
		server = screens.serve(null);
		app = (OsmandApplication) RuntimeEnvironment.getApplication();
		// The screen is built before the link goes up, so it is already present when the first
		// lines arrive.
		main = Robolectric.buildActivity(SidemenuSampleActivity.class).setup().get();
		app.goOnLine();
		waitFor(app::isOnLine);
	}

	@Test
	public void opensWithItsTabsAndSideMenu() {
		assertEquals(main, app.sidemenuActivity);
		assertNotNull(main.tabHost.getTabWidget());
		assertFalse(main.sideMenu.isOpen());
		main.findViewById(R.id.textViewidTopRight2).performClick();
		assertTrue(main.sideMenu.isOpen());
		assertTrue(main.findViewById(R.id.main_menu_content).isShown());
		main.findViewById(R.id.backMenu).performClick();
		assertFalse(main.sideMenu.isOpen());
	}

	@Test
	public void showsTheStatusBalanceRatingAndIdTheServerSends() throws Exception {
		server.send("status:На линии:00AA00:x");
		server.send("balance:-50.5");
		server.send("rating:4.9");
		server.send("id:777");
		// The id line is sent last, so once it is seen the earlier lines are expected to have been
		// handled as well.
		waitFor(() -> app.driverId.equals("777"));
		assertEquals("На линии", main.statusText.getText().toString());
		assertEquals("ID:777", main.idText.getText().toString());
		assertEquals("Счёт:-50.5", main.secondLineText.getText().toString());
		// The negative balance -50.5 is shown as Счёт:-50.5 in red.
		assertEquals(Color.RED, main.secondLineText.getCurrentTextColor());
		// shown with the default show_second_line 0
		assertTrue(main.secondLineText.isShown());
		assertTrue(main.ratingText.isShown());
		assertEquals("4.9", main.ratingText.getText().toString());
	}

	@Test
	public void theWorkScreenShowsTheServersButtonsAndSendsThePressedAction() throws Exception {
		Worksheet work = Robolectric.buildActivity(Worksheet.class).setup().get();
		// The location is set directly on the tracker; the sent line then carries it as
		// (longitude,latitude).
		app.locationTracker.latitude = 55.75;
		app.locationTracker.longitude = 37.62;
		// Two buttons, each a title and the action sent when pressed, separated by a colon.
		server.send("buttons:На месте:na meste;Поехали:poehali");
		TableRow row = (TableRow) work.findViewById(R.id.TableLayout_view);
		waitFor(() -> row.getChildCount() == 2);
		Button first = (Button) row.getChildAt(0);
		assertEquals("На месте", first.getText().toString());
		first.performClick();
		// The pressed action is followed by the position: 37.62 first, then 55.75.
		assertEquals("01:na meste;(37.62,55.75)", server.received.poll(5, SECONDS));
	}

	@Test
	public void theMapTabListsTheServersOrders() throws Exception {
		MapInfoListOrderActivityOSM tab = Robolectric.buildActivity(MapInfoListOrderActivityOSM.class).setup().get();
		// The second order has a pre-order time; both orders still become markers.
		server.send("map_orders:[{\"id_order\":\"5\",\"firma\":\"1\",\"command\":\"get\",\"addresses\":\"[{\\\"coord_x\\\":\\\"37.6\\\",\\\"coord_y\\\":\\\"55.7\\\"}]\"},"
				+ "{\"id_order\":\"6\",\"firma\":\"1\",\"command\":\"get\",\"dt_pre_order\":\"2026-12-17 09:30\",\"addresses\":\"[{\\\"coord_x\\\":\\\"37.5\\\",\\\"coord_y\\\":\\\"55.8\\\"}]\"}]");
		waitFor(() -> tab.orderMarkers.size() == 2);
		// The application keeps the same two orders that the tab draws.
		assertEquals(2, app.orders.size());
	}
}
