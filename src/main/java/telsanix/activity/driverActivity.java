package telsanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * The driver's screen with the car-model field (setting "editTextModel"): a tap opens the model
 * picker (modelActivity) on the models of the setting "models" (a JSON array of {"name"}), which
 * writes the choice back into modelText. Push commands for the driver come to handleCommand.
 */
public class driverActivity extends Activity {
	public static driverActivity instance;
	public EditText modelText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final OsmandApplication app = (OsmandApplication) getApplication();
		setTitle(R.string.model);
		modelText = new EditText(this);
		modelText.setFocusable(false);
		modelText.setText(app.getSetting("editTextModel"));
		modelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(driverActivity.this, modelActivity.class).putExtra("model", app.getSetting("models")));
			}
		});
		setContentView(modelText);
		instance = this;
	}

	/** "slushat": a message for the driver (title, body), shown on this screen. */
	public void handleCommand(String command, String title, String mode, String body) {
		if (command.equals("slushat"))
			((OsmandApplication) getApplication()).showMessage(title, body, this);
	}

	@Override
	public void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
