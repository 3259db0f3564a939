package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * The chat with the client (the work screen's chat button, setting "chat_s_klientom"): the messages
 * so far (app.clientChat; the client's come as "chat_s_klientom:<text>") and a line to send, sent
 * as "05:chat_s_klientom;<text>".
 */
public class ChatClientActivity extends Activity {
	public static ChatClientActivity instance;
	public OsmandApplication app;
	public TextView chatText;
	public EditText chatInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OsmandApplication) getApplication();
		setContentView(R.layout.chat_client);
		chatText = findViewById(R.id.chatText);
		chatInput = findViewById(R.id.chatInput);
		instance = this;
		showChat();
	}

	@Override
	public void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	public void showChat() {
		chatText.setText(app.clientChat);
	}

	public void sendOnClick(View view) {
		String text = chatInput.getText().toString().trim();
		if (text.equals(""))
			return;
		if (app.sendOrTell("05:chat_s_klientom;" + text, this)) {
			chatInput.setText("");
			app.addClientChat(app.getResString(R.string.chat_me), text);
		}
	}
}
