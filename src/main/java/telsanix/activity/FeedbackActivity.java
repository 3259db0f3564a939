/*
 * Builds a form in code, a text field of at least four lines over a send button, whose click
 * passes the field's text to send. send posts it on a background thread and then goes back to the
 * UI thread to show the outcome: a toast and a closed screen on the reply "ok", or an error dialog
 * holding the reply's text.
 */
package telsanix.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * A message from the driver (e.g. to the director), posted to the portal script named by the extra
 * "namePHP": <host>/driverService2/driver/<namePHP>.php with id_bort and text; the reply "ok" is
 * success, any other reply is shown.
 */
public class FeedbackActivity extends Activity {
	public OsmandApplication app;
	public EditText messageText;
	public Button sendButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OsmandApplication) getApplication();
		setTitle(R.string.write_to_the_director);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		messageText = new EditText(this);
		messageText.setMinLines(4);
		layout.addView(messageText);
		sendButton = new Button(this);
		sendButton.setText(R.string.send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(messageText.getText().toString());
			}
		});
		layout.addView(sendButton);
		setContentView(layout);
	}

	public void send(final String text) {
		// The URL is built at each send, so it follows the current server setting.
		final String url = "http://" + app.serverAddress + "/driverService2/driver/" + getIntent().getStringExtra("namePHP") + ".php";
		new Thread() {
			public void run() {
				// postRequest blocks on the network, hence the thread; a failed request returns
				// "connectionerror", which is not "ok" and so is shown as the error.
				final String reply = app.postRequest(url, new Uri.Builder().appendQueryParameter("id_bort", app.bortId)
						.appendQueryParameter("text", text)).trim();
				runOnUiThread(new Runnable() {
					public void run() {
						// The reply was trimmed, so "ok" followed by a line break still counts as
						// success.
						if (reply.equals("ok")) {
							Toast.makeText(app, R.string.message_sent, Toast.LENGTH_LONG).show();
							finish();
						} else {
							app.showMessage(app.getResString(R.string.error), reply, FeedbackActivity.this);
						}
					}
				});
			}
		}.start();
	}
}
