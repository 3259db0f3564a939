/*
 * Lists app.createdOrders as one row of number and description each. showOrders rebuilds the rows
 * in place, and the static instance points at the live activity until it is destroyed.
 */
package telsanix.spectehnika;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONObject;

import java.util.ArrayList;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/** The orders the driver created, as app.refreshOrders last fetched them (every 10 s). */
public class ListOrderActivity extends Activity {
	public static ListOrderActivity instance;
	public OsmandApplication app;
	public ListView ordersList;
	public ArrayList<String> items = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OsmandApplication) getApplication();
		setTitle(R.string.created_order);
		ordersList = new ListView(this);
		ordersList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		setContentView(ordersList);
		instance = this;
		showOrders();
	}

	public void showOrders() {
		// The adapter holds this same list, so it is refilled in place and then the adapter is
		// told to redraw. Entries that are not objects are skipped.
		items.clear();
		for (int i = 0; i < app.createdOrders.length(); i++) {
			JSONObject order = app.createdOrders.optJSONObject(i);
			if (order != null)
				items.add("№" + order.optString("id_order") + " " + order.optString("description"));
		}
		((ArrayAdapter<?>) ordersList.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		// Clears the field only when it still points here, so a newer list keeps its instance.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
