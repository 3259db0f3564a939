package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import telsanix.activity.Worksheet;

/**
 * The phone button of a server dialog: calls the number shown on it, or opens the dialer with it
 * when the app may not call.
 */
public class PhoneClickListener implements View.OnClickListener {
	public final Worksheet worksheet;
	public final String phone;

	public PhoneClickListener(Worksheet worksheet, String phone) {
		this.worksheet = worksheet;
		this.phone = phone;
	}

	@Override
	public void onClick(View view) {
		try {
			boolean call = worksheet.app.hasPermission(worksheet, android.Manifest.permission.CALL_PHONE);
			Intent intent = new Intent(call ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
			worksheet.startActivity(intent);
		} catch (Exception e) {
			worksheet.app.logError(e);
		}
	}
}
