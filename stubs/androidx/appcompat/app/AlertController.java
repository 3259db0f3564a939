package androidx.appcompat.app;

import android.content.DialogInterface;

/** Stand-in for appcompat's AlertController, for its params (AlertParams) that the app fills in. */
public class AlertController {
	public static class AlertParams {
		public CharSequence mMessage;
		public CharSequence mPositiveButtonText;
		public DialogInterface.OnClickListener mPositiveButtonListener;
	}
}
