package sidemenu;

import static telsanix.driver.DispatchLinkTest.waitFor;

import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import dispatch.DispatchServer;
import telsanix.driver.AdditionService;
import telsanix.driver.OsmandApplication;

/**
 * The start (README): the app under Robolectric, its host, with the stand-in dispatch server on
 * loopback. The application object and the launcher come up, the service that the main screen
 * starts goes on line, the stand-in sends the lines of the script (-Dscript=FILE), then this prints
 * what the main screen shows and what the stand-in received. Runs only when asked for (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		DispatchServer server = new DispatchServer(0, null);
		OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
		app.serverAddress = "127.0.0.1:" + server.port();
		SidemenuSampleActivity main = Robolectric.buildActivity(SidemenuSampleActivity.class).setup().get();
		Robolectric.buildService(AdditionService.class).create().startCommand(0, 1);
		waitFor(app::isOnLine);
		String script = System.getProperty("script");
		if (script != null)
			for (String line : Files.readAllLines(Paths.get(script)))
				server.send(line);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("on line:   " + app.isOnLine());
		System.out.println("status:    " + main.statusText.getText());
		System.out.println("driver id: " + main.idText.getText());
		System.out.println("balance:   " + main.secondLineText.getText());
		for (String tag : new String[] {"myPredz", "GPRS", "map", "TabSquare"}) {
			TabHost.TabSpec tab = shadowOf(main.tabHost).getSpecByTag(tag);
			if (tab != null)
				System.out.println("tab:       " + tag + " \"" + ((TextView) shadowOf(tab).getIndicatorAsView().findViewById(telsanix.driverpm.R.id.tabsText)).getText() + "\"");
		}
		System.out.println("side menu: " + (main.findViewById(telsanix.driverpm.R.id.sidemenuBalance).getVisibility() == View.VISIBLE ? "balance, " : "") + "history, settings, exit");
		for (java.util.Queue<String> lines : java.util.List.of(server.logins, server.received))
			for (String line; (line = lines.poll()) != null; )
				System.out.println("server got: " + line);
		app.disconnect();
		server.stop();
	}
}
