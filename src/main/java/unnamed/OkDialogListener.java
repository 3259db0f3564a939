package unnamed;

import android.content.DialogInterface;

import telsanix.activity.Worksheet;

/** The OK button of the work screen's notices: it only closes the dialog. */
public class OkDialogListener implements DialogInterface.OnClickListener {
	public OkDialogListener(Worksheet worksheet) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
