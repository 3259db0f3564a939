package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the PhasedSeekBar library's drawable adapter (not served here), under the app's
 * name: one state-list drawable per phase of the slider, from resource ids.
 */
public class SliderAdapter {
	private final Drawable[] drawables;

	public SliderAdapter(Resources resources, int[] drawableIds) {
		drawables = new Drawable[drawableIds.length];
		for (int i = 0; i < drawableIds.length; i++) {
			drawables[i] = resources.getDrawable(drawableIds[i], null);
		}
	}

	public int getCount() {
		return drawables.length;
	}

	public Drawable getItem(int phase) {
		return drawables[phase];
	}
}
