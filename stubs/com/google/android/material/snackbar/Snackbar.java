package com.google.android.material.snackbar;

import android.view.View;
import android.widget.Toast;

/** Stand-in for material's Snackbar (its resources can't be built here): the text shown as a Toast. */
public class Snackbar {
	public static final int LENGTH_LONG = 0;

	final Toast toast;

	Snackbar(Toast toast) {
		this.toast = toast;
	}

	public static Snackbar make(View view, CharSequence text, int duration) {
		return new Snackbar(Toast.makeText(view.getContext(), text, duration == LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
	}

	public void show() {
		toast.show();
	}
}
