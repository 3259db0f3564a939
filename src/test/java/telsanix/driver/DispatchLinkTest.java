package telsanix.driver;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dispatch.DispatchServer;
import unnamed.PollingThread;

/** The app's link to the dispatch server, with the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DispatchLinkTest {
	DispatchServer server;
	OsmandApplication app;

	@Before
	public void start() throws Exception {
		server = new DispatchServer(0, null);
		app = (OsmandApplication) RuntimeEnvironment.getApplication();
		app.serverAddress = "127.0.0.1:" + server.port();
	}

	@After
	public void stop() throws Exception {
		app.disconnect();
		server.stop();
	}

	/** Waits up to 5 s for done, running what the link posts to the UI thread. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void theServiceGoesOnLineAndCommandsReachTheServer() throws Exception {
		AdditionService service = Robolectric.buildService(AdditionService.class).create().startCommand(0, 1).get();
		assertSame(service, app.additionService);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		waitFor(app::isOnLine);
		assertTrue(app.connected);
		assertTrue(app.sendCommand("04:free"));
		assertEquals("04:free", server.received.poll(5, SECONDS));
		app.disconnect();
		waitFor(() -> !app.isOnLine());
	}

	@Test
	public void aPollingThreadSendsAfterItsDelayUnlessWoken() throws Exception {
		app.goOnLine();
		waitFor(app::isOnLine);
		PollingThread answered = new PollingThread("300:02:late_a", app);
		synchronized (answered) {
			answered.message = "";
			answered.interrupt();
			answered.notify();
		}
		long start = System.currentTimeMillis();
		new PollingThread("300:02:late_b", app);
		assertEquals("02:late_b", server.received.poll(5, SECONDS));
		assertTrue(System.currentTimeMillis() - start >= 290);
		assertNull(server.received.poll(500, MILLISECONDS));
	}
}
