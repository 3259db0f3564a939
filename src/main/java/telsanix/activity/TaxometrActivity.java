package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import java.util.Locale;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * The taximeter's figures (the work screen's price button): the trip's distance and time, the wait
 * now counted, the prices and the total, refreshed every second. Opened with "back" true, Back
 * returns to the screen that opened it; else it is the main screen's back.
 */
public class TaxometrActivity extends Activity {
	public OsmandApplication app;
	public TextView figures;
	public Handler handler = new Handler();
	public Runnable refresh = new Runnable() {
		@Override
		public void run() {
			showFigures();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OsmandApplication) getApplication();
		setContentView(R.layout.taxometr);
		figures = findViewById(R.id.taxometrFigures);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh.run();
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(refresh);
	}

	public void showFigures() {
		long total = app.roundPrice(app.calcPrice(false, true));
		figures.setText(getString(R.string.taximeter_figures, app.totalDistance / 1000, clock(app.totalTime),
				clock(app.taximeter.idleTime), app.distancePrice, app.timePrice, app.waitingPrice, total));
	}

	/** Milliseconds as "mm:ss". */
	public static String clock(double ms) {
		long seconds = (long) (ms / 1000);
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	public void onBackPressed() {
		if (getIntent().getBooleanExtra("back", false))
			super.onBackPressed();
		else
			app.goBack();
	}
}
