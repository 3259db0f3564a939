package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The driver's pre-orders as the dispatch server sends them ("predz:" lines, README.md), for the
 * pre-orders tab.
 */
public class OrderDatabase extends SQLiteOpenHelper {

	public OrderDatabase(Context context) {
		super(context, "orders.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id: the server's order id; messanger: who placed it ("self" = the driver's own); date: when,
		// or "Мост" for an intercity order; work: "t" when it can be taken to work now
		db.execSQL("CREATE TABLE orders (_id INTEGER PRIMARY KEY, messanger TEXT, date TEXT, description TEXT, work TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor getOrders() {
		return getReadableDatabase().rawQuery("SELECT _id, messanger, date, description FROM orders ORDER BY date", null);
	}

	/**
	 * The order positioned on its row, or null: the list's columns, then those the tab reads by
	 * position (4 messanger, 5 date, 6 work).
	 */
	public Cursor getOrder(long id) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT _id, messanger, date, description, messanger, date, work"
				+ " FROM orders WHERE _id = ?", new String[] { String.valueOf(id) });
		if (cursor.moveToFirst())
			return cursor;
		cursor.close();
		return null;
	}

	/** Saves an order from its fields (id, messanger, date, work, description); the id alone removes it. */
	public void saveOrder(String[] fields) {
		if (fields.length < 5)
			getWritableDatabase().delete("orders", "_id = ?", new String[] { fields[0] });
		else
			getWritableDatabase().execSQL("INSERT OR REPLACE INTO orders (_id, messanger, date, work, description)"
					+ " VALUES (?, ?, ?, ?, ?)", fields);
	}
}
