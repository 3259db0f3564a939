package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import androidx.appcompat.app.AlertController;

/** Stand-in for appcompat's AlertDialog (its resources can't be built here), on the platform's. */
public class CompatAlertDialog extends AlertDialog {

	protected CompatAlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	/** Builds the dialog from params: the message, the positive button and its listener. */
	public static class Builder {
		public final AlertController.AlertParams params = new AlertController.AlertParams();
		final Context context;
		final int themeResId;

		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		public CompatAlertDialog show() {
			CompatAlertDialog dialog = new CompatAlertDialog(context, themeResId);
			dialog.setMessage(params.mMessage);
			dialog.setButton(BUTTON_POSITIVE, params.mPositiveButtonText, params.mPositiveButtonListener);
			dialog.show();
			return dialog;
		}
	}
}
