package unnamed;

import android.content.Intent;

import sidemenu.SidemenuSampleActivity;
import telsanix.activity.goHomeActivity;

/**
 * The main screen's "go home" item: opens the go-home screen (goHomeActivity), where the driver
 * draws the area and sends it to the server.
 */
public class ServerCallThread extends Thread {
	public SidemenuSampleActivity activity;

	public ServerCallThread(SidemenuSampleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					activity.startActivity(new Intent(activity, goHomeActivity.class));
				} catch (Exception e) {
					activity.app.logError(e);
				}
			}
		});
	}
}
