/*
 * Lists one text item per order held in app.orders. The adapter wraps the items list itself, so
 * showOrders clears and refills that list in place and then notifies the adapter. The static
 * instance lets the application call showOrders when the server sends orders or their count.
 * createOrdersView picks the view, and a subclass can return a list instead.
 */
package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import telsanix.driver.OsmandApplication;

/**
 * The "square" tab: the orders the server sent (map_orders), one square each with its first
 * address; refreshed when the server sends orders or their count.
 */
public class SquareActivity extends Activity {
	public static SquareActivity instance;
	public OsmandApplication app;
	public AbsListView ordersView;
	public ArrayList<String> items = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OsmandApplication) getApplication();
		ordersView = createOrdersView();
		ordersView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		setContentView(ordersView);
		instance = this;
		showOrders();
	}

	/** Squares: a grid of two columns. */
	public AbsListView createOrdersView() {
		GridView grid = new GridView(this);
		grid.setNumColumns(2);
		return grid;
	}

	public void showOrders() {
		items.clear();
		for (JSONObject order : app.orders.values()) {
			String address = "";
			try {
				// Only the first entry of the order's "addresses" JSON text is used; a parse
				// failure is logged and leaves the address empty.
				address = app.mapHelper.formatAddress(new JSONArray(order.getString("addresses")).getJSONObject(0));
			} catch (Exception e) {
				app.logError(e);
			}
			String preOrder = order.optString("dt_pre_order", "");
			// A pre-order time goes on its own first line. With no address the item is "№" plus
			// id_order, e.g. id 42 gives "№42".
			items.add((preOrder.equals("") ? "" : preOrder + "\n") + (address.equals("") ? "№" + order.optString("id_order") : address));
		}
		((ArrayAdapter<?>) ordersView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		// Cleared only while it still points here, so a newer screen keeps its reference.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
