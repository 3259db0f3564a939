package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Counts down on an open dialog, starting by itself: the seconds left follow the title, and at
 * zero the dialog closes. The count comes in seconds, or in ms when above 1000 (the form of the
 * server's "N:command" timeouts); -1 counts nothing. A positive sound count rings once.
 * It stops as soon as the dialog is closed otherwise.
 */
public class DialogCountdown implements Runnable {
	public final Dialog dialog;
	public final String title;
	public int secondsLeft;
	public final Handler handler = new Handler(Looper.getMainLooper());

	public DialogCountdown(Context context, Dialog dialog, int id, int seconds, String title, String title2, int countPlaySound) {
		this.dialog = dialog;
		this.title = title;
		this.secondsLeft = seconds > 1000 ? seconds / 1000 : seconds;
		if (countPlaySound > 0) {
			try {
				Ringtone ring = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (ring != null) ring.play();
			} catch (Exception e) {
				// no ring
			}
		}
		handler.post(this);
	}

	@Override
	public void run() {
		if (!dialog.isShowing()) {
			finish(false);
		} else if (secondsLeft == 0) {
			finish(true);
		} else {
			if (secondsLeft > 0) {
				dialog.setTitle(title + " (" + secondsLeft + ")");
				secondsLeft--;
			}
			handler.postDelayed(this, 1000);
		}
	}

	/** The end of the count: at zero (timedOut) the dialog closes. */
	public void finish(boolean timedOut) {
		if (timedOut) {
			dialog.dismiss();
		}
	}
}
