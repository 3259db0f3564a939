package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;

import telsanix.driverpm.R;

/** The driver's order history: a plain screen under its title (the app keeps no history). */
public class HistoryActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.history);
	}
}
