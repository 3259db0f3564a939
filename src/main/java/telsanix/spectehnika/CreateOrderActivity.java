package telsanix.spectehnika;

import android.app.Activity;

import org.json.JSONArray;

public class CreateOrderActivity extends Activity {
	public JSONArray selectedItems = new JSONArray();
}
