/*
 * Robolectric tests of the work screen (Worksheet) against a local dispatch server that answers
 * HTTP from a temporary folder. Before each test the app goes online and gets a GPS fix; then a
 * test drives the screen through app.handleLine, handleMessage, menu items and clicks. Each test
 * checks the lines the server receives, the dialogs shown and the screens started. The helpers
 * share the app and server fields set in start, and sent blocks up to five seconds for the next
 * line the server took in.
 */
package telsanix.activity;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static telsanix.driver.DispatchLinkTest.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import dispatch.DispatchServer;
import sidemenu.SidemenuSampleActivity;
import telsanix.driver.AdditionService;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;
import telsanix.driver.StopScreens;

/** The work screen's map, photo, SMS, downtime and order menu, and the screens it opens; the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WorkScreenJobsTest {
	/**
	 * Registered first, so it tracks every screen created in the test and afterwards disconnects
	 * the app, stops the server and cancels the screens' timers.
	 */
	@Rule
	public StopScreens screens = new StopScreens();
	/**
	 * The server's web root; its files are the answers to the photo upload and the messages page.
	 */
	@Rule
	public TemporaryFolder www = new TemporaryFolder();
	DispatchServer server;
	OsmandApplication app;

	@Before
	public void start() throws Exception {
		app = (OsmandApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The folders must exist before the two answer files are written into them.
		new File(www.getRoot(), "driverService2/driver").mkdirs();
		Files.writeString(new File(www.getRoot(), "driverService2/sendFoto2.php").toPath(), "ok");
		Files.writeString(new File(www.getRoot(), "driverService2/driver/messages.php").toPath(), "Путевой лист готов");
		// serve points the app's serverAddress at the new server, so goOnLine below connects
		// there.
		server = screens.serve(www.getRoot());
		app.goOnLine();
		waitFor(app::isOnLine);
		// A starting fix, so the tests that check location have a position from the start.
		fix(55.70, 37.50, 0, 0);
	}

	void fix(double lat, double lon, float bearing, float speed) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setBearing(bearing);
		fix.setSpeed(speed);
		fix.setTime(System.currentTimeMillis());
		// The simulated fix reaches the app's location listeners; idle then runs the main-thread
		// work they post.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(0);
	}

	/**
	 * Advances the main looper's clock by ms and runs whatever falls due, including delayed posts
	 * such as map animations.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Null after five seconds with nothing received, which makes the following assertEquals fail
	 * instead of hanging.
	 */
	String sent() throws InterruptedException {
		return server.received.poll(5, SECONDS);
	}

	String str(int id) {
		return app.getResString(id);
	}

	/**
	 * Text of the most recent alert dialog, which is where the screen's checks and answers are
	 * shown.
	 */
	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static Worksheet open() {
		return Robolectric.buildActivity(Worksheet.class).setup().get();
	}

	/** The order menu as the work screen offers it. */
	static ContextMenuBuilder menu(Worksheet work) {
		// A fresh menu each call, so items reflect the order state at that moment, including
		// changed titles.
		ContextMenuBuilder menu = new ContextMenuBuilder(work);
		work.onCreateContextMenu(menu, null, null);
		return menu;
	}

	/**
	 * Item ids in menu order, so a test can check both which items appear and their sequence.
	 */
	static List<Integer> ids(ContextMenuBuilder menu) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	@Test
	public void theMapShowsTheOrderAndTheCarTurnsWithCompassOrGpsAndChangesByTheMenu() {
		// Rotation with heading on, so the map turns to follow the car.
		app.setPref("orient", "true");
		Worksheet work = open();
		fix(55.72, 37.55, 90, 10);
		assertEquals(new GeoPoint(55.72, 37.55), work.carMarker.getPosition());
		// The map turns against the heading: bearing 90 gives 360 - 90 = 270.
		assertEquals(270, work.mapView.getMapOrientation(), 0.01);

		// Coordinates arrive as (longitude,latitude) while GeoPoint takes latitude first, hence
		// the swapped order in the assertions.
		app.handleLine("client_coord:(37.60,55.75)");
		app.handleLine("adres_coord:(37.70,55.80)");
		assertEquals(new GeoPoint(55.75, 37.60), work.clientMarker.getPosition());
		assertEquals(new GeoPoint(55.80, 37.70), work.addressMarker.getPosition());
		// Gives the map time to fit its view, after which all three markers must lie inside the
		// visible box.
		idle(300);
		for (Marker m : new Marker[] {work.carMarker, work.clientMarker, work.addressMarker}) {
			assertTrue(work.mapView.getOverlays().contains(m));
			assertTrue(work.mapView.getBoundingBox().contains(m.getPosition()));
		}

		// Speed 0, so the compass reading below steers the map instead of the GPS bearing.
		fix(55.72, 37.55, 90, 0);
		work.onOrientationChanged(100, null);
		float declination = new GeomagneticField(55.72f, 37.55f, 0, work.currentFixTime).getDeclination();
		// Compass 100 corrected by the local magnetic declination at the fix's place and time; the
		// 5 degree tolerance covers smoothing or rounding.
		assertEquals(360 - 100 - declination, work.mapView.getMapOrientation(), 5);
		// The orientation button switches rotation off, putting north back up at 0.
		work.findViewById(R.id.ic_menu_orient).performClick();
		assertEquals(0, work.mapView.getMapOrientation(), 0.01);

		TilesOverlay tiles = work.mapView.getOverlayManager().getTilesOverlay();
		// Item 9 switches inverted night tiles on with a black loading background, and a second
		// press switches the filter off again.
		work.onContextItemSelected(menu(work).findItem(9));
		assertSame(TilesOverlay.INVERT_COLORS, ReflectionHelpers.getField(tiles, "currentColorFilter"));
		assertEquals(Color.BLACK, tiles.getLoadingBackgroundColor());
		work.onContextItemSelected(menu(work).findItem(9));
		assertNull(ReflectionHelpers.getField(tiles, "currentColorFilter"));
		// Item 10 hides the map and renames itself to the view-map title; pressing it again shows
		// the map.
		work.onContextItemSelected(menu(work).findItem(10));
		assertEquals(View.INVISIBLE, work.mapView.getVisibility());
		assertEquals(str(R.string.view_map), menu(work).findItem(10).getTitle());
		work.onContextItemSelected(menu(work).findItem(10));
		assertEquals(View.VISIBLE, work.mapView.getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void aPhotoIsTakenInTheLockedOrientationSentAndItsAnswerShown() throws Exception {
		// Mounted storage with free blocks registered, so the photo can be given a file on
		// external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		Worksheet work = open();
		// Arms a photo request, which is what the photo button answers.
		work.startPhotoTimer("60000:foto");
		work.findViewById(R.id.buttonfoto).performClick();
		// The screen locks its current landscape orientation before the camera starts, so a
		// rotation cannot recreate it while waiting for the result.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, work.getRequestedOrientation());
		Intent camera = shadowOf(work).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes to the URI it was given; the test plays the camera by writing a small
		// PNG there.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(work).receiveResult(camera, Activity.RESULT_OK, null);
		// The upload runs off the main thread under a progress dialog; waiting until that dialog
		// is replaced gives the answer dialog.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(str(R.string.key_photo_sent), message());
		// A sent photo clears the pending scan request.
		assertEquals("", app.scanPhoto);
	}

	@Test
	public void anSmsQuestionSendsTheSmsOnceAndReportsItsStatus() throws Exception {
		// a phone's SMS subscription (Robolectric's telephony has no SMS service to ask)
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		Worksheet work = open();
		work.handleMessage("inputsms=+79001234567;Водитель на месте;t1", "ok:ok;no:no", "", "", "");
		// The text goes as a multipart message even with one part, and no single-part send
		// happens.
		var sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+79001234567", sms.getDestinationAddress());
		assertEquals(Arrays.asList("Водитель на месте"), sms.getParts());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		// Firing the sent and then the delivery PendingIntent plays the radio's reports; each
		// becomes one line to the server tagged t1.
		sms.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
		sms.getDeliveryIntents().get(0).send(app, Activity.RESULT_OK, null);
		idle(0);
		assertEquals("02:sms=" + str(R.string.sent) + ";t1", sent());
		assertEquals("02:sms=DELIVRD;t1", sent());
		// a failed one reports once, and its receivers don't report the next one again
		work.handleMessage("inputsms=+79001234567;Не дозвонился;t2", "ok:ok;no:no", "", "", "");
		sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// A generic failure reports its text, and a cancelled delivery reports UNDELIV.
		sms.getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		sms.getDeliveryIntents().get(0).send(app, Activity.RESULT_CANCELED, null);
		idle(0);
		assertEquals("02:sms=Generic failure;t2", sent());
		assertEquals("02:sms=UNDELIV;t2", sent());
		work.handleMessage("inputsms=+79001234567;Выхожу;t3", "ok:ok;no:no", "", "", "");
		sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		sms.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
		idle(0);
		assertEquals("02:sms=" + str(R.string.sent) + ";t3", sent());
		// Only t3's sent report arrives; the empty 300 ms wait shows that one send result produced
		// exactly one line.
		assertNull(server.received.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS));
	}

	@Test
	public void downtimeStartsAfterItsChecksCountsInItsDialogTakesAnExtraAddressAndGoes() throws Exception {
		// A running service, which the downtime dialog needs.
		Robolectric.buildService(AdditionService.class).create().startCommand(0, 1);
		// Two free minutes, a price of 10 per paid minute, the extra-address button on, and a
		// refusal when the car is within 100 of the previous extra address.
		for (String setting : "prostoi_t_free=2 price_prostoi=10 dop_adress=1 dist_no_dop_adres=100".split(" "))
			app.setPref(setting.split("=")[0], setting.split("=")[1]);
		app.subtractFreeIdle = 1;
		app.checkDopAddressDistance = true;
		Worksheet work = open();
		String tag = "gdu klienta temp";
		// Each attempt fails on the first check not yet met: no order, then no running taximeter,
		// then no satellite fix, then GPS off; each step below fixes one.
		work.startDowntime(tag);
		assertEquals(str(R.string.calculation_of_downtime_is_not_running), message());
		app.handleLine("order:7;4;0;0;");
		work.startDowntime(tag);
		assertEquals(str(R.string.taximeter_is_not_running_try_later), message());
		app.startCalculation();
		work.startDowntime(tag);
		assertEquals(str(R.string.calculation_of_downtime_possible_no_connection_with_satellites), message());
		fix(55.70, 37.50, 0, 0);
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle(0);
		work.startDowntime(tag);
		assertEquals(str(R.string.calculation_of_downtime_possible_first_turn_on_gps), message());
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle(0);

		work.startDowntime(tag);
		// Coordinates go longitude first, as (37.5,55.7).
		assertEquals("01:prostoi_start;(37.5,55.7)", sent());
		Dialog dialog = work.dialog;
		assertTrue(dialog.isShowing());
		// Moving the start back 180000 ms makes three minutes of downtime: minus two free ones
		// leaves one paid minute at 10, so the sum shows 10.
		app.taximeter.waitingStart -= 180000;
		waitFor(() -> text(dialog.findViewById(R.id.textTimeProstoi)).startsWith("03:0"));
		assertEquals(10, Double.parseDouble(text(dialog.findViewById(R.id.textSummProstoi))), 0.5);

		View extraAddress = dialog.findViewById(R.id.buttonDopAdress);
		// The first extra address is sent at the current point; a second one at the same point is
		// within the 100 limit and is refused with a message.
		extraAddress.performClick();
		assertEquals("05:dop_adress;(37.5,55.7)", sent());
		extraAddress.performClick();
		assertEquals(str(R.string.not_dop_adres_tochka), message());
		// Drive on stops the downtime, closes the dialog and keeps the 10 as the waiting price.
		dialog.findViewById(R.id.buttonPoehali).performClick();
		assertEquals("01:prostoi_stop;(37.5,55.7)", sent());
		assertFalse(dialog.isShowing());
		assertEquals(10, app.waitingPrice, 0.5);
	}

	@Test
	public void theOrderMenuOffersItsItemsAndEachDoesItsJob() throws Exception {
		// The main screen and the service exist first, so the menu's actions have the screen and
		// the taximeter state they act on.
		Robolectric.buildActivity(SidemenuSampleActivity.class).setup();
		AdditionService service = Robolectric.buildService(AdditionService.class).create().get();
		Worksheet work = open();
		// Each key turns on one menu item: taximeter, listening to the order, changing the time,
		// order info, black list and sending the client's phone.
		for (String key : "razreshit_ispolzovat_taxometr proslushivat_zakaz show_button_change_time show_button_info_order show_button_black_list otpravlyat_tel_klienta_driveru".split(" "))
			app.setPref(key, "1");
		app.setPref("fname", "http://127.0.0.1/zakaz7.mp3");
		app.handleLine("order:7;4;0;0;taxometr tochka");
		app.clientPhone = "+79001234567";
		app.startCalculation();
		ContextMenuBuilder menu = menu(work);
		// With order state 4 and the taximeter running, the items come in this order, not sorted
		// by id.
		assertEquals(Arrays.asList(1, 4, 2, 3, 5, 6, 7, 8, 9, 10), ids(menu));

		// Item 1 opens the address screen; its OK sends the typed address as new_adress from the
		// driver.
		work.onContextItemSelected(menu.findItem(1));
		AdressActivity address = Robolectric.buildActivity(AdressActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		address.adressInput.setText("Мира 5");
		address.okOnClick(null);
		assertEquals("05:new_adress;driver;Мира 5", sent());
		// Item 2 opens the order's recording from the fname URL.
		work.onContextItemSelected(menu.findItem(2));
		assertEquals(Uri.parse("http://127.0.0.1/zakaz7.mp3"), shadowOf(app).getNextStartedActivity().getData());

		// Item 3 asks for a date and then a time; the date picker counts months from zero, so 11
		// comes out as 12 in the sent text.
		work.onContextItemSelected(menu.findItem(3));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2026, 11, 24);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 5);
		time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("05:order_to_preorder=7;dt_pre_order=2026-12-24 09:05", sent());

		// Item 4 fetches the messages page from the server folder and shows its text once the
		// progress dialog is gone.
		work.onContextItemSelected(menu.findItem(4));
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Путевой лист готов", message());

		// Item 5 pauses the taximeter, setting the service state from 1 to 0 and the title to
		// next; pressing it again resumes.
		MenuItem pause = menu.findItem(5);
		work.onContextItemSelected(pause);
		assertEquals(0, service.taxometerState);
		assertEquals(str(R.string.next), pause.getTitle());
		work.onContextItemSelected(pause);
		assertEquals(1, service.taxometerState);

		work.onContextItemSelected(menu.findItem(6));
		assertEquals("get_info_order:7", sent());
		work.onContextItemSelected(menu.findItem(7));
		// The black-list request goes out only after the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("bort_black_list_for_driver:7", sent());
		work.onContextItemSelected(menu.findItem(8));
		// The chat link uses the client's phone without its plus sign.
		assertEquals(Uri.parse("https://wa.me/79001234567"), shadowOf(app).getNextStartedActivity().getData());

		// Order state 2 drops items 1 and 5 and adds item 11, which reports the client as already
		// in the car.
		app.handleLine("order:7;2;1;0;");
		menu = menu(work);
		assertEquals(Arrays.asList(4, 2, 3, 6, 7, 8, 9, 10, 11), ids(menu));
		work.onContextItemSelected(menu.findItem(11));
		assertEquals("klient_v_mashine_srazu", sent());
	}

	@Test
	public void speechFillsTheInputAndThePriceAndChatButtonsOpenTheirScreens() throws Exception {
		Worksheet work = open();
		// An inputchar question opens the app's input dialog, whose record button starts speech
		// recognition.
		work.handleMessage("inputchar=Куда едем?", "ok:ok;no:no", "", "", "");
		app.inputDialog.findViewById(R.id.buttonRecord).performClick();
		Intent speech = shadowOf(work).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		shadowOf(work).receiveResult(speech, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Мира пять"))));
		// The first recognised phrase fills the input field.
		assertEquals("Мира пять", text(app.inputDialog.findViewById(R.id.editInput)));

		app.totalDistance = 2500;  // the taximeter's figures
		app.distancePrice = 50;
		work.findViewById(R.id.taxometrPrice).performClick();
		Intent price = shadowOf(work).getNextStartedActivity();
		// The price screen is opened with back set, and it shows 2500 as 2.50 km and the total of
		// 50.
		assertTrue(price.getBooleanExtra("back", false));
		TaxometrActivity meter = Robolectric.buildActivity(TaxometrActivity.class, price).setup().get();
		assertTrue(text(meter.figures).startsWith("Distance: 2.50 km"));
		assertTrue(text(meter.figures).endsWith("Total: 50"));

		// The chat screen shows its own sent lines and the client's replies, each prefixed and
		// ending in a newline.
		work.chatSKlientomOnClick(null);
		ChatClientActivity chat = Robolectric.buildActivity(ChatClientActivity.class, shadowOf(work).getNextStartedActivity()).setup().get();
		chat.chatInput.setText("Выхожу");
		chat.sendOnClick(null);
		assertEquals("05:chat_s_klientom;Выхожу", sent());
		app.handleLine("chat_s_klientom:Жду у подъезда");
		assertEquals("Me: Выхожу\nClient: Жду у подъезда\n", text(chat.chatText));
	}
}
