package unnamed;

import android.content.Context;

/** Stand-in for material's MaterialAlertDialogBuilder (its resources can't be built here). */
public class MaterialDialogBuilder extends CompatAlertDialog.Builder {
	public MaterialDialogBuilder(Context context, int overrideThemeResId) {
		super(context, overrideThemeResId);
	}
}
