package unnamed;

import android.database.Cursor;

import telsanix.activity.myPredzakazActivity;
import telsanix.driver.OsmandApplication;

/**
 * The pre-order row menu. 200 asks the server to delete the order (the command of the tab's context
 * item 101; the server answers "predz:<id>"), 110 asks it for the order's info to see it on the map,
 * 111 asks to take the order to work.
 */
public class PredzakazItemListener implements ActionMenu.ActionMenuListener {
	myPredzakazActivity activity;
	long orderId;

	public PredzakazItemListener(myPredzakazActivity activity, int index, long orderId) {
		this.activity = activity;
		this.orderId = orderId;
	}

	public void onItemClick(int itemId) {
		OsmandApplication app = activity.application;
		try {
			if (itemId == 200) {
				Cursor order = app.getDatabase().getOrder(orderId);
				String messenger = order.getString(4);
				String date = order.getString(5);
				order.close();
				if (date.equals("Мост"))
					app.sendCommand("05:_del_mejgorod;" + orderId + ";" + messenger);
				else
					app.sendCommand("05:del:" + orderId + ":" + messenger);
			} else if (itemId == 110) {
				app.sendCommand("get_info_order:" + orderId);
			} else if (itemId == 111) {
				app.sendCommand("05:get;" + orderId);
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}
}
