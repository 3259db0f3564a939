package androidx.appcompat.widget;

import android.content.Context;
import android.widget.Spinner;

/** Stand-in for appcompat's AppCompatSpinner (its resources can't be built here): the platform's Spinner. */
public class AppCompatSpinner extends Spinner {
	public AppCompatSpinner(Context context) {
		super(context);
	}
}
