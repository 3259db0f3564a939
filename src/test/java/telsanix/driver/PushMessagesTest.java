/*
 * Robolectric tests that hand push intents to the messaging service the way the system starts it,
 * then check what the app does. A check_token push is echoed to the server, a GET_PASS push shows
 * the password on the driver screen, and text pushes are saved, sounded and shown. Pushes for
 * another firm are dropped. Saved messages are counted from the push_messages setting, and the
 * instance-id service must keep the token it gets.
 */
package telsanix.driver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static telsanix.driver.DispatchLinkTest.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dispatch.DispatchServer;
import sidemenu.SidemenuSampleActivity;
import telsanix.activity.driverActivity;
import telsanix.driverpm.R;
import org.junit.Rule;

/** Push messages, delivered to the messaging service as the system starts it with a push. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
	@Rule
	public StopScreens screens = new StopScreens();
	OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();

	@Before
	public void knowTheSound() {
		// Gives the media player shadow a duration for the notification sound, so the app's player
		// can load and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://telsanix.driverpm/" + R.raw.sms_echo),
				new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	/** A push with a notification: its click action, title, body and tag (the payload); null fields left out. */
	static void push(String action, String title, String body, String tag) {
		// gcm.n.e marks the intent as carrying a notification; each field goes in as a gcm.n.
		// extra.
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "4711").putExtra("gcm.n.e", "1");
		String[] fields = {"click_action", action, "title", title, "body", body, "tag", tag};
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i + 1] != null) intent.putExtra("gcm.n." + fields[i], fields[i + 1]);
		deliver(intent);
	}

	static void deliver(Intent intent) {
		// Creating and starting the service with the intent delivers it as the system would, and
		// idling runs the dialogs and sounds posted to the main thread.
		Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	int saved() throws Exception {
		// An empty setting counts as an empty list.
		return new JSONArray(app.getSetting("push_messages").equals("") ? "[]" : app.getSetting("push_messages")).length();
	}

	@Test
	public void checkTokenEchoesTheBodyToTheServer() throws Exception {
		DispatchServer server = screens.serve(null);
		app.goOnLine();
		waitFor(app::isOnLine);
		push("check_token", null, "rnd-42", null);
		// The body comes back to the server as check_rnd.
		assertEquals("04:check_rnd=rnd-42", server.received.poll(5, SECONDS));
	}

	@Test
	public void getPassGoesToTheDriverScreen() {
		Robolectric.buildActivity(driverActivity.class).setup();
		// The title and body become the dialog's title and message.
		push("GET_PASS", "Пароль", "1234", null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Пароль", shadowOf(dialog).getTitle().toString());
		assertEquals("1234", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aTextOfThisFirmIsSavedSoundedAndShownOnTheMainScreenOthersAreDropped() throws Exception {
		Robolectric.buildActivity(SidemenuSampleActivity.class).setup();
		push(null, "Диспетчер", "Внимание {b}всем{/b}!", null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Диспетчер", shadowOf(dialog).getTitle().toString());
		// The {b} markup is stripped from the shown text.
		assertEquals("Внимание всем!", shadowOf(dialog).getMessage().toString());
		assertEquals(R.raw.sms_echo, shadowOf(app.player).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(app.player).getState());

		// a fresh install's firm, "1"
		push(null, null, "Своим", "{\"id_firm\":\"1\"}");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Without a title the app's default title is shown.
		assertEquals("Такси водитель", shadowOf(dialog).getTitle().toString());
		assertEquals("Своим", shadowOf(dialog).getMessage().toString());
		push(null, "Чужим", "Чужим", "{\"id_firm\":\"7\"}");
		// The other firm's push shows no new dialog and is not saved, so only the two earlier
		// texts are stored.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, saved());
	}

	@Test
	public void aDataOnlyPushBecomesANotificationWhenItHasItsFields() throws Exception {
		// Without notification fields a data-only push is neither saved nor sounded.
		deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "4711").putExtra("text", "без полей"));
		assertEquals(0, saved());
		assertNull(app.player);
		deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.n.e", "1").putExtra("gcm.n.body", "С полями"));
		assertEquals("С полями", new JSONArray(app.getSetting("push_messages")).getJSONObject(0).getString("text"));
		assertEquals(R.raw.sms_echo, shadowOf(app.player).getSourceResId());
		// Saved and sounded, but with no screen open no dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theInstanceIdServiceKeepsTheTokenForTheApp() {
		Robolectric.buildService(MyFirebaseInstanceIDService.class,
				new Intent("com.google.firebase.INSTANCE_ID_EVENT").putExtra("token", "tok-1")).create().startCommand(0, 1);
		// The token from the intent is kept and returned by the app.
		assertEquals("tok-1", app.getFirebaseToken());
	}
}
