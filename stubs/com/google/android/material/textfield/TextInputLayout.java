package com.google.android.material.textfield;

import android.content.Context;
import android.widget.LinearLayout;

/** Stand-in for material's TextInputLayout (its resources can't be built here): a layout that holds its text field. */
public class TextInputLayout extends LinearLayout {
	public TextInputLayout(Context context) {
		super(context);
	}
}
