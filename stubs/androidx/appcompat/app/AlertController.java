package androidx.appcompat.app;

import android.content.DialogInterface;

/** Stand-in for appcompat's AlertController, for its params (AlertParams) that the app fills in. */
public class AlertController {
	public static class b {
		public CharSequence h;  // the message
		public CharSequence i;  // the positive button's text
		public DialogInterface.OnClickListener j;  // the positive button's listener
	}
}
