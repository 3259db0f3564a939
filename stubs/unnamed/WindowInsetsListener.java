package unnamed;

import android.view.View;

/** Stand-in for the support library's insets listener. */
public interface WindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
