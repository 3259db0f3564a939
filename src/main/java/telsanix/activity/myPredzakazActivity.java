/*
 * Lists stored orders from the application's OrderDatabase and lets the user act on each one.
 * loadItems binds database.getOrders() to a PredzakazCursorAdapter and switches between the list
 * and an empty-state view. A tap opens an ActionMenu dialog built by showItemDialog. It always has
 * a delete entry, plus entries that depend on columns 4 and 6 of that order's row. A long press
 * offers a context-menu delete that sends a delete command and then passes the item to
 * application.handleContextItem. The static instance, set in onCreate, is the owner of the menu
 * dialog.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import unnamed.ActionMenu;
import unnamed.OrderDatabase;
import unnamed.PredzakazItemListener;
import unnamed.PredzakazCursorAdapter;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class myPredzakazActivity extends Activity {
	public ListView predzakazList;
	public OrderDatabase database;
	public OsmandApplication application;
	public static myPredzakazActivity instance = null;
	public TextView emptyView;
	public ActionMenu menuDialog = null;
	public Cursor cursor = null;
	/**
	 * Incremented for each dialog, so every showDialog call uses a fresh id and onCreateDialog
	 * builds a new menu instead of the activity reusing the dialog it cached for an earlier id.
	 */
	public int dialogId = 100;
	/**
	 * Menu entry ids are 200 for delete, always present, 110 for see-on-map when column 4 equals
	 * "self", and 111 for take-to-work when column 6 equals "t". The PredzakazItemListener
	 * receives the list index and row id.
	 */
	public static void showItemDialog(final myPredzakazActivity activity,
			final int index, long id) {
		try {
			final Resources resources = activity.getResources();
			
			activity.dialogId++;
			activity.menuDialog = new ActionMenu(instance, activity.dialogId);
			final OsmandApplication application = activity.application;
			// Empty defaults keep the equals checks from throwing when the lookup returns null or
			// fails, leaving only the delete entry.
			String messenger="",work="";
			try {
				Cursor cursor = application.getDatabase().getOrder(id);
				if (cursor != null){
					messenger=cursor.getString(4);
					work=cursor.getString(6);
					cursor.close();
				}
			} catch (Exception e) {
				application.logError(e);
			}
			
			
			final String menu_delcurrent = application.getResString(R.string.menu_delcurrent);
			activity.menuDialog.addItem(resources, menu_delcurrent, R.drawable.ic_delete_forever_white_36dp,  200);
			if(messenger.equals("self")){
			final String see_on_map = application.getResString(R.string.menu_see_on_map);
			activity.menuDialog.addItem(resources, see_on_map, R.drawable.ic_streetview_white_36dp, 110);
			}
			if(work.equals("t")){
			final String take_to_work = application.getResString(R.string.take_to_work);
			activity.menuDialog.addItem(resources, take_to_work, R.drawable.ic_touch_app_white_36dp, 111);
			}
			activity.menuDialog.listener = new PredzakazItemListener(activity, index, id);
			// onCreateDialog matches this id and returns menuDialog.createDialog().
			activity.showDialog(activity.dialogId);
		} catch (Exception e) {
			activity.application.logError(e);
		}
	}

	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		application = (OsmandApplication) this.getApplication();
		
		setContentView(R.layout.basket_layout);
		predzakazList = findViewById(R.id.listPredz);
		registerForContextMenu(predzakazList);
		// The list starts hidden with the empty view showing until loadItems finds rows.
		predzakazList.setVisibility(View.GONE);
		myPredzakazActivity.instance = this;
		try {
			database = application.getDatabase();
			emptyView = findViewById(R.id.emptyPredz);
			emptyView.setVisibility(View.VISIBLE);
			loadItems();
		} catch (Exception e) {
			application.logError(e);
		}
	}

	public void loadItems() {
		try {
			if (database != null) {
				cursor = database.getOrders();
				// Ties the cursor's lifecycle to the activity.
				startManagingCursor(cursor);
				// Columns and TextView ids pair up by position: "messanger" goes to hystorytext1,
				// and so on.
				String[] from = new String[] { "messanger", "date", "description" };
				int[] to = new int[] { R.id.hystorytext1, R.id.hystorytext2, R.id.hystorytext3 };
				SimpleCursorAdapter listAdapter = new PredzakazCursorAdapter(this, R.layout.my_predz_item, cursor,
						from, to, application, instance);

				if (!listAdapter.isEmpty()) {
					if (emptyView != null) {
						emptyView.setVisibility(View.GONE);
						predzakazList.setVisibility(View.VISIBLE);
					}

				} else if (emptyView != null) {
					emptyView.setVisibility(View.VISIBLE);
					predzakazList.setVisibility(View.GONE);
				}

				predzakazList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,final int index, long id) {
						showItemDialog(myPredzakazActivity.this, index,id);						
					}
				});
				// Blocking descendant focus keeps row clicks reaching the list even if the item
				// layout holds focusable views.
				predzakazList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				// Saving and restoring the list state around setAdapter keeps the scroll position
				// when the list is reloaded.
				Parcelable state = predzakazList.onSaveInstanceState();
				predzakazList.setAdapter(listAdapter);
				predzakazList.onRestoreInstanceState(state);

			}
		} catch (Exception e) {
			application.logError(e);
		}
	}

	public void onBackPressed() {
		application.goBack();
	}
	
	  public Dialog onCreateDialog(final int id) {
			if (id == dialogId)
				return menuDialog.createDialog();
		        
		    return super.onCreateDialog(id);
		  }
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		application.handleOptionsItem(item);
		// Returns false whatever handleOptionsItem did.
		return false;
	}

	public boolean onContextItemSelected(MenuItem item) {
		// menuInfo.id is the row id the cursor adapter reports for the pressed item.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final long id = menuInfo.id;
        switch (item.getItemId()) {
		case 101:
			try {
				Cursor cursor = application.getDatabase().getOrder(id);
				String messenger = cursor.getString(4);
				String date = cursor.getString(5);
				cursor.close();
				// Column 5 chooses the command form. A match with that fixed literal sends the
				// semicolon-separated form. Otherwise, for id 42 and messenger "x", the command is
				// "05:del:42:x".
				if (date.equals("Мост")) {
					application.sendCommand("05:_del_mejgorod;" + id + ";" + messenger);
				} else {
					application.sendCommand("05:del:" + id + ":" + messenger);
				}
				application.handleContextItem(item);
			} catch (Exception e) {
				application.logError(e);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 101 is the case handled in onContextItemSelected.
		menu.add(0, 101, 0, R.string.menu_delcurrent);
	}
}
