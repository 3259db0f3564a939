/*
 * Checks single library pieces in isolation, one test each: a stream cipher against a known
 * vector, a list refresher, an HTML data node, a nullable JSON adapter, a byte sink, reflection
 * access, a log channel, event sessions, setting providers, an app id task and a push token
 * listener. Tests that use static state set it first, because it is shared across tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.example.listviewfilter.ui.FirmsActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

public class LibraryFragmentsTest {

	@Test
	public void chaCha20IetfMatchesRfc8439Vector() {
		// The key is bytes 0 to 31; with the nonce and block counter 1 the sealed bytes must equal
		// the fixed hex below.
		byte[] key = new byte[32];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) i;
		byte[] nonce = {0, 0, 0, 0, 0, 0, 0, 0x4a, 0, 0, 0, 0};
		byte[] text = ("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future,"
				+ " sunscreen would be it.").getBytes(StandardCharsets.US_ASCII);
		ChaCha20IetfEngine engine = new ChaCha20IetfEngine(key, 1);
		byte[] sealed = engine.encrypt(nonce, text);
		assertEquals("6e2e359a2568f98041ba0728dd0d6981e97e7aec1d4360c20a27afccfd9fae0b"
				+ "f91b65c5524733ab8f593dabcd62b3571639d624e65152ab8f530c359f0861d8"
				+ "07ca0dbf500d6a6156a38e088a22b65e52bc514d16ccf806818ce91ab7793736"
				+ "5af90bbf74a35be6b40b8eedf2785e42874d", HexFormat.of().formatHex(sealed));
		// Encrypting again with the same nonce XORs the same keystream, which restores the
		// plaintext.
		assertArrayEquals(text, engine.encrypt(nonce, sealed));
	}

	@Test
	public void theFirmsListRefresherFillsTheListAnew() {
		FirmsActivity firms = new FirmsActivity();
		firms.fillList(new ArrayList<>(List.of("Старая")));
		// The refresher reaches the screen through the task's activity and must replace the old
		// item, not append to it.
		new FirmsListRefresher(firms.new LoadTask(), new ArrayList[] {new ArrayList<>(List.of("Такси 1", "Такси 2"))}).run();
		assertEquals(List.of("Такси 1", "Такси 2"), firms.listItems);
		assertEquals(List.of("Такси 1", "Такси 2"), firms.sourceItems);
	}

	@Test
	public void dataNodeWritesItsDataUnencoded() {
		// Holds the characters <, > and & and a "&amp;" that must be neither escaped nor decoded.
		String script = "if (a < b && c > 0) s = \"&amp;\";";
		DataNode node = new DataNode(script);
		assertEquals(script, node.outerHtml());
		assertEquals(script, node.clone().toString());
	}

	@Test
	public void nullableAdapterReadsAndWritesNullAndDelegatesTheRest() throws Exception {
		NullableTypeAdapter adapter = new NullableTypeAdapter(new TypeAdapter<Object>() {
			public Object read(JsonReader in) throws IOException {
				return in.nextString();
			}

			public void write(JsonWriter out, Object value) throws IOException {
				out.value(value.toString());
			}
		});
		JsonReader in = new JsonReader(new StringReader("[null, \"42\"]"));
		in.beginArray();
		// A JSON null comes back as null, and after the second read the reader is at END_ARRAY, so
		// the null token was consumed.
		assertNull(adapter.read(in));
		assertEquals("42", adapter.read(in));
		assertEquals(JsonToken.END_ARRAY, in.peek());
		StringWriter text = new StringWriter();
		JsonWriter out = new JsonWriter(text);
		out.beginArray();
		adapter.write(out, null);
		adapter.write(out, 7);
		out.endArray();
		// null is written as a JSON null, and 7 goes through the delegate as the string "7".
		assertEquals("[null,\"7\"]", text.toString());
	}

	@Test
	public void outputStreamSinkWritesTheBufferBytesToTheStream() throws Exception {
		byte[] bytes = new byte[10000];
		// (i * 7) wraps past 255, so bytes differ along the buffer and an offset error would show.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 7);
		Buffer buffer = new Buffer().write(bytes);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		new OutputStreamSink(new Timeout(), stream).write(buffer, 9000);
		assertArrayEquals(Arrays.copyOf(bytes, 9000), stream.toByteArray());
		// Only the first 9000 bytes reach the stream, and the remaining 1000 stay in the buffer.
		assertEquals(1000, buffer.size);
	}

	@Test
	public void accessibilityEnablerMakesAPrivateFieldReadable() throws Exception {
		Field field = Hidden.class.getDeclaredField("word");
		// The field is private in another class, so it isn't accessible until makeAccessible runs.
		assertFalse(field.canAccess(new Hidden()));
		new AccessibilityEnabler().makeAccessible(field);
		assertEquals("kept", field.get(new Hidden()));
	}

	@Test
	public void logChannelHandsItsLevelAndFlagsToItsSink() {
		List<Object> got = new ArrayList<>();
		LogChannel channel = new LogChannel((level, persist, print, message, a1, a2, a3) ->
				got.addAll(Arrays.asList(level, persist, print, message, a1, a2, a3)), 5, true, false);
		channel.log("sent %s of %s", 1, 2);
		// The message goes to the sink unformatted with its two arguments, and the third argument
		// is null.
		assertEquals(Arrays.asList(5, true, false, "sent %s of %s", 1, 2, null), got);
	}

	@Test
	public void throttledEventTaskCountsInterruptionsAndRestartsIdleSessions() {
		// Static session state is reset so earlier tests can't change the events.
		EventTracker.currentSession = null;
		EventTracker.sourceInfo = "push";
		SessionLogger.events.clear();
		SdkState.appId = "app";
		RemoteAppSettingsStore.byAppId.put("app", new RemoteAppSettings(10));
		new ThrottledEventTask(1000, "Main").run();
		new ThrottledEventTask(3000, "Main").run();
		new ThrottledEventTask(3500, "Main").run();
		EventSession first = EventTracker.currentSession;
		// Runs at 1000, 3000 and 3500 stay in one session, which counts one interruption.
		assertEquals(1, first.interruptionCount);
		// The gap from 3500 to 14000 ends the session: it is logged as deactivated after 3500 −
		// 1000 = 2500 ms, and a new one starts and is persisted.
		new ThrottledEventTask(14000, "Main").run();
		assertNotSame(first, EventTracker.currentSession);
		assertSame(EventTracker.currentSession, EventSession.persisted);
		assertEquals(Arrays.asList("activate Main from push", "deactivate Main after 2500 ms, 1 interruptions",
				"activate Main from push"), SessionLogger.events);
	}

	@Test
	public void providersGiveTheirFlagHoldersValues() {
		// Each provider must return the value from the supplier set on its own holder.
		Services.instance = () -> () -> 11L;
		Settings2.instance = () -> () -> 22L;
		Components.instance.supplier = () -> () -> 33L;
		assertEquals(11L, ServiceDefaultsProvider.instance.provide());
		assertEquals(22L, SettingsProvider.instance.provide());
		assertEquals(33L, StoreSizeProvider.instance.provide());
	}

	@Test
	public void appInstanceIdTaskPassesTheIdOrNullWhenTheServiceFails() {
		List<String> ids = new ArrayList<>();
		AppServiceHolder holder = new AppServiceHolder();
		holder.measurement = callback -> callback.onResult("id-7");
		new AppInstanceIdTask(holder, ids::add).run();
		// A throwing service must still reach the callback, with null in place of an id.
		holder.measurement = callback -> {
			throw new IllegalStateException("service gone");
		};
		new AppInstanceIdTask(holder, ids::add).run();
		assertEquals(Arrays.asList("id-7", null), ids);
	}

	@Test
	public void tokenListenerQueuesASyncOnlyWhenAutoInitIsOn() {
		List<Runnable> queued = new ArrayList<>();
		FirebaseMessaging messaging = new FirebaseMessaging();
		messaging.executor = queued::add;
		FirebaseMessaging.AutoInit state = new FirebaseMessaging.AutoInit();
		state.messaging = messaging;
		MessagingTokenListener listener = new MessagingTokenListener(state);
		// While auto-init is off the event queues nothing; after it is on, one sync is queued
		// holding the same state.
		listener.onEvent(new ComponentEvent());
		state.enabled = true;
		listener.onEvent(new ComponentEvent());
		assertEquals(1, queued.size());
		assertSame(state, ((TokenSyncRunnable) queued.get(0)).autoInit);
	}
}

/**
 * A private field read by reflection in accessibilityEnablerMakesAPrivateFieldReadable.
 */
class Hidden {
	private String word = "kept";
}
