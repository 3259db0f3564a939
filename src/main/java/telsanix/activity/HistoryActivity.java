package telsanix.activity;

import android.os.Bundle;

/** The driver's order history: the driver portal's page history.php, in the portal's web view. */
public class HistoryActivity extends WebViewActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("action", "history");
		super.onCreate(savedInstanceState);
	}
}
