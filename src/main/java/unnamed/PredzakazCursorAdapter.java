package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import telsanix.activity.myPredzakazActivity;
import telsanix.driver.OsmandApplication;

/** The pre-orders tab's rows: the columns in from bound to the views in to. */
public class PredzakazCursorAdapter extends SimpleCursorAdapter {

	public PredzakazCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to,
			OsmandApplication app, myPredzakazActivity activity) {
		super(context, layout, cursor, from, to, 0);
	}
}
