package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * The car's options as a check list. Setting "options_auto" holds them as "name=1;name=0;...";
 * OK stores the choice and sends it to the server as "04:options_auto;<the same text>".
 */
public class OptionsDialog implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener {
	public OsmandApplication app;
	public String[] names;
	public boolean[] checked;

	/** owner: the activity that shows the dialog; null means the main screen. */
	public OptionsDialog(OsmandApplication app, Activity owner) {
		this.app = app;
		String options = app.getSetting("options_auto");
		String[] entries = options.equals("") ? new String[0] : options.split(";");
		names = new String[entries.length];
		checked = new boolean[entries.length];
		for (int i = 0; i < entries.length; i++) {
			String[] option = entries[i].split("=");
			names[i] = option[0];
			checked[i] = option.length > 1 && option[1].equals("1");
		}
		new AlertDialog.Builder(owner != null ? owner : app.sidemenuActivity)
				.setTitle(app.getResString(R.string.options))
				.setMultiChoiceItems(names, checked, this)
				.setPositiveButton(app.getResString(R.string.ok), this)
				.setNegativeButton(app.getResString(R.string.cancel), null)
				.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checked[which] = isChecked;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		StringBuilder options = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			options.append(names[i]).append(checked[i] ? "=1;" : "=0;");
		}
		app.setPref("options_auto", options.toString());
		app.sendCommand("04:options_auto;" + options);
	}
}
