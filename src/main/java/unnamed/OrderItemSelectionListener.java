/*
 * Adds the JSON item matching the chosen spinner row to the activity's selectedItems array,
 * offsetting by one row.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.spectehnika.CreateOrderActivity;

public class OrderItemSelectionListener implements  AdapterView.OnItemSelectedListener{
    public final CreateOrderActivity activity;
    public final JSONArray items;

    public OrderItemSelectionListener(CreateOrderActivity activity, JSONArray items) {
        this.activity = activity;
        this.items = items;
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Row 0 maps to no item: position 3 reads items[2], while position 0 asks for index
            // -1, which throws and is only printed. Choosing the same row again appends it again.
            JSONObject object = items.getJSONObject(position - 1);
            activity.selectedItems.put(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
