package unnamed;

import android.view.MotionEvent;

/**
 * Stand-in for the PhasedSeekBar library's interaction listener (not served here), under the
 * app's name: called on every touch event of the slider with the finger's x and y, the phase
 * under the finger and the event.
 */
public interface SliderInteractionListener {
	void onInteracted(int x, int y, int position, MotionEvent event);
}
