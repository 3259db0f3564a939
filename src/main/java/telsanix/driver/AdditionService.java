package telsanix.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import telsanix.driverpm.R;

/**
 * The foreground service started by the main screen's connect: it is app.additionService while it
 * runs and keeps the link to the dispatch server open. It is the app's GPS source: each fix goes to
 * app.locationTracker, app.now and the taximeter.
 */
public class AdditionService extends Service implements LocationListener {
	public OsmandApplication app;
	// the taximeter's state, kept across restarts by saveState: 0 = paused
	public int taxometerState;
	public long resumeTime;
	public long timeStartShift;
	// 1 while the order's price is being calculated
	public int startCalcPrice;
	public boolean isGPSFix;
	public boolean gpsEnable;

	@Override
	public void onCreate() {
		super.onCreate();
		app = (OsmandApplication) getApplication();
		app.additionService = this;
		taxometerState = app.getIntSetting("taxometerState");
		resumeTime = app.getLongSetting("resumeTime");
		timeStartShift = app.getLongSetting("timeStartShift");
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("service", getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
			builder = new Notification.Builder(this, "service");
		} else {
			builder = new Notification.Builder(this);
		}
		startForeground(1, builder.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.app_name)).build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// the firm's lock keeps the driver off line, as on the main screen
		if (!app.isOnLine() && !app.isLocked(true))
			app.goOnLine();
		requestLocation();
		return START_STICKY;
	}

	/** GPS fixes every second; without the location permission (not granted yet) none. */
	public void requestLocation() {
		try {
			LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
			gpsEnable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		} catch (SecurityException e) {
			app.logError(e);
		}
	}

	@Override
	public void onLocationChanged(Location fix) {
		app.locationTracker.onLocationChanged(fix);
		app.now.latitude = app.now.pointLatitude = fix.getLatitude();
		app.now.longitude = app.now.pointLongitude = fix.getLongitude();
		isGPSFix = app.gpsFixed = true;
		app.taximeter.onFix(fix);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		gpsEnable = true;
	}

	@Override
	public void onProviderDisabled(String provider) {
		gpsEnable = false;
	}

	public void saveState() {
		app.setPref("taxometerState", String.valueOf(taxometerState));
		app.setPref("resumeTime", String.valueOf(resumeTime));
		app.setPref("timeStartShift", String.valueOf(timeStartShift));
	}

	/** Downtime starts now on the taximeter. */
	public void startDowntimeCount() {
		app.taximeter.start();
	}

	@Override
	public void onDestroy() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		app.additionService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
