package unnamed;

import android.content.Intent;

import telsanix.activity.WebViewActivity;
import telsanix.driver.OsmandApplication;

/** Opens the market page of the driver portal ("<host>/driverService2/driver/market.php"). */
public class MarketOpener {

	public MarketOpener(OsmandApplication app) {
		app.startActivity(new Intent(app, WebViewActivity.class).putExtra("action", "market")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
