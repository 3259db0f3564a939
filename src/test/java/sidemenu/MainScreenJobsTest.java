/*
 * Drives the driver app's main screen under Robolectric against a DispatchServer that the
 * StopScreens rule serves from a temporary web root, covering the side menu, the action menu,
 * navigation, the status line, power saving and settings. The @Before method starts the server and
 * fetches the application. Each test then sets any preferences it needs and either calls launch or
 * builds its screens itself. The helpers share main, app and server: pick, press, dialog and
 * message act on the most recently shown dialog, started and screen consume the next activity main
 * started, and next takes the next line the server received.
 */
package sidemenu;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telsanix.driver.DispatchLinkTest.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.*;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.*;
import android.preference.*;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import dispatch.DispatchServer;
import telsanix.activity.*;
import telsanix.driver.AdditionService;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;
import telsanix.spectehnika.*;
import telsanix.driver.StopScreens;

/** The main screen's side menu, action menu, navigation and status, with the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
	/**
	 * JUnit applies this rule around every test; serve is the only member used here, and it
	 * returns the server for the test.
	 */
	@Rule
	public StopScreens screens = new StopScreens();
	/**
	 * Pages written by file land under this folder, which is the root the server is given, so a
	 * test can add or change a page after the server is running.
	 */
	@Rule
	public TemporaryFolder www = new TemporaryFolder();
	/**
	 * Set anew before every test; its received queue holds the lines the app sent, oldest first.
	 */
	DispatchServer server;
	OsmandApplication app;
	/**
	 * Set by launch or by a test that builds the screen itself; null until then, so helpers that
	 * read it need one of the two first.
	 */
	SidemenuSampleActivity main;

	@Before
	public void start() throws Exception {
		// The web root is passed here, which ties file() writes to what the server serves for that
		// test.
		server = screens.serve(www.getRoot());
		app = (OsmandApplication) RuntimeEnvironment.getApplication();
	}

	/** The main screen as the launcher opens it: it goes on line by itself. */
	void launch() throws Exception {
		// setup takes the activity through create, start and resume; the wait on lastPingState
		// means the screen itself has seen the link, so later menu picks see the on-line state.
		main = Robolectric.buildActivity(SidemenuSampleActivity.class).setup().get();
		waitFor(() -> main.lastPingState.equals("yes ping"));
	}

	void file(String path, String text) throws Exception {
		File f = new File(www.getRoot(), path);
		// Creates folders such as driverService2/driver on first use; Files.writeString then
		// replaces any earlier text of the same page.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	/** Opens the action menu and picks the item with this title. */
	void pick(int title) {
		// Resolves the string resource first, so the item is matched by the same text the menu
		// shows.
		pick(app.getResString(title));
	}

	void pick(String title) {
		// Each call shows a fresh action menu, and dialog() then returns that menu because it is
		// the latest shown dialog.
		main.showActionMenu();
		ListView list = dialog().getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(title)) {
				// A null view with the position as id runs the list's click listener as a tap on
				// that row would.
				list.performItemClick(null, i, i);
				return;
			}
		// Reached when the item is absent, for example one hidden by a preference; the SOS test
		// expects exactly this error.
		throw new AssertionError("no item " + title);
	}

	/** Presses the dialog's positive button; the dialog runs its listener from the main looper. */
	void press() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted, so the test sees its effect on
		// return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	AlertDialog dialog() {
		// ShadowDialog tracks the most recently shown dialog, so every helper acts on whatever
		// appeared last.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	String screen() {
		// Consumes the next started intent: two checks of one start need one call, and with
		// nothing started the null intent makes this throw.
		return started().getComponent().getClassName();
	}

	String message() {
		// String.valueOf turns a missing message into the text "null", so an assertion fails with
		// a comparison instead of an exception.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	Intent started() {
		// getNextStartedActivity removes the intent from the shadow's queue and returns null when
		// none is left.
		return shadowOf(main).getNextStartedActivity();
	}

	/** The portal page that the intent's web screen loads, as the stand-in serves it. */
	String page(Class<? extends WebViewActivity> screen, Intent intent) throws Exception {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The web screen is built with the intent so it loads its URL, and the shadow WebView
		// records that URL without fetching it.
		String url = shadowOf(Robolectric.buildActivity(screen, intent).setup().get().webView).getLastLoadedUrl();
		// The page is then fetched from the server directly and decoded as UTF-8, which the
		// Cyrillic page texts need.
		return new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
	}

	String next() throws Exception {
		// Null after five seconds without a line, so an assertion on it fails instead of blocking
		// the test.
		return server.received.poll(5, SECONDS);
	}

	@Test
	public void sideMenuItemsOpenTheirScreens() throws Exception {
		app.setPref("show_tap_order", "1");
		app.setPref("tabmap", "1");
		// One order with id 7; the list screen later shows it as "№7 Кран" and the main screen's
		// count becomes (1).
		file("driverService2/driver/list_orders.php", "[{\"id_order\":\"7\",\"description\":\"Кран\"}]");
		launch();
		// VISIBLE is 0 while INVISIBLE and GONE are nonzero flags, so the OR equals VISIBLE only
		// when both items are visible.
		assertEquals(View.VISIBLE, main.createOrderItem.getVisibility() | main.mapItem.getVisibility());
		main.sideMenu.open();
		main.mapItem.performClick();
		assertEquals(MapInfoOrderActivity.class.getName(), screen());
		// The balance and market items start a screen told apart only by its action extra.
		main.findViewById(R.id.sidemenuBalance).performClick();
		assertEquals("balance", started().getStringExtra("action"));
		main.findViewById(R.id.sidemenuMarket).performClick();
		assertEquals("market", started().getStringExtra("action"));
		file("driverService2/driver/chat.php", "Чат водителей");
		file("driverService2/driver/history.php", "История заказов");
		main.chatItem.performClick();
		assertEquals("Чат водителей", page(ChatActivity.class, started()));
		// These handlers take a View like XML onClick methods; the test passes null.
		main.historyOnClick(null);
		assertEquals("История заказов", page(HistoryActivity.class, started()));
		main.settingsOnClick(null);
		assertEquals(SettingsActivity.class.getName(), screen());
		main.createOrderItem.performClick();
		assertEquals(CreateOrderActivity.class.getName(), screen());
		main.listOrderItem.performClick();
		assertEquals(ListOrderActivity.class.getName(), screen());
		// Robolectric does not run the intents main started, so the list screen is built directly
		// to load list_orders.php.
		ListOrderActivity list = Robolectric.buildActivity(ListOrderActivity.class).setup().get();
		waitFor(() -> list.items.contains("№7 Кран"));
		// The counter on the main screen is expected to read (1) once the list has loaded its one
		// order.
		assertEquals(app.getResString(R.string.created_order) + " (1)", main.listOrderText.getText().toString());
		main.OnClickExit(null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void offLineTheActionMenuConnectsThroughTheServiceAndOpensSettings() throws Exception {
		launch();
		app.disconnect();
		// Clearing the recorded services ensures the next assertion sees only the service started
		// by the connect item.
		shadowOf(app).clearStartedServices();
		pick(R.string.connect);
		assertEquals(AdditionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The service must actually bring the link up, not only be started.
		waitFor(app::isOnLine);
		// Dropping the link again switches the menu back to its off-line items, where settings is
		// offered.
		app.disconnect();
		pick(R.string.settings);
		assertEquals(SettingsActivity.class.getName(), screen());
	}

	@Test
	public void onLineTheActionMenuSendsStatusSoundSosAndServerItems() throws Exception {
		launch();
		// Each status item sends exactly one line; next consumes them in order, so a missing send
		// shows up as a mismatch here.
		pick(R.string.free);
		assertEquals("04:free", next());
		pick(R.string.busy);
		assertEquals("04:busy", next());
		pick(R.string.disable_sound_in_square);
		// The sound item changes a local setting and sends nothing, so no next() follows it.
		assertEquals("mute", app.getSetting("soundstate"));
		pick("SOS");
		// SOS asks for confirmation first; only pressing the positive button sends the line.
		press();
		assertEquals("04:sos", next());
		// After SOS the menu offers the cancel item in its place, which also needs confirmation.
		pick("Отменить SOS");
		press();
		assertEquals("04:sos_cancel", next());
		// Six entries separated by semicolons, each with three colon-separated fields; the wait
		// checks that all six were taken into customMenuIds.
		server.send("menu:301:Обед:obed;302:b:b;303:c:c;304:d:d;305:e:e;70:Директору:x");
		waitFor(() -> app.customMenuIds.length == 6);
		pick("e");
		assertEquals("03:e", next());
		pick("Директору");
		// The Директору entry opens a screen instead of sending a line; its extra names the page
		// it will post to.
		assertEquals("sendMessageDirector", started().getStringExtra("namePHP"));
		app.setPref("hide_sos", "1");
		// With hide_sos set the cancel item is no longer listed, so pick throws.
		Assert.assertThrows(AssertionError.class, () -> pick("Отменить SOS"));
	}

	@Test
	public void thePopupShowsAndItsLinkOpensTheMainScreen() throws Exception {
		Robolectric.buildActivity(myPopupWindow.class).setup();
		// The popup is shown from posted work, so the looper is idled before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.url).performClick();
		// Clicking the link both dismisses the popup and starts the main screen.
		assertFalse(popup.isShowing());
		assertEquals(SidemenuSampleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRecreatedMainScreenReleasesWhatTheOldOneHeldAndShowsOneConnectingDialog() throws Exception {
		app.setPref("show_tap_order", "1");
		org.robolectric.android.controller.ActivityController<SidemenuSampleActivity> screen =
				Robolectric.buildActivity(SidemenuSampleActivity.class).setup();
		main = screen.get();
		waitFor(() -> main.lastPingState.equals("yes ping"));
		// Saved before recreation to check afterwards that the old screen released it.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		java.util.Timer refresh = main.refreshTimer;
		// the link drops and is being made again when the screen turns
		server.stop();
		waitFor(() -> !app.isOnLine());
		// With the server stopped, goOnLine leaves a connection thread running that cannot
		// connect; the wait pins that state before recreation.
		app.goOnLine();
		waitFor(() -> app.connectionThread.isAlive() && !app.isOnLine());
		// Marks a connection as requested, the state in which the recreated screen shows its
		// connecting dialog.
		app.connectRequested = true;
		screen.recreate();
		assertFalse(lock.isHeld());
		// java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
		// this proves the old screen cancelled refreshTimer.
		Assert.assertThrows(IllegalStateException.class, () -> refresh.schedule(new java.util.TimerTask() {
			public void run() {}
		}, 0));
		// Exactly one showing ProgressDialog: the recreated screen must not stack a second one
		// over the old screen's.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).count());
	}

	@Test
	public void theActionMenuOpensSupportLinksAndTheTaximeter() throws Exception {
		// This preference adds the taximeter items to the action menu.
		app.setPref("razreshit_ispolzovat_taxometr", "1");
		launch();
		file("driverService2/driver/messages.php", "Сообщения оператора");
		pick(R.string.message_operator);
		// The operator message loads asynchronously, so the test waits until an AlertDialog shows
		// the page text.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message().equals("Сообщения оператора"));
		app.setPref("phone_whatsap_support", "+7 900 1");
		pick(R.string.whatsap_support);
		// Only the digits of the phone preference are kept: "+7 900 1" becomes 79001 in the link.
		assertEquals("https://wa.me/79001", shadowOf(app).getNextStartedActivity().getDataString());
		app.setPref("driver_link", "https://d");
		pick(R.string.driver_link);
		// The link is shared through a chooser, so the started intent wraps a send intent whose
		// EXTRA_TEXT holds the link.
		assertEquals("https://d", shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
				.getStringExtra(Intent.EXTRA_TEXT));
		// A created AdditionService is assigned to the application so the taximeter items have a
		// service to act on.
		app.additionService = Robolectric.buildService(AdditionService.class).create().get();
		Robolectric.buildActivity(Worksheet.class).setup();
		pick(R.string.menu_start_calculation);
		waitFor(() -> app.taximeterStarted);
		pick(R.string.menu_pause_taxometr);
		// Pausing sets taxometerState to 0 and stores "true" under taxometr_pausa; the next item
		// sets it back to 1.
		assertEquals(0, app.additionService.taxometerState);
		assertEquals("true", app.getSetting("taxometr_pausa"));
		pick(R.string.next);
		assertEquals(1, app.additionService.taxometerState);
		pick(R.string.menu_stop_calculation);
		assertEquals(app.getResString(R.string.complete_the_order_and_calculate_the_cost), message());
		// Stopping asks for confirmation with the cost message; pressing confirms it.
		press();
		main.showActionMenu();
		ListView items = dialog().getListView();
		for (int i = 0; i < items.getCount(); i++)
			assertFalse(items.getItemAtPosition(i).equals(app.getResString(R.string.menu_pause_taxometr)));
	}

	@Test
	public void navigationStartsTheChosenNavigatorOrDownloadsIt() throws Exception {
		launch();
		// The coordinates come as (x,y), longitude first, so the route below carries 55.7, the
		// second number, as lat_to.
		app.handleLine("adres_coord:(37.6,55.7)");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((ListPreference) settings.findPreference("pref_navi")).setValue("Yandex");
		ResolveInfo yandex = new ResolveInfo();
		yandex.activityInfo = new ActivityInfo();
		yandex.activityInfo.packageName = yandex.activityInfo.name = "ru.yandex.yandexnavi";
		// Registering a resolver for the route action makes the navigator count as installed.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi"), yandex);
		pick(R.string.navigator);
		Intent route = started();
		assertEquals("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP", route.getAction());
		assertEquals(55.7, route.getDoubleExtra("lat_to", 0), 0);
		// Navitel is missing: its download dialog fetches it from the server's /updclient/
		((ListPreference) settings.findPreference("pref_navi")).setValue("Navitel");
		// The missing navigator's package is served from updclient, where the download dialog
		// fetches it.
		file("updclient/com.navitel.apk", "apk");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a full disk: the free blocks count, not all
		ShadowStatFs.registerStats(app.getFilesDir(), 1000, 0, 0);
		pick(R.string.navigator);
		assertTrue(app.updateDialog.isShowing());
		press();
		// The download is expected to stop with the not-enough-space message rather than start an
		// install.
		waitFor(() -> message().startsWith(app.getResString(R.string.on_the_flash_card_does_not_have_enough_free_space)));
		// no storage mounted: the app's own files
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Free and available blocks now equal the total, so the download can be written.
		ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
		pick(R.string.navigator);
		press();
		// The download runs off the main thread, so the test waits until an activity start is
		// recorded.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = started();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is given the package saved in the app's own files under its served name.
		assertEquals(app.getFileStreamPath("com.navitel.apk").getPath(), install.getData().getPath());
	}

	@Test
	public void theStatusLineShowsRatingSatellitesPingAndCounts() throws Exception {
		launch();
		// the TabHost shadow adds the tabs' indicators to the TabHost: move them to its tab widget
		for (String tag : new String[] {"GPRS", "TabSquare", "myPredz"}) {
			View indicator = shadowOf(shadowOf(main.tabHost).getSpecByTag(tag)).getIndicatorAsView();
			main.tabHost.removeView(indicator);
			main.tabHost.getTabWidget().addView(indicator);
		}
		// A resumed screen on line shows the green status icon.
		assertEquals(R.drawable.circlegreen2, shadowOf(main.statusIcon.getDrawable()).getCreatedFromResId());
		server.send("rating:4.9");
		server.send("square:3");
		server.send("predz_count:2;red");
		waitFor(() -> app.myPreOrderStatus.equals("red"));
		// Index 2 is the myPredz indicator, third in the order the loop above moved them into the
		// tab widget.
		ImageView icon = main.tabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tabsImage);
		assertEquals(R.drawable.icon_mypredzakaz_config_red, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("4.9", main.ratingText.getText().toString());
		assertEquals("3", ((TextView) main.tabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tabsText)).getText());
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(1, 1, 30, 0, 0, true, true, true, false, 0, false, 0)
				.addSatellite(1, 2, 30, 0, 0, true, true, false, false, 0, false, 0).build());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/2", main.sputnikText.getText().toString());
		app.disconnect();
		waitFor(() -> main.lastPingState.equals("no ping"));
		// Once lastPingState reads "no ping", the status text shows the not-connected string.
		assertEquals(app.getResString(R.string.not_connect), main.statusText.getText().toString());
		// a new main screen keeps the red pre-order icon
		main = Robolectric.buildActivity(SidemenuSampleActivity.class).setup().get();
		// Built after the red status arrived, the new screen must pick that icon up from the
		// application.
		assertEquals(R.drawable.icon_mypredzakaz_config_red, main.predzakazIcon);
	}

	@Test
	public void forbiddenSoftwareIsReportedAndMustBeRemoved() throws Exception {
		PackageInfo bad = new PackageInfo();
		bad.packageName = "com.bad.pro";
		bad.applicationInfo = new ApplicationInfo();
		bad.applicationInfo.packageName = bad.packageName;
		// Installs com.bad.pro, whose name starts with com.bad from the preference below.
		shadowOf(app.getPackageManager()).installPackage(bad);
		app.setPref("forbidden_package", "com.bad=1=Bad");
		launch();
		server.send("balance:10");
		// The matching installed package is stored with a trailing semicolon.
		waitFor(() -> app.getSetting("send_forbidden_package").equals("com.bad.pro;"));
		assertTrue(message().endsWith(" Bad"));
		// Finding a forbidden package ends with the link marked not connected.
		assertFalse(app.connected);
	}

	@Test
	public void statusClickAndBack() throws Exception {
		app.setPref("show_button_balance", "1");
		launch();
		server.send("status:ОБНОВИТЕСЬ:FF0000:x");
		// The caption is read from the second field of the status line.
		waitFor(() -> app.statusCaption.equals("ОБНОВИТЕСЬ"));
		main.statusText.performClick();
		// Clicking this caption opens the update dialog instead of a screen.
		assertTrue(app.updateDialog.isShowing());
		server.send("status:Баланс:FF0000:x");
		waitFor(() -> app.statusCaption.equals("Баланс"));
		main.statusText.performClick();
		// Clicking the balance caption opens the balance screen, like the side menu item.
		assertEquals("balance", started().getStringExtra("action"));
		app.hasOrder = true;
		main.onBackPressed();
		// With an order in progress, back only warns and does not finish the screen.
		assertEquals(app.getResString(R.string.you_have_an_order), message());
		app.hasOrder = false;
		main.onBackPressed();
		// Without an order, back asks for confirmation and the screen finishes once it is given.
		press();
		assertTrue(main.isFinishing());
	}

	@Test
	public void powerSavingNoticeAndBatteryWhitelistRequest() throws Exception {
		shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
		// The permission is granted so the app can ask to be excluded from battery optimisation.
		shadowOf(app).grantPermissions("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
		launch();
		assertEquals(app.getResString(R.string.power_saving_mode_notification), ShadowToast.getTextOfLatestToast());
		press();
		// Pressing the dialog starts the system request to ignore battery optimisations.
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().getAction());
		assertEquals("Приложение не исключено из экономии заряда", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsApplyTheFontSizeAndSquaresListTheServersOrders() throws Exception {
		launch();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditTextPreference) settings.findPreference(app.getResString(R.string.pref_fontSizeMenu))).setText("30");
		// Setting the menu font to 30 changes the already shown status text to 30 pixels, within a
		// tolerance of 0.5.
		assertEquals(30, main.statusText.getTextSize(), 0.5);
		server.send("square_mode:1");
		waitFor(() -> app.squareMode == 1);
		// A new main screen is built to check that square mode 1 is applied to its TabSquare tab.
		main = Robolectric.buildActivity(SidemenuSampleActivity.class).setup().get();
		assertEquals(OrdersSquareActivity2.class.getName(),
				shadowOf(shadowOf(main.tabHost).getSpecByTag("TabSquare")).getContentAsIntent().getComponent().getClassName());
		OrdersSquareActivity2 square = Robolectric.buildActivity(OrdersSquareActivity2.class).setup().get();
		// addresses is itself a JSON string inside the order, hence the doubly escaped quotes.
		server.send("map_orders:[{\"id_order\":\"5\",\"firma\":\"1\",\"command\":\"get\",\"addresses\":\"[{\\\"coord_x\\\":\\\"37.6\\\",\\\"coord_y\\\":\\\"55.7\\\",\\\"street\\\":\\\"Ленина\\\"}]\"}]");
		waitFor(() -> square.items.contains("Ленина"));
	}

	@Test
	public void createOrderFeedbackAndCarModel() throws Exception {
		app.setPref("order_items", "[{\"name\":\"Кран\"},{\"name\":\"Экскаватор\"}]");
		launch();
		CreateOrderActivity create = Robolectric.buildActivity(CreateOrderActivity.class).setup().get();
		// With two order items, position 2 selects Экскаватор, the second, so the spinner's
		// positions run one ahead of the list.
		create.itemsSpinner.getOnItemSelectedListener().onItemSelected(create.itemsSpinner, null, 2, 2);
		create.descriptionText.setText("Котлован");
		create.createOrder();
		// The line carries the description and the chosen item as a JSON array.
		assertEquals("05:create_order;Котлован;[{\"name\":\"Экскаватор\"}]", next());
		file("driverService2/driver/sendMessageDirector.php", "ok");
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
				new Intent().putExtra("namePHP", "sendMessageDirector")).setup().get();
		feedback.messageText.setText("Привет");
		feedback.sendButton.performClick();
		// The feedback screen finishes once the page has answered.
		waitFor(feedback::isFinishing);
		server.send("settings:models=[{\"name\":\"Kia Rio\"}]");
		waitFor(() -> !app.getSetting("models").isEmpty());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView entries = settings.getListView();
		int last = entries.getCount() - 1;
		// The last settings entry opens the driver screen; getView supplies a row for the click.
		entries.performItemClick(entries.getAdapter().getView(last, null, entries), last, last);
		Intent opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(driverActivity.class.getName(), opened.getComponent().getClassName());
		driverActivity driver = Robolectric.buildActivity(driverActivity.class, opened).setup().get();
		driver.modelText.performClick();
		modelActivity model = Robolectric.buildActivity(modelActivity.class, shadowOf(driver).getNextStartedActivity()).setup().get();
		model.modelList.performItemClick(model.modelList.getAdapter().getView(0, null, model.modelList), 0, 0);
		assertEquals("Kia Rio", driver.modelText.getText().toString());
		// Picking a model both fills the driver screen's field and stores it under editTextModel.
		assertEquals("Kia Rio", app.getSetting("editTextModel"));
		driver.handleCommand("slushat", "Пароль", "2", "1234");
		// The password command shows its last argument as the message.
		assertEquals("1234", message());
	}
}
