package unnamed;

import android.content.DialogInterface;
import android.widget.Button;

import telsanix.driver.OsmandApplication;

/**
 * Takes over a server dialog built but not shown (app.messageDialog): shows it and counts down;
 * at zero it presses the given button (the refusal), unless the dialog's timeout thread has sent
 * its answer, and closes the dialog.
 * When the count ends or the dialog is answered, the app may take the next offer.
 */
public class OfferCountdown extends DialogCountdown {
	public final OsmandApplication app;
	public final Button button;

	public OfferCountdown(OsmandApplication app, Button button, int seconds, String title, int sound, String note, String classView, String text) {
		super(app, app.messageDialog, -1, seconds, title, title, sound);
		this.app = app;
		this.button = button;
		// answered (or closed) before zero: the count stops at once, so the next dialog is not held back
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface closed) {
				handler.removeCallbacks(OfferCountdown.this);
				finish(false);
			}
		});
		dialog.show();
	}

	@Override
	public void finish(boolean timedOut) {
		if (timedOut) {
			PollingThread timeout = app.pollingThread;
			// the refusal is pressed unless the dialog's timeout thread has answered already
			if (button != null && (timeout == null || timeout.message.length() > 0)) {
				button.performClick();
			}
			dialog.dismiss();
		}
		if (app.offerCountdown == this) {
			app.requestRunning = false;
			app.offerCountdown = null;
		}
	}
}
