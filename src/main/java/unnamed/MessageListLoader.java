package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * Downloads the list of operator messages of the given type ("" for all) from the server and
 * shows it. The caller has opened a progress dialog; it is closed here.
 */
public class MessageListLoader extends Thread {
	public OsmandApplication app;
	public String type;

	public MessageListLoader(OsmandApplication app) {
		this(app, "");
	}

	public MessageListLoader(OsmandApplication app, String type) {
		this.app = app;
		this.type = type;
		start();
	}

	@Override
	public void run() {
		String text;
		try {
			URL url = new URL("http://" + app.serverAddress + "/driverService2/driver/messages.php?id_bort="
					+ URLEncoder.encode(app.bortId, "UTF-8") + "&type=" + URLEncoder.encode(type, "UTF-8"));
			Scanner scanner = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
			text = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
		} catch (Exception e) {
			app.logError(e);
			text = app.getResString(R.string.connection_error_check_the_internet);
		}
		final String list = text;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				app.closeProgress();
				app.showMessage(app.getResString(R.string.message), list, app.sidemenuActivity);
			}
		});
	}
}
