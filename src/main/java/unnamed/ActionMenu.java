package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A menu dialog of rows with an icon and a title. A tap hands the row's id to the listener; the
 * dialog is removed from its activity when it is dismissed, so each dialogId builds a new one.
 */
public class ActionMenu {
	public interface ActionMenuListener {
		void onItemClick(int itemId);
	}

	public ActionMenuListener listener;
	Activity activity;
	int dialogId;
	ArrayList<String> titles = new ArrayList<String>();
	ArrayList<Drawable> icons = new ArrayList<Drawable>();
	ArrayList<Integer> ids = new ArrayList<Integer>();

	public ActionMenu(Activity activity, int dialogId) {
		this.activity = activity;
		this.dialogId = dialogId;
	}

	public void addItem(Resources resources, String title, int iconRes, int itemId) {
		titles.add(title);
		icons.add(resources.getDrawable(iconRes));
		ids.add(itemId);
	}

	public void setListener(ActionMenuListener listener) {
		this.listener = listener;
	}

	public Dialog createDialog() {
		ArrayAdapter<String> rows = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item,
				android.R.id.text1, titles) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), null, null, null);
				return row;
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(activity).setAdapter(rows, (d, which) -> {
			if (listener != null)
				listener.onItemClick(ids.get(which));
		}).create();
		dialog.setOnDismissListener(d -> activity.removeDialog(dialogId));
		return dialog;
	}
}
