package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * The order's new address (the order menu's "edit address"), typed by the driver: OK sends
 * "05:new_adress;<hu>;<address>", "hu" being who changes it ("driver"), and closes the screen.
 */
public class AdressActivity extends Activity {
	public OsmandApplication app;
	public EditText adressInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OsmandApplication) getApplication();
		setContentView(R.layout.adress);
		adressInput = findViewById(R.id.adressInput);
	}

	public void okOnClick(View view) {
		String address = adressInput.getText().toString().trim();
		if (address.equals(""))
			return;
		if (app.sendOrTell("05:new_adress;" + getIntent().getStringExtra("hu") + ";" + address, this))
			finish();
	}
}
