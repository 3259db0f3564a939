package unnamed;

import sidemenu.SidemenuSampleActivity;

/** Sends the "go home" request ("05:hochu_domoi") off the main thread. */
public class ServerCallThread extends Thread {
	public SidemenuSampleActivity activity;

	public ServerCallThread(SidemenuSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			activity.app.sendCommand("05:hochu_domoi");
		} catch (Exception e) {
			activity.app.logError(e);
		}
	}
}
