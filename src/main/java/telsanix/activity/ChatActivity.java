package telsanix.activity;

import android.os.Bundle;

/** The drivers' chat: the driver portal's page chat.php, in the portal's web view. */
public class ChatActivity extends WebViewActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("action", "chat");
		super.onCreate(savedInstanceState);
	}
}
