package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;

// PLACEHOLDER: replaced by the connection branch (issue 3) at merge.
public class ActionMenu {
	public interface ActionMenuListener {
		void onItemClick(int itemId);
	}

	public ActionMenuListener listener;

	public ActionMenu(Activity activity, int dialogId) {
	}

	public void addItem(Resources res, String title, int iconRes, int itemId) {
	}

	public void setListener(ActionMenuListener listener) {
		this.listener = listener;
	}

	public Dialog createDialog() {
		return null;
	}
}
