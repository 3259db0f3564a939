/*
 * Checks that the insets handler passes a view's platform insets to its listener wrapped as
 * WindowInsetsCompat and returns the platform insets of the listener's answer.
 */
package unnamed;

import static org.junit.Assert.assertSame;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowInsetsHandlerTest {

	@Test
	public void handsTheInsetsToItsListenerAndReturnsItsAnswer() {
		View view = new View(RuntimeEnvironment.getApplication());
		WindowInsets given = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build();
		WindowInsetsCompat[] seen = new WindowInsetsCompat[1];
		WindowInsetsHandler handler = new WindowInsetsHandler(view, (v, insets) -> {
			seen[0] = insets;
			return new WindowInsetsCompat(WindowInsets.CONSUMED);
		});
		assertSame(WindowInsets.CONSUMED, handler.onApplyWindowInsets(view, given));
		// The wrapper must hold the given object itself, not a copy.
		assertSame(given, seen[0].toWindowInsets());
	}
}
