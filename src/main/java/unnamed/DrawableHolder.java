package unnamed;

import android.graphics.drawable.Drawable;

/** Interface for objects holding a Drawable reference. */
public interface DrawableHolder {
    void setDrawable(Drawable drawable);
    Drawable getDrawable();
}
