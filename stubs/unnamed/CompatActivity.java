package unnamed;

import android.app.Activity;
import android.app.FragmentManager;

/** Stand-in for appcompat's AppCompatActivity (its resources can't be built here): the platform's fragments. */
public class CompatActivity extends Activity {
	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}
}
