package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;

import telsanix.driverpm.R;

/** The drivers' chat: a plain screen under its title (the app holds only its count, "chat:<n>"). */
public class ChatActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.chat_s_voditelem);
	}
}
