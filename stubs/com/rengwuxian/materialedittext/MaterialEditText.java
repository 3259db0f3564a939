package com.rengwuxian.materialedittext;

import android.content.Context;
import android.widget.EditText;

/** Stand-in for the MaterialEditText library's field (its resources can't be built here): the platform's EditText. */
public class MaterialEditText extends EditText {
	public MaterialEditText(Context context) {
		super(context);
	}
}
