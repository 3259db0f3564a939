/*
 * Robolectric tests of the app's connection to a local dispatch server and of the pre-orders tab.
 * Each test starts the server through the StopScreens rule and the server records the lines it
 * receives. Lines the server sends are handled on a background link whose results are posted to
 * the main thread, so waitFor idles the main looper while polling. The tests check going online,
 * the login line, orders and settings parsed from server lines, delayed polling sends, and listing
 * and deleting pre-orders.
 */
package telsanix.driver;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dispatch.DispatchServer;
import telsanix.activity.SettingsActivity;
import telsanix.activity.myPredzakazActivity;
import telsanix.driverpm.R;
import unnamed.PollingThread;
import org.junit.Rule;

/** The app's link to the dispatch server and the pre-orders tab, with the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DispatchLinkTest {
	/**
	 * Stops the link, the server and the screens' timers after each test.
	 */
	@Rule
	public StopScreens screens = new StopScreens();
	DispatchServer server;
	OsmandApplication app;

	@Before
	public void start() throws Exception {
		server = screens.serve(null);
		app = (OsmandApplication) RuntimeEnvironment.getApplication();
	}

	/** Waits up to 5 s for done, running what the link posts to the UI thread. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 50 turns of 100 ms, which is the five seconds; each turn idles the main looper
		// so the link's posted work runs before the next check.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Still false after the last turn fails the test here.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void theServiceGoesOnLineUnlessLockedAndCommandsReachTheServer() throws Exception {
		// Locked keeps the service from opening a connection, so no connection thread exists.
		app.setPref("locked", "1");
		AdditionService service = Robolectric.buildService(AdditionService.class).create().startCommand(0, 1).get();
		assertNull(app.connectionThread);
		app.setPref("locked", "0");
		// A second start after unlocking connects, registers the service with the app and runs it
		// in the foreground.
		service.onStartCommand(null, 0, 2);
		assertSame(service, app.additionService);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		waitFor(app::isOnLine);
		assertTrue(app.connected);
		assertTrue(app.sendCommand("04:free"));
		assertEquals("04:free", server.received.poll(5, SECONDS));
		// Disconnecting must take the app offline again.
		app.disconnect();
		waitFor(() -> !app.isOnLine());
	}

	@Test
	public void theSettingsScreenSetsTheConnectionAndEachConnectBeginsWithTheDriversIdentity() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		String address = app.serverAddress;
		// Cleared first, so the assertion proves that editing the server preference sets the
		// address.
		app.serverAddress = "";
		for (String setting : ("server=" + address + " numfirm=3 id_bort=15 poz=A7 phone=+79001234567 pass=secret").split(" "))
			((EditTextPreference) settings.findPreference(setting.split("=")[0])).setText(setting.split("=")[1]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(address, app.serverAddress);
		app.goOnLine();
		// Login fields go firm, board id, callsign, phone, password, separated by semicolons.
		assertEquals("login:3;15;A7;+79001234567;secret", server.logins.poll(5, SECONDS));
	}

	@Test
	public void theServerSetsTheCurrentOrderAndTheFirmsSettingsAndTheResetClearsTheOrder() throws Exception {
		app.goOnLine();
		// Settings are &-separated key=value pairs, and a value may itself hold = and ; as
		// options_auto does.
		server.send("settings:price_km=20&options_auto=Кондиционер=1;Кресло=0");
		// An order line carries id, order state, arrival state, driver status and status text, in
		// that order.
		server.send("order:42;4;1;2;taxometr tochka");
		waitFor(() -> app.currentOrderId.equals("42"));
		assertEquals("42", app.getSetting("id_order_tek"));
		assertEquals(4, app.orderState);
		assertEquals(1, app.arrivalState);
		assertEquals(2, app.driverStatus);
		assertEquals("taxometr tochka", app.orderStatus);
		assertEquals(20, app.getDoubleParam("price_km"), 0);
		assertEquals("Кондиционер=1;Кресло=0", app.getSetting("options_auto"));
		// Both calls are needed before the current order id and order state read empty and 0.
		app.clearOrder();
		app.resetOrderState();
		assertEquals("", app.getSetting("id_order_tek"));
		assertEquals(0, app.orderState);
	}

	@Test
	public void aPollingThreadSendsAfterItsDelayUnlessWoken() throws Exception {
		app.goOnLine();
		waitFor(app::isOnLine);
		// The text before the colon is the delay in ms and the rest is what is sent as 02:... once
		// it has passed.
		PollingThread answered = new PollingThread("300:late_a", app);
		// Clearing the message and waking the thread under its lock makes it end with nothing to
		// send, as an answered poll would.
		synchronized (answered) {
			answered.message = "";
			answered.interrupt();
			answered.notify();
		}
		long start = System.currentTimeMillis();
		new PollingThread("300:late_b", app);
		assertEquals("02:late_b", server.received.poll(5, SECONDS));
		// The send came only after the delay, with 10 ms of slack for clock granularity.
		assertTrue(System.currentTimeMillis() - start >= 290);
		// No late_a line arrives afterwards.
		assertNull(server.received.poll(500, MILLISECONDS));
	}

	@Test
	public void thePreOrdersTabListsTheServersOrdersAndDeletesOne() throws Exception {
		app.goOnLine();
		waitFor(app::isOnLine);
		myPredzakazActivity tab = Robolectric.buildActivity(myPredzakazActivity.class).setup().get();
		ListView list = tab.predzakazList;
		// A pre-order line carries id, owner, time, a flag and the route text shown in the row.
		server.send("predz:42;ab;2026-12-17 09:30;f;Ленина 1 - Вокзал");
		server.send("predz:43;self;2026-12-18 07:00;t;Мира 5 - Аэропорт");
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, list.getVisibility());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Мира 5 - Аэропорт", ((TextView) row.findViewById(R.id.hystorytext3)).getText().toString());

		// Clicking a row offers three actions, the first of which deletes it, sending id and
		// owner.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, menu.getListView().getCount());
		menu.getListView().performItemClick(null, 0, 0);
		assertEquals("05:del:43:self", server.received.poll(5, SECONDS));

		// A line with only the id removes that pre-order from the list.
		server.send("predz:43");
		waitFor(() -> list.getAdapter().getCount() == 1);
		// a long press on a row offers its deletion
		list.layout(0, 0, 480, 800);
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).performLongClick();
		AlertDialog rowMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(tab.getString(R.string.menu_delcurrent), rowMenu.getListView().getItemAtPosition(0).toString());
		rowMenu.getListView().performItemClick(null, 0, 0);
		assertEquals("05:del:42:ab", server.received.poll(5, SECONDS));
	}
}
