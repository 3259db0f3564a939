package unnamed;

import android.view.View;

/** Stand-in for the support library's view helpers. */
public final class ViewCompat {
    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
