package unnamed;

import android.location.Location;

import java.util.TimerTask;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import telsanix.activity.MapInfoOrderActivity;
import telsanix.driverpm.R;

/**
 * The car map's refresh (every 10 s while the screen is resumed): on the screen's thread, puts the
 * car at the app's last location into the screen's items and redraws its overlay.
 */
public class MapRefreshTask extends TimerTask {
	MapInfoOrderActivity activity;

	public MapRefreshTask(MapInfoOrderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.mhandler.post(new Runnable() {
			@Override
			public void run() {
				Location fix = activity.app.getLastLocation();
				activity.overlayItems.clear();
				if (fix != null)
					activity.overlayItems.add(new OverlayItem(new GeoPoint(fix.getLatitude(), fix.getLongitude()),
							activity.getResources().getDrawable(R.drawable.car)));
				activity.refreshOverlay();
			}
		});
	}
}
