/*
 * Builds a machinery order form in code: a spinner of machine names parsed from a setting, a
 * description field and a create button. The spinner's listener receives the parsed array, and
 * createOrder joins the description and selectedItems into one command. The activity closes only
 * when that command is sent.
 */
package telsanix.spectehnika;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONArray;

import java.util.ArrayList;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;
import unnamed.OrderItemSelectionListener;

/**
 * A new order for special machinery: the machines come from the setting "order_items" (a JSON array
 * of {"name", ...}); the first row of the list is its prompt. Each choice is added to selectedItems;
 * "create" sends "05:create_order;<description>;<selectedItems as JSON>".
 */
public class CreateOrderActivity extends Activity {
	public JSONArray selectedItems = new JSONArray();
	public OsmandApplication app;
	public Spinner itemsSpinner;
	public EditText descriptionText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OsmandApplication) getApplication();
		setTitle(R.string.create_order);
		JSONArray items;
		// A missing or malformed setting leaves an empty array, so the spinner shows only its
		// prompt row.
		try {
			items = new JSONArray(app.getSetting("order_items"));
		} catch (Exception e) {
			items = new JSONArray();
		}
		ArrayList<String> names = new ArrayList<String>();
		names.add(app.getResString(R.string.choose_machinery));
		// Row i+1 names item i. An entry that is not an object still gets an empty row, so the
		// positions stay aligned with the array.
		for (int i = 0; i < items.length(); i++)
			names.add(items.optJSONObject(i) == null ? "" : items.optJSONObject(i).optString("name"));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		itemsSpinner = new Spinner(this);
		itemsSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
		itemsSpinner.setOnItemSelectedListener(new OrderItemSelectionListener(this, items));
		layout.addView(itemsSpinner);
		descriptionText = new EditText(this);
		descriptionText.setHint(R.string.description);
		layout.addView(descriptionText);
		Button create = new Button(this);
		create.setText(R.string.create_order);
		create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createOrder();
			}
		});
		layout.addView(create);
		setContentView(layout);
	}

	public void createOrder() {
		// Semicolons in the description become commas so the command keeps its three ";"-separated
		// fields; for example "big; now" becomes "big, now". An empty selection sends "[]".
		if (app.sendCommand("05:create_order;" + descriptionText.getText().toString().replace(";", ",") + ";" + selectedItems)) {
			finish();
		} else {
			app.showMessage(app.getResString(R.string.attention), app.getResString(R.string.first_you_need_to_connect), this);
		}
	}
}
