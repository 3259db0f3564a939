/*
 * Robolectric tests of the Worksheet order flow. Each test sends protocol lines from the
 * DispatchServer, waits for the buttons or dialogs they produce, clicks them and reads the lines
 * the server received. Before each test the app goes on line and the tracker is set to 55.75,
 * 37.62, which shows up as "(37.62,55.75)" in point lines. Dialog lines have the form
 * text#answers#timeout:answer. The tests cover manager and step buttons, finishing with its price
 * report on and off line, timed and answered offers, choices, sliders, stars, input and photo
 * questions, order messages, pending lines, and the screen's timers and clocks.
 */
package telsanix.activity;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telsanix.driver.DispatchLinkTest.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import dispatch.DispatchServer;
import sidemenu.SidemenuSampleActivity;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;
import org.junit.Rule;
import telsanix.driver.StopScreens;

/** The work screen's order flow: the stand-in server's lines, what the screen shows and what it sends back. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
	@Rule
	public StopScreens screens = new StopScreens();
	DispatchServer server;
	OsmandApplication app;
	/**
	 * Set by open(), and read by buttons() and button(), so open() must run before either of them.
	 */
	Worksheet work;

	@Before
	public void start() throws Exception {
		server = screens.serve(null);
		app = (OsmandApplication) RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SidemenuSampleActivity.class).setup();
		app.goOnLine();
		waitFor(app::isOnLine);
		// The coordinates are set straight on the tracker with no GPS fix, and sent lines carry
		// them longitude first.
		app.locationTracker.latitude = 55.75;
		app.locationTracker.longitude = 37.62;
	}

	Worksheet open() {
		return work = Robolectric.buildActivity(Worksheet.class).setup().get();
	}

	/** Sends the line and waits for the dialog it opens. */
	Dialog dialog(String line) throws Exception {
		// The previous dialog is captured before sending, so a dialog that is still showing from
		// earlier cannot satisfy the wait.
		Dialog before = ShadowDialog.getLatestDialog();
		server.send(line);
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Sends the order's buttons and waits for the n buttons on the screen. */
	void buttons(String spec, int n) throws Exception {
		server.send("buttons:" + spec);
		waitFor(() -> ((TableRow) work.findViewById(R.id.TableLayout_view)).getChildCount() == n);
	}

	/**
	 * Returns the first button whose caption matches exactly; if none matches, it throws an
	 * AssertionError carrying the caption.
	 */
	Button button(String caption) {
		TableRow row = work.findViewById(R.id.TableLayout_view);
		for (int i = 0; i < row.getChildCount(); i++)
			if (((Button) row.getChildAt(i)).getText().toString().equals(caption)) return (Button) row.getChildAt(i);
		throw new AssertionError(caption);
	}

	/**
	 * Returns null if no line arrives within five seconds.
	 */
	String next() throws InterruptedException {
		return server.received.poll(5, SECONDS);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void managerButtonsCallOrMessageTheDispatcher() throws Exception {
		open();
		shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
		// For a dial spec the caption drops the leading '+'. A click sends "05:ring_to_disp" and
		// also starts a tel: intent with the full number.
		buttons("+79001234567:dial;Едем:edem", 2);
		button("79001234567").performClick();
		assertEquals("05:ring_to_disp", next());
		assertEquals("tel:+79001234567", shadowOf(work).getNextStartedActivity().getDataString());

		// With disp_button_mode "1", a dial button is captioned as the test expects, and a click
		// sends a text line naming the number instead of dialling.
		app.setPref("disp_button_mode", "1");
		buttons("+Иванов:dial", 1);
		button("менеджер").performClick();
		assertEquals("Позвонить менеджеру +Иванов", next());
	}

	@Test
	public void theLocalStepsOfTheOrderButtonsAreKept() throws Exception {
		open();
		buttons("На месте:tochka gdu;В машине:klient v mashine na 1 tochke;Точка:tochka", 3);
		// The first step sends its point and starts the waiting clock. The second sends two lines,
		// resets waitingStart to 0 and saves the latitude. The third saves tochka_najata and the
		// longitude.
		button("На месте").performClick();
		assertEquals("01:tochka gdu;(37.62,55.75)", next());
		assertTrue(app.taximeter.waitingStart != 0);
		button("В машине").performClick();
		assertEquals("01:klient v mashine na 1 tochke;(37.62,55.75)", next());
		assertEquals("01:start_working", next());
		assertEquals(0, app.taximeter.waitingStart);
		assertEquals("55.75", app.getSetting("klient_v_mashine_lat"));
		button("Точка").performClick();
		assertEquals("01:tochka;(37.62,55.75)", next());
		assertEquals("true", app.getSetting("tochka_najata"));
		assertEquals("37.62", app.getSetting("tochka_lon"));
	}

	@Test
	public void finishingAnOrderConfirmsAndReportsPriceAndDowntime() throws Exception {
		open();
		// The order line sets the current order id to 42, which then appears in the report and in
		// id_order_last.
		app.handleLine("order:42;4;0;0;");
		app.distancePrice = 300;
		app.waitingPrice = 40;
		buttons("Завершить:taxometr tochka", 1);
		button("Завершить").performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Complete the order and calculate the cost", shadowOf(confirm).getMessage().toString());
		// The positive button posts the send, so the looper must run before the report can be
		// read.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String report = next();
		// The total is distancePrice plus waitingPrice: 300 + 40 = 340. The parts appear as ps=300
		// and pp=40.
		assertTrue(report, report.startsWith("01:taxometr tochka=340;S_=0;t_=0;ps=300;pt=0;pp=40;"));
		assertTrue(report, report.contains(";id_order=42;"));
		assertEquals("42", app.getSetting("id_order_last"));
	}

	@Test
	public void offlineFinishingStoresTheReportShowsTheTotalAndSendsItOnceBackOnLine() throws Exception {
		open();
		buttons("Завершить:taxometr tochka", 1);
		app.distancePrice = 250;
		// Off line, the report is written to command_buffer, and a total dialog shows 250 with
		// nothing sent.
		app.disconnect();
		waitFor(() -> !app.isOnLine());
		button("Завершить").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.getSetting("command_buffer").startsWith("01:taxometr tochka=250;"));
		Dialog total = ShadowDialog.getLatestDialog();
		assertTrue(total.isShowing());
		assertEquals("итого: 250", text(total.findViewById(R.id.text)));
		assertNull(server.received.poll(300, MILLISECONDS));
		String report = app.getSetting("command_buffer");
		// No wait for the link is needed here, because next() polls for up to five seconds while
		// the buffered line goes out unchanged.
		app.goOnLine();
		assertEquals(report, next());
		// the link clears it once the send returns, which may be just after the stand-in has it
		waitFor(() -> app.getSetting("command_buffer").equals(""));
	}

	@Test
	public void aTimedOfferShowsItsRowsAndRefusesWhenUnanswered() throws Exception {
		open();
		// The {<ct=ff0000,b,text=VIP>} part becomes its own red bold TextView between the two
		// plain texts. razmer=1x2 gives one grid row of two buttons, and 30000 ms is the timeout
		// that answers otkaz=42.
		Dialog offer = dialog("dialog:Ленина 1 {<ct=ff0000,b,text=VIP>} Подача 2 км#Принять:prinyat=42;Отказ:otkaz=42;razmer=1x2#30000:otkaz=42");
		ViewGroup texts = offer.findViewById(R.id.contentPanelMultyTextView);
		assertEquals("Ленина 1", text(texts.getChildAt(1)));
		TextView vip = (TextView) texts.getChildAt(2);
		assertEquals("VIP", text(vip));
		assertEquals(Color.RED, vip.getCurrentTextColor());
		assertEquals(Typeface.BOLD, vip.getTypeface().getStyle());
		assertEquals("Подача 2 км", text(offer.findViewById(R.id.distance)));
		LinearLayout grid = offer.findViewById(R.id.buttonLayout);
		assertEquals(1, grid.getChildCount());
		assertEquals(2, ((ViewGroup) grid.getChildAt(0)).getChildCount());

		// 31 seconds of looper time passes the 30-second timeout. It sends the answer once, closes
		// the dialog and clears requestRunning and pollingThread.message, and no second line
		// follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("02:otkaz=42", next());
		assertFalse(offer.isShowing());
		assertFalse(app.requestRunning);
		assertEquals("", app.pollingThread.message);
		assertNull(server.received.poll(300, MILLISECONDS));
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeAOneRowGridKeepsItsButtons() throws Exception {
		open();
		Dialog offer = dialog("dialog:Ленина 1#Принять:prinyat=42;Отказ:otkaz=42;razmer=1x2#");
		LinearLayout grid = offer.findViewById(R.id.buttonLayout);
		assertEquals(1, grid.getChildCount());
		assertEquals(2, ((ViewGroup) grid.getChildAt(0)).getChildCount());
	}

	@Test
	public void anAnsweredOfferSendsTheAnswerAndCallsTheClient() throws Exception {
		open();
		// The "тел: +number" part is moved onto its own phone button, leaving only the address in
		// the text. With no razmer, the grid's children are the answer buttons themselves.
		Dialog offer = dialog("dialog:Мира 5 тел: +79001234567#Принять:prinyat=43;Отказ:otkaz=43#");
		assertEquals("Мира 5", text(offer.findViewById(R.id.text)));
		Button phone = offer.findViewById(R.id.buttontelDialog);
		assertEquals("+79001234567", text(phone));
		phone.performClick();
		assertEquals("tel:+79001234567", shadowOf(work).getNextStartedActivity().getDataString());
		((LinearLayout) offer.findViewById(R.id.buttonLayout)).getChildAt(0).performClick();
		assertEquals("02:prinyat=43", next());
		assertFalse(offer.isShowing());
	}

	@Test
	public void backOnAThreeAnswerQuestionClosesItAndWakesTheTimeout() throws Exception {
		open();
		Dialog question = dialog("dialog:Опоздаете?#Да:da;Нет:net;Позже:pozzhe#20000:pozzhe");
		assertEquals(3, ((LinearLayout) question.findViewById(R.id.buttonLayout)).getChildCount());
		// The back key sends "02:close_dialog" and closes the question. The 20-second timeout
		// thread then ends without answering, and a new question can still open.
		question.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("02:close_dialog", next());
		assertFalse(question.isShowing());
		waitFor(() -> !app.pollingThread.isAlive());
		assertNull(server.received.poll(300, MILLISECONDS));
		assertTrue(dialog("dialog:Сдача есть?#Да:da;Нет:net;Позже:pozzhe#20000:pozzhe").isShowing());
	}

	@Test
	public void aCancelledOrderClearsTheScreenAndAnAcceptedAddressIsConfirmed() throws Exception {
		open();
		buttons("Едем:edem", 1);
		// The dialog with the "ok otmenen" answer clears the button row and buttonNaEkrane before
		// any click.
		Dialog cancelled = dialog("dialog:Заказ отменен#OK:ok otmenen#");
		assertEquals(0, ((TableRow) work.findViewById(R.id.TableLayout_view)).getChildCount());
		assertEquals("", app.buttonNaEkrane);
		((LinearLayout) cancelled.findViewById(R.id.buttonLayout)).getChildAt(0).performClick();
		assertEquals("02:ok otmenen", next());

		// An answer of the form po_adresu_prinyato:42 is confirmed as "02:42" without a click;
		// contains() is used because other lines may arrive in between.
		server.send("dialog:адрес принят#x:1;po_adresu_prinyato:42;sound:0#");
		waitFor(() -> server.received.contains("02:42"));
	}

	@Test
	public void aChoiceOfAddressesSendsTheChosenOne() throws Exception {
		open();
		// When the text holds ';'-separated label:answer pairs, they become list items, and the
		// title starts with the text before the first ';' followed by " (". Clicking item 1 sends
		// the second answer, adr=2.
		AlertDialog choice = (AlertDialog) dialog("dialog:Куда?;Ленина 1:adr=1;Мира 5:adr=2#Отмена:cancel#30000:cancel");
		assertTrue(shadowOf(choice).getTitle().toString().startsWith("Куда? ("));
		assertEquals(2, choice.getListView().getCount());
		shadowOf(choice).clickOnItem(1);
		assertEquals("02:adr=2", next());
		assertFalse(choice.isShowing());
	}

	@Test
	public void theSliderOfferTakesTheOrderOnASwipeToTheLeft() throws Exception {
		app.setPref("pref_beru", "slider");
		open();
		Dialog offer = dialog("dialog:Ленина 1#Беру:prinyat=44;Не беру:ne_beru=44#");
		View slider = offer.findViewById(R.id.psb_hor);
		// The slider is laid out 900 px wide, and the swipe goes left from 450 to 50 in steps of
		// 50 px.
		slider.layout(0, 0, 900, 64);
		long t = 0;
		// off line a swipe shows one alert and the offer stays
		app.disconnect();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 450, 30, 0));
		for (int x = 400; x >= 50; x -= 50)
			slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 30, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 30, 0));
		String lost = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && lost.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
		assertTrue(offer.isShowing());
		app.goOnLine();
		waitFor(app::isOnLine);
		// On line, the moves alone take the order with no ACTION_UP. The offer closes and
		// timeStartDriver is saved.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 450, 30, 0));
		for (int x = 400; x >= 50; x -= 50)
			slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 30, 0));
		assertEquals("02:prinyat=44", next());
		assertFalse(offer.isShowing());
		assertFalse(app.getSetting("timeStartDriver").equals(""));
	}

	@Test
	public void aStarsDialogOpensTheRatingScreen() throws Exception {
		open();
		// A JSON body with type stars starts RatingStarActivity, passing the order id as
		// dialog_id_order.
		server.send("dialog:Оцените клиента#{\"type\":\"stars\",\"id_order\":\"42\",\"sound\":1,\"buttons_stars\":[\"1:r=1\",\"5:r=5\"],\"buttons\":[\"OK:ok\"]}#60");
		waitFor(() -> shadowOf(work).peekNextStartedActivity() != null);
		Intent rating = shadowOf(work).getNextStartedActivity();
		assertEquals(RatingStarActivity.class.getName(), rating.getComponent().getClassName());
		assertEquals("42", rating.getStringExtra("dialog_id_order"));
		RatingStarActivity screen = Robolectric.buildActivity(RatingStarActivity.class, rating).setup().get();
		// The rating screen's first content child holds the title view followed by a row of star
		// buttons; index 1 of that row is the "5" button.
		ViewGroup stars = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Оцените клиента", text(stars.getChildAt(0)));
		Button five = (Button) ((ViewGroup) stars.getChildAt(1)).getChildAt(1);
		assertEquals("5", text(five));
		five.performClick();
		assertEquals("02:r=5", next());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void questionsTakeInputSendSmsOrAskForAPhoto() throws Exception {
		open();
		// The inputdigit= prefix adds a numeric field, and the phone number is split off onto
		// buttonTel. The answer line gets the input appended after ';', giving "02:ok_count;3".
		Dialog digits = dialog("dialog:inputdigit=Сколько пассажиров? Позвоните +79001112233#OK:ok_count#");
		assertEquals("Сколько пассажиров? Позвоните ", text(digits.findViewById(R.id.text)));
		assertEquals("+79001112233", text(digits.findViewById(R.id.buttonTel)));
		EditText input = (EditText) ((ViewGroup) digits.findViewById(R.id.mainLayout).getParent()).getChildAt(0);
		assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
		input.setText("3");
		((ViewGroup) digits.findViewById(R.id.buttonLayout)).getChildAt(0).performClick();
		assertEquals("02:ok_count;3", server.received.poll(5, SECONDS));

		// The id_foto=7@ prefix saves id_foto and shows the photo panel. Its countdown starts from
		// 60000 ms, so the button reads "(60)" or "(5x)".
		Dialog photo = dialog("dialog:id_foto=7@Сфотографируйте чек#OK:ok_foto#60000:ok_foto");
		assertEquals("7", app.getSetting("id_foto"));
		assertEquals(View.VISIBLE, work.findViewById(R.id.RelativeLayoutFoto).getVisibility());
		waitFor(() -> text(work.findViewById(R.id.buttonfoto)).matches(".*\\((60|5\\d)\\)"));

		// the SMS goes to the SmsManager (which has no SMS service under Robolectric: then the failure is reported)
		ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
		server.send("dialog:inputsms=+79001234567;Машина подана;sms1#OK:ok;Нет:net#");
		waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null
				|| server.received.stream().anyMatch(line -> line.startsWith("02:sms=sendTextMsg")));
		// The SMS question opens no dialog of its own, so the photo dialog is still the latest
		// one.
		assertEquals(photo, ShadowDialog.getLatestDialog());
	}

	@Test
	public void anOrderMessageShowsTextLogAndTheClientButton() throws Exception {
		open();
		shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
		// Message parts are split on '&'. The text parts go to logView, each followed by a
		// newline, and the "тел:" part becomes mapButton's masked caption.
		server.send("message:Заказ 42: Ленина 1&Водитель назначен&тел: +79001234567");
		waitFor(() -> work.mapLayout.getVisibility() == View.VISIBLE);
		assertEquals("Заказ 42: Ленина 1\nВодитель назначен\n", text(work.logView));
		assertEquals("+7900......", text(work.mapButton));
		work.mapButton.performClick();
		assertEquals("tel:+79001234567", shadowOf(work).getNextStartedActivity().getDataString());
		// Once dial_via_server is set, the same button sends "05:dial_client" and starts no
		// activity.
		server.send("settings:dial_via_server=1");
		waitFor(app::dialViaServer);
		work.mapButton.performClick();
		assertEquals("05:dial_client", next());
		assertNull(shadowOf(work).getNextStartedActivity());

		// A number followed by a word keeps that word in the caption, and a click then sends
		// "05:tel_klienta".
		server.send("message:Заказ 42&тел: +79001234567 показать");
		waitFor(() -> text(work.mapButton).contains("показать"));
		work.mapButton.performClick();
		assertEquals("05:tel_klienta", next());
	}

	@Test
	public void whatCameWhileTheScreenWasAwayIsShownWhenItOpens() throws Exception {
		// With no work screen, the buttons and the dialog are held as pending. pendingMessageType
		// takes the dialog's answers, and opening the screen shows both and empties
		// pendingMessage.
		app.workActivity = null;
		server.send("buttons:Едем:edem");
		server.send("dialog:Вопрос?#OK:ok#");
		waitFor(() -> app.pendingMessageType.equals("OK:ok"));
		open();
		button("Едем");
		assertEquals("Вопрос?", text(ShadowDialog.getLatestDialog().findViewById(R.id.text)));
		assertEquals("", app.pendingMessage);
	}

	@Test
	public void aPausedScreenStopsItsLocationUpdatesAndAClosedOneItsClocks() throws Exception {
		// A working start time makes the screen run elapsedTimer; it is reset to "0" at the end of
		// the test.
		app.setPref("timeStartWorking", String.valueOf(System.currentTimeMillis()));
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<Worksheet> screen = Robolectric.buildActivity(Worksheet.class).setup();
		work = screen.get();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		assertTrue(gps.getLocationUpdateListeners().contains(work));
		// Pausing removes the screen as a location listener.
		screen.pause();
		assertFalse(gps.getLocationUpdateListeners().contains(work));
		Timer clock = work.elapsedTimer;
		// Destroying the screen cancels elapsedTimer, so scheduling on that timer afterwards
		// throws IllegalStateException.
		screen.stop().destroy();
		org.junit.Assert.assertThrows(IllegalStateException.class, () -> clock.schedule(new TimerTask() {
			public void run() {}
		}, 0));
		app.setPref("timeStartWorking", "0");
	}

	@Test
	public void theClocksAreRestoredFromTheSettings() throws Exception {
		long now = System.currentTimeMillis();
		app.handleLine("order:42;0;0;2;");
		// A driver start 65 s ago shows as 01:05. The pattern allows up to 01:09 for a slow run.
		app.setPref("timeStartDriver", String.valueOf(now - 65_000));
		open();
		waitFor(() -> text(work.statusText).matches("01:0[5-9]"));
		work.stopDriverTimer();

		app.setPref("timeStartWorking", String.valueOf(now - 5_000));
		app.gpsFixed = app.orderActive = true;
		// With gpsFixed, orderActive and a work start 5 s ago, the clock shows a prefixed 00:05 to
		// 00:09.
		app.handleLine("order:42;4;0;2;");
		open();
		waitFor(() -> text(work.statusText).matches("\uD83D\uDD50 00:0[5-9]"));
		work.elapsedTimer.cancel();
		app.setPref("timeStartWorking", "0");

		app.setPref("timeStartShift", String.valueOf(now - 60_000));
		// The shift clock counts down: 600000 ms free minus 60 s elapsed leaves 09:00. It then
		// falls toward 08:xx, which the pattern allows.
		app.setPref("timeShiftFree", "600000");
		app.preorder = app.orderStarted = true;
		open();
		waitFor(() -> text(work.statusText).matches("0[89]:[0-5]\\d"));
		work.stopShiftTimer();
	}
}
