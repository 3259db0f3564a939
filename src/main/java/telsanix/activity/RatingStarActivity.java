package telsanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;
import unnamed.ButtonClickListener;
import unnamed.PollingThread;

/**
 * The rating screen of a server dialog of type "stars" (Worksheet.showRatingDialog): the dialog's
 * text, a row of star buttons ("textbutton") and its other buttons ("buttons_command"), each
 * "label:command". A press answers like the work screen's dialog buttons ("02:<command>") and closes
 * the screen. "time" is the dialog's timeout "<ms>:<command>": its answer goes when nothing is
 * pressed in time, and the screen closes. A positive "countPlaySound" rings.
 */
public class RatingStarActivity extends Activity implements View.OnClickListener {
	public OsmandApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OsmandApplication) getApplication();
		Intent intent = getIntent();
		setTitle(app.getResString(R.string.message));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(app.prepareText(String.valueOf(intent.getStringExtra("text"))));
		layout.addView(text);
		LinearLayout stars = new LinearLayout(this);
		layout.addView(stars);
		addButtons(stars, intent.getStringArrayExtra("textbutton"));
		addButtons(layout, intent.getStringArrayExtra("buttons_command"));
		setContentView(layout);
		String time = intent.getStringExtra("time");
		if (time != null && time.matches("\\d+:.+")) {
			app.pollingThread = new PollingThread(time, app);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, Long.parseLong(time.split(":")[0]));
		}
		if (intent.getIntExtra("countPlaySound", 0) > 0)
			app.notifyEvent("rating");
	}

	/** One button a "label:command"; the JSON's entries without a command are left out. */
	public void addButtons(LinearLayout parent, String[] buttons) {
		if (buttons == null)
			return;
		for (String button : buttons) {
			if (button == null)
				continue;
			Button view = new Button(this);
			view.setText(button.split(":")[0]);
			view.setTag(button.split(":", 2));
			view.setOnClickListener(this);
			parent.addView(view);
		}
	}

	@Override
	public void onClick(View view) {
		String[] button = (String[]) view.getTag();
		boolean onLine = app.isOnLine();
		new ButtonClickListener(Worksheet.instance, button[1], button[0]).onClick(view);
		if (onLine)
			finish();
	}
}
