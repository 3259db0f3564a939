package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * A server dialog's timeout, started by its constructor with "<N>:<command>": after N ms it answers
 * the dialog with "02:<command>", unless it is woken first (message set to "", then interrupt/notify
 * under its monitor). The command is taken (message cleared) under the monitor, so that a countdown
 * on the dialog does not answer it a second time.
 */
public class PollingThread extends Thread {
	public String message;
	String spec;
	OsmandApplication app;

	public PollingThread(String spec, OsmandApplication app) {
		this.spec = spec;
		this.app = app;
		message = spec.substring(spec.indexOf(':') + 1);
		start();
	}

	public void run() {
		try {
			long end = System.currentTimeMillis() + Long.parseLong(spec.substring(0, spec.indexOf(':')));
			String command;
			synchronized (this) {
				for (long left; message.length() > 0 && (left = end - System.currentTimeMillis()) > 0; )
					wait(left);
				command = message;
				message = "";
			}
			if (command.length() > 0)
				app.sendCommand("02:" + command);
		} catch (InterruptedException e) {
			// woken: the dialog was answered
		} catch (Exception e) {
			app.logError(e);
		}
	}
}
