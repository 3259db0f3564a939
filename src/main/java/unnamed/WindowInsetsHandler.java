package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import telsanix.driverpm.R;

/**
 * Forwards incoming WindowInsets to a WindowInsetsListener as a WindowInsetsCompat.
 */
public class WindowInsetsHandler implements View.OnApplyWindowInsetsListener {
    public final View view;
    public final WindowInsetsListener listener;

    public WindowInsetsCompat lastInsets;

    public WindowInsetsHandler(View view, WindowInsetsListener listener) {
        this.view = view;
        this.listener = listener;

        lastInsets = null;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        final WindowInsetsCompat insets = WindowInsetsCompat.toWindowInsetsCompat(windowInsets, view);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // For compat animation update insets listener (if any) first.
            final View.OnApplyWindowInsetsListener animationCallback = (View.OnApplyWindowInsetsListener)
                    this.view.getTag(R.id.tag_window_insets_animation_callback);
            if (animationCallback != null) {
                animationCallback.onApplyWindowInsets(this.view, windowInsets);
            }

            // Unchanged insets are still applied, but no new insets pass is requested
            if (insets.equals(lastInsets)) {
                return this.listener.onApplyWindowInsets(view, insets).toWindowInsets();
            }
        }

        // Save the insets for future calls and then apply them on the view
        lastInsets = insets;
        final WindowInsetsCompat result = this.listener.onApplyWindowInsets(view, insets);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android R+ no extra insets pass is requested here
            return result.toWindowInsets();
        } else {
            // Request a new insets pass on the view
            ViewCompat.requestApplyInsets(view);
        }

        return result.toWindowInsets();
    }
}
