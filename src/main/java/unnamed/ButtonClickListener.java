package unnamed;

import android.view.View;

import telsanix.activity.Worksheet;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * An answer button of a server dialog: sends "02:" and the button's command (with ";" and the
 * typed text for an input question), wakes the dialog's
 * timeout thread with no pending command and closes the dialog. Offline nothing is sent and the
 * dialog stays open.
 */
public class ButtonClickListener implements View.OnClickListener {
	public final Worksheet worksheet;
	public final String command;
	public final String label;

	public ButtonClickListener(Worksheet worksheet, String command, String label) {
		this.worksheet = worksheet;
		this.command = command;
		this.label = label;
	}

	@Override
	public void onClick(View view) {
		OsmandApplication app = worksheet.app;
		app.logEvent(app.getResString(R.string.pressed_button), label);
		if (!app.isOnLine()) {
			worksheet.showAlert(app.getResString(R.string.error),
					app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost));
			return;
		}
		try {
			worksheet.showOrderInfo();
			String answer = command;
			// an input question answers with the typed text after its command
			if (app.inputDialog != null && app.inputDialog == app.messageDialog)
				answer += ";" + ((android.widget.TextView) app.inputDialog.findViewById(R.id.editInput)).getText();
			app.sendCommand("02:" + answer);
		} catch (Exception e) {
			app.logError(e);
		}
		PollingThread pollingThread = app.pollingThread;
		if (pollingThread != null) {
			synchronized (pollingThread) {
				pollingThread.message = "";
				pollingThread.interrupt();
				pollingThread.notify();
			}
		}
		app.orderActive = false;
		if (app.messageDialog != null) {
			app.messageDialog.dismiss();
		}
	}
}
