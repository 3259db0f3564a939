/*
 * Builds a two-button alert dialog whose positive button opens the app's store page through an
 * ACTION_VIEW intent.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import telsanix.driverpm.R;

/** Offers to install MAPS.ME, the chosen navigator, when it is missing. */
public class InfoDialog extends AlertDialog {

	public InfoDialog(final Activity activity) {
		super(activity);
		setTitle("MAPS.ME");
		setButton(BUTTON_POSITIVE, activity.getString(R.string.download), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mapswithme.maps.pro")));
			}
		});
		// A null listener means this button only closes the dialog, as AlertDialog does after any
		// button press.
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.no), (DialogInterface.OnClickListener) null);
	}
}
