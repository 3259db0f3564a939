package phasedseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.SliderAdapter;
import unnamed.SliderInteractionListener;

/**
 * Stand-in for the PhasedSeekBar library view (not served here), written from its callers:
 * a horizontal slider with one phase per adapter drawable. The thumb (the current phase's
 * state-list drawable) follows the finger; every touch event is reported to the interaction
 * listener with the x, y, the phase under the finger and the event; on release the thumb
 * rests on that phase.
 */
public class PhasedSeekBar extends View {
	private SliderAdapter adapter;
	private SliderInteractionListener listener;
	private int position;        // current phase
	private int thumbX = -1;     // finger x while touching, -1 when released
	private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PhasedSeekBar(Context context) {
		this(context, null);
	}

	public PhasedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		track.setColor(0x80808080);
	}

	public void setAdapter(SliderAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setInteractionListener(SliderInteractionListener listener) {
		this.listener = listener;
	}

	public void setPosition(int position) {
		this.position = position;
		thumbX = -1;
		invalidate();
	}

	private int count() {
		return adapter == null ? 0 : adapter.getCount();
	}

	private int trackWidth() {
		return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
	}

	// Centre of the phase's cell: the width is cut into one equal cell per phase.
	private int anchorX(int phase) {
		return getPaddingLeft() + trackWidth() * (2 * phase + 1) / (2 * Math.max(1, count()));
	}

	private int phaseAt(float x) {
		int phase = (int) ((x - getPaddingLeft()) * count() / trackWidth());
		return Math.max(0, Math.min(count() - 1, phase));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int cy = getHeight() / 2;
		canvas.drawRect(getPaddingLeft(), cy - 2, getWidth() - getPaddingRight(), cy + 2, track);
		if (count() == 0) return;
		Drawable thumb = adapter.getItem(Math.max(0, Math.min(count() - 1, position)));
		thumb.setState(thumbX >= 0 ? new int[] {android.R.attr.state_pressed}
				: new int[] {android.R.attr.state_selected});
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		int w = thumb.getIntrinsicWidth() > 0 ? Math.min(thumb.getIntrinsicWidth(), trackWidth() / count()) : h;
		int th = thumb.getIntrinsicHeight() > 0 ? Math.min(thumb.getIntrinsicHeight(), h) : h;
		int cx = thumbX >= 0 ? thumbX : anchorX(position);
		thumb.setBounds(cx - w / 2, cy - th / 2, cx + w / 2, cy + th / 2);
		thumb.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (count() == 0) return false;
		int x = (int) Math.max(getPaddingLeft(), Math.min(getWidth() - getPaddingRight(), event.getX()));
		position = phaseAt(x);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		thumbX = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) ? -1 : x;
		invalidate();
		if (listener != null) {
			listener.onInteracted(x, (int) event.getY(), position, event);
		}
		return true;
	}
}
