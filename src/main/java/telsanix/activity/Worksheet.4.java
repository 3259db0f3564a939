/*
 * Driver-side taxi screen that keeps a map with car, client and address markers, rotates it by
 * compass or GPS bearing, runs per-second order clocks, takes photos and answers order dialogs.
 * Location fixes enter through updateLocation and compass readings through onCompassChanged; both
 * read and write the map state shared in the fields. Clock work runs on java.util.Timer threads
 * and reaches views only through handler posts. takePhoto depends on hasFreeStorage running first,
 * because that call is what sets storagePath.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import unnamed.Compass;
import unnamed.CompassListener;
import unnamed.ConnectionHolder;
import unnamed.GeoPoint3;
import unnamed.LocationOverlay;
import unnamed.MapControllerImpl;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, LocationListener, CompassListener {

	/**
	 * Static handle used as the owner window when hasFreeStorage posts its low-space message.
	 */
	public static Worksheet instance;
	public Dialog dialog;
	public TextView statusText;
	public TextView hintView;
	public Timer refreshTimer;
	public Timer updateTimer;
	public TimerTask refreshTask;
	public TimerTask updateTask;
	public Timer refreshTimer2;
	public TimerTask clockTimerTask;
	public int counter;
	public LinearLayout actionPanel;
	public Button actionButton;
	public MapView mapView;
	public ConnectionHolder carMarker;
	public ConnectionHolder clientMarker;
	public ConnectionHolder addressMarker;
	public LocationOverlay locationOverlay;
	public Button[] buttons;
	public boolean followBearing;
	/**
	 * onCompassChanged acts only while this stays below 0.01.
	 */
	public float azimuthDelta;
	public TextView logView;
	public TextView addressText;
	public OsmandApplication app;
	/**
	 * Bound to the thread that creates the activity; timer tasks post view updates through it
	 * because Timer callbacks run on their own thread.
	 */
	public Handler handler = new Handler();
	public boolean started = false;
	public boolean paused = false;
	public int selectedIndex = 0;
	public String lastMessage = "";
	public String lastStatus = "";
	public AlertDialog alertDialog = null;
	/**
	 * Written by hasFreeStorage and read by takePhoto right after, to place the photo file.
	 */
	public String storagePath = "";
	public int photoRequestCode = 1888;
	/**
	 * While true, updateLocation moves the car marker but leaves the map orientation as it is.
	 */
	public volatile boolean busy2 = false;
	/**
	 * Wall-clock millis of the last map refresh; 0 means never, so the next location fix always
	 * refreshes.
	 */
	public long lastMapUpdate = 0L;
	/**
	 * These four feed the GeomagneticField in onCompassChanged; until set they are all zero.
	 */
	public float currentLatitude = 0.0F;
	public float currentLongitude = 0.0F;
	public float currentAltitude = 0.0F;
	public long currentFixTime = 0L;
	public int compassOffset = 0;
	public Float bearingValue = 0.0F;

	/**
	 * Collects the non-null markers and frames them. With one marker, zoom 15 centred on it; with
	 * none, zoom 15 without moving. With several, it takes the bounding box, zooms to that span,
	 * animates to its centre and steps one level out. Example: latitudes 55.70 and 55.80 with
	 * longitudes 37.50 and 37.70 give a 0.10 by 0.20 span and a centre of (55.75, 37.60).
	 */
	public final void fitMarkersInView() {
		try {
			if (mapView == null) return;

			mapView.getZoomLevelDouble();

			List<ConnectionHolder> list = new ArrayList<ConnectionHolder>();
			if (clientMarker != null)
				list.add(clientMarker);
			if (addressMarker != null)
				list.add(addressMarker);
			if (carMarker != null)
				list.add(carMarker);

			double maxx = -Double.MAX_VALUE;

			int markersCount = list.size();

			if (markersCount == 1) {
				mapView.getZoomLevelDouble();
				((MapControllerImpl) mapView.getController()).setZoom(15.0);
				GeoPoint3 coords = list.get(0).getPosition();
				((MapControllerImpl) mapView.getController()).setCenter(coords);
				return;
			}
			if (markersCount == 0) {
				mapView.getZoomLevelDouble();
				// no GPS coordinates and no markers on the map
				((MapControllerImpl) mapView.getController()).setZoom(15.0);
				return;
			}

			double minx = Double.MAX_VALUE;
			double miny = Double.MAX_VALUE;
			double maxy = -Double.MAX_VALUE;

			double latDif;
			double lonDif;
			double lat;
			double lon;

			for (int i = 0; i < list.size(); i++) {
				GeoPoint3 coords = list.get(i).getPosition();
				lat = coords.getLatitude();
				lon = coords.getLongitude();

				// Despite the x/y names, maxx/minx track latitude and maxy/miny track longitude.
				maxx = Math.max(lat, maxx);
				minx = Math.min(lat, minx);
				maxy = Math.max(lon, maxy);
				miny = Math.min(lon, miny);
			}

			latDif = Math.abs(maxx - minx);
			lonDif = Math.abs(maxy - miny);

			// A zero span on either axis, such as markers on one meridian or at one spot, skips
			// zoomToSpan and only zooms one level out from the current zoom.
			if (latDif != 0 && lonDif != 0) {
				((MapControllerImpl) mapView.getController()).zoomToSpan(latDif, lonDif);
				((MapControllerImpl) mapView.getController()).zoomToSpan(latDif, lonDif);
				((MapControllerImpl) mapView.getController()).animateTo(
						new GeoPoint3((maxx + minx) / 2, (maxy + miny) / 2));
				// One level wider than the fitted zoom, capped at 18: fitted 17.4 becomes 16.4,
				// and fitted 20 becomes 19 and is then clamped to 18.
				double newzoom = mapView.getZoomLevelDouble() - 1;
				if (newzoom > 18) {
					newzoom = 18;
				}
				((MapControllerImpl) mapView.getController()).setZoom(newzoom);
			} else {
				MapControllerImpl controller = (MapControllerImpl) mapView.getController();
				controller.setZoom(mapView.getZoomLevelDouble() - 1);
				((MapControllerImpl) mapView.getController()).animateTo(
						new GeoPoint3((maxx + minx) / 2, (maxy + miny) / 2));
			}
			mapView.postInvalidate();
			// Shares the throttle with updateLocation, so a fix within the next 10 s does not
			// redraw.
			lastMapUpdate = System.currentTimeMillis();
			mapView.getZoomLevelDouble();
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Chooses where photos go and reports whether more than 10 MB is free there. A read-write
	 * mount uses the external storage root; anything else uses the public DCIM folder. When space
	 * is short, it posts an error naming the missing megabytes and returns false. Only
	 * ActivityNotFoundException is caught here, so other failures reach the caller.
	 */
	public boolean hasFreeStorage() {
		boolean enoughSpace = false;
		try {
			String state = Environment.getExternalStorageState();

			boolean external;
			boolean writable;
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				external = true;
				writable = true;
			} else {
				// A read-only mount sets external but not writable, so it still takes the DCIM
				// branch below.
				external = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				writable = false;
			}

			StatFs stat;
			if (external && writable) {
				storagePath = Environment.getExternalStorageDirectory().getPath();
				stat = new StatFs(storagePath);
			} else {
				storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
				stat = new StatFs(storagePath);
			}

			// Casting to long before multiplying keeps large cards from overflowing int
			// arithmetic.
			long available = (long) stat.getBlockSize() * stat.getAvailableBlocks();

			// at least 10 MB must be free
			if (available > 10485760L) {
				enoughSpace = true;
			} else {
				// Whole megabytes short, rounded down: with 4194304 bytes free, (10485760 -
				// 4194304) / 1048576 = 6.
				long needMore = (10485760L - available) / 1024L / 1024L;
				// Final copies are needed so the posted Runnable can read the chosen branch.
				final boolean finalExternal = external;
				final boolean finalWritable = writable;
				handler.post(new Runnable() {
					@Override
					public void run() {

						if (finalExternal && finalWritable) {
							app.showMessage(app.getLocalizedString(R.string.error),
									app.getLocalizedString(R.string.on_the_flash_card_does_not_have_enough_free_space) + " " + needMore
											+ " " +
											app.getLocalizedString(R.string.by_removing_unnecessary_files), instance);
						} else {
							app.getLocalizedString(R.string.error);
							app.showMessage("Ошибка",
									app.getLocalizedString(R.string.phone_does_not_have_enough_free_space) + " " + needMore + " " +
											app.getLocalizedString(R.string.by_removing_unnecessary_files), instance);
						}
					}
				});
			}
		} catch (ActivityNotFoundException e) {
			String errorMessage = app.getLocalizedString(R.string.your_device_does_not_support_shooting);
			Toast toast = Toast.makeText(this, errorMessage,
					Toast.LENGTH_SHORT);
			toast.show();
		}
		return enoughSpace;
	}

	public void openAddressScreen() {
		Intent serviceNavigation = new Intent(this, AdressActivity.class);
		serviceNavigation.putExtra("hu", "driver");
		this.startActivity(serviceNavigation);
	}

	/**
	 * Starts the taximeter calculation on a new thread only when no order is running; otherwise it
	 * asks the driver to stop the order first.
	 */
	public void onMenuPressed() {
		OsmandApplication application = app;
		if (!application.orderStarted) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					app.startCalculation();
				}
			};
			thread.start();
			app.logUserAction("нажал кнопку меню на вкладке таксометра Старт расчёт");
		} else {
			String s = application.getLocalizedString(R.string.attention);
			String s2 = app.getLocalizedString(R.string.first_stop_the_order);
			app.showMessage(s, s2, this);
		}
	}

	/**
	 * Clears the saved driver start time and stops the per-second clock that startShiftTimer
	 * creates on refreshTimer2. A cancelled Timer cannot be reused, so the start methods always
	 * build a new one.
	 */
	public void stopDriverTimer() {
		try {
			app.saveSetting("timeStartDriver", "0");
			if (refreshTimer2 != null) refreshTimer2.cancel();
			if (clockTimerTask != null) clockTimerTask.cancel();
			clearStatusViews();
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Clears the saved shift start time and cancels refreshTimer and refreshTask, the pair that
	 * startPreorderTimer schedules.
	 */
	public void stopShiftTimer() {
		try {
			app.saveSetting("timeStartShift", "0");
			if (refreshTimer != null) refreshTimer.cancel();
			if (refreshTask != null) refreshTask.cancel();
			clearStatusViews();
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Applies the current configuration orientation to app.currentActivity to hold it steady while
	 * the camera is open.
	 */
	public void lockOrientation() {
		try {
			int currentOrientation = getResources().getConfiguration().orientation;
			app.currentActivity.setRequestedOrientation(currentOrientation);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * For an id containing "prinyat", returns the "timestart" stored in the "beru_na_gorb"
	 * preference when its "id_order" equals the text after '='; otherwise it returns the given
	 * timeStart. Example: "prinyat=42" with {"id_order":"42","timestart":5000} returns 5000.
	 */
	public long readStartTime(String id_order, long timeStart) {
		try {
			String beru_na_gorb = app.getPreference("beru_na_gorb");
			if (id_order.contains("prinyat") && !beru_na_gorb.equals("")) {
				try {
					String id = id_order.split("=")[1];
					JSONObject js = new JSONObject(beru_na_gorb);
					if (js.getString("id_order").equals(id)) {
						timeStart = js.getLong("timestart");
					}
				} catch (Exception e) {
					app.logError(e);
				}
				// Cleared even on a mismatch or parse error, so the saved start time is used at
				// most once.
				app.setPreference("beru_na_gorb", "");
			}
		} catch (Exception e) {
			app.logError(e);
		}
		return timeStart;
	}

	/**
	 * Takes the id after ':' in a message such as "01:7" and scans "label:value" options, keeping
	 * the last value that equals the id or contains "otkaz". For options {"Yes:7","No:otkaz"} both
	 * match, so the result is "otkaz". A message without exactly one ':' yields an empty id, and
	 * an option without ':' ends the scan with what was found so far.
	 */
	public String findOrderAnswer(String message, String[] options) {
		String answer = "";
		try {
			String[] mes = message.split(":");
			String id = mes.length == 2 ? mes[1] : "";
			for (int i = 0; i < options.length; i++) {
				if (((options[i].split(":")[1]).equals(id)) || (options[i].split(":")[1]).contains("otkaz")) {
					answer = options[i].split(":")[1];
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
		return answer;
	}

	public void resetOrder() {
		dismissDialog();
		app.clearOrder();
		app.resetOrderState();
		app.orderPending = false;
	}

	/**
	 * Builds a new car marker each call, anchored at bottom centre so the icon's tip sits on the
	 * point.
	 */
	public void showCarMarker(double latitude, double longitude) {
		try {
			if (mapView == null) return;
			GeoPoint3 point = new GeoPoint3(latitude, longitude);
			carMarker = new ConnectionHolder(mapView);
			carMarker.setIcon(getResources().getDrawable(R.drawable.car));
			carMarker.setPosition(point);
			carMarker.setTitle("I'am");
			carMarker.setAnchor(0.5f, 1.0f);
		} catch (Exception e) {
			app.logError(e);
		}

	}

	/**
	 * Turns the magnetic azimuth into a true bearing using the declination at the last fix. It
	 * converts that to a map rotation of 360 - bearing - compassOffset, wraps it into 0..360 and
	 * floors it to 5 degrees. Example: azimuth 100, declination 10, offset 0 gives bearing 110 and
	 * rotation 250.
	 */
	@Override
	public void onCompassChanged(float azimuth, Compass compass) {
		if (azimuthDelta < 0.01) {
			GeomagneticField gmf = new GeomagneticField(currentLatitude,
					currentLongitude, currentAltitude, currentFixTime);
			Float bearing = gmf.getDeclination() + azimuth;
			bearingValue = bearing;
			synchronized (bearing) {
				if (bearingValue > 360) {
					bearingValue -= 360;
				}
				float degrees = 360 - bearingValue - compassOffset;
				if (degrees < 0) {
					degrees += 360;
				}
				if (degrees > 360) {
					degrees -= 360;
				}
				// rounded down to a multiple of 5 degrees
				float realdeg = (int) ((int) degrees / 5.0F) * 5.0F;
				if (followBearing) {
					mapView.setMapOrientation(realdeg);
				}
			}
		}
	}

	/**
	 * Marks the app as taking a photo, locks orientation and, when storage allows, launches the
	 * camera. The output file goes into storagePath and its Uri is kept in app.photoUri for the
	 * result handler. Any exception, including no camera app, shows a short toast instead.
	 */
	public void takePhoto(int requestCode) {

		try {
			app.takingPhoto = true;
			lockOrientation();
			String fileName = buildPhotoFileName("foto");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Must run before the File is built because it sets storagePath.
			if (hasFreeStorage()) {
				File file = new File(storagePath, fileName);
				Uri outputFileUri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				app.photoUri = Uri.fromFile(file);
				startActivityForResult(intent, requestCode);
			}
		} catch (Exception e) {
			String errorMessage = app.getLocalizedString(R.string.your_device_does_not_support_shooting);
			Toast toast = Toast.makeText(this, errorMessage,
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Starts a per-second elapsed clock from startMillis on a new refreshTimer2. It also replaces
	 * refreshTimer and cancels refreshTask, which halts a running preorder countdown. The view
	 * shows the clock only while an order exists and driverStatus is 2, and turns red after 15
	 * full minutes.
	 */
	public void startShiftTimer(final long startMillis) {
		try {
			measureDisplay();
			initTimeViews();
			if (refreshTimer != null) refreshTimer.cancel();
			refreshTimer = new Timer();
			if (refreshTask != null) refreshTask.cancel();
			if (refreshTimer2 != null) refreshTimer2.cancel();
			refreshTimer2 = new Timer();
			if (clockTimerTask != null) clockTimerTask.cancel();
			clockTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						// An int holds about 24.8 days of elapsed milliseconds.
						int timeFromStart = (int) (System.currentTimeMillis() - startMillis);
						final int timeOutMinutes = timeFromStart / 60000;
						// Example: 754300 ms gives 12 minutes and 754 - 720 = 34 seconds, shown as
						// "12:34".
						final int timeOutSeconds = timeFromStart / 1000 - timeOutMinutes * 60;
						int timeoutM = Math.abs(timeOutMinutes);
						final String seconds = String.valueOf(timeOutSeconds);
						final String Minutes = String.valueOf(timeoutM);
						String timeout = null;
						String _min = Minutes;
						String _sec = seconds;
						// Single digits get a leading zero, so 7 becomes "07"; three-digit minutes
						// are left as they are.
						if ((_min.length() == 0)) {
							_min = "00";
						} else if (_min.length() == 1) {
							_min = "0" + _min;
						}
						if ((_sec.length() == 0)) {
							_sec = "00";
						} else if (_sec.length() == 1) {
							_sec = "0" + _sec;
						}
						timeout = _min + ":" + _sec;
						final String timeout2 = timeout;
						// Checked on the timer thread and checked again on the UI thread, since
						// the order can end between the two.
						if (app.currentOrder.length() > 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (app.currentOrder.length() > 0 && (app.driverStatus == 2)) {
											statusText.setText(timeout2);
											if (timeOutMinutes > 15) {
												statusText.setTextColor(Color.RED);
											} else {
												statusText.setTextColor(Color.parseColor("#b0b0ff"));
											}
											String timeusing =
													app.getLocalizedString(R.string.time_delivery);
											addressText.setText(timeusing + ":");
											actionPanel.setVisibility(View.VISIBLE);
										} else {
											statusText.setText("");
											addressText.setText("");
											actionPanel.setVisibility(View.GONE);
										}
									} catch (Exception e) {
										app.logError(e);
									}
								}
							});
						}
					} catch (Exception e) {
						app.logError(e);
					}
				}
			};
			// update clock every 1 second.
			refreshTimer2.schedule(clockTimerTask, 0, 1000);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Counts down the preorder wait of waitTimeOffset ms from startMillis, then counts overtime in
	 * red. Example: a 600000 ms wait with 125000 ms elapsed gives 10 - 1 - 2 = 7 minutes and 60 -
	 * 5 = 55 seconds, shown as "07:55". At 11 min 20 s elapsed, minutesLeft is -2, shown as 1 and
	 * 20, so "01:20" in red.
	 */
	public void startPreorderTimer(final long startMillis, final int waitTimeOffset) {
		try {
			initTimeViews();
			updateAddressLayouts();
			if (refreshTimer != null) refreshTimer.cancel();
			refreshTimer = new Timer();
			if (refreshTask != null) refreshTask.cancel();
			refreshTask = new TimerTask() {
				@Override
				public void run() {
					try {
						int timeFromStart = (int) (System.currentTimeMillis() - startMillis);
						int timeOutMinutes = timeFromStart / 60000;
						int timeOutSeconds = timeFromStart / 1000 - timeOutMinutes * 60;
						// minutes left until the preorder wait time runs out
						final int minutesLeft = (waitTimeOffset / 60000 - 1) - timeOutMinutes;
						int secondsLeft = 60 - timeOutSeconds;
						final String Minutes;
						final String Seconds;
						int timeoutM = Math.abs(minutesLeft);
						if (minutesLeft >= 0) {
							Seconds = String.valueOf(secondsLeft);
							Minutes = String.valueOf(timeoutM);
						} else {
							Seconds = String.valueOf(timeOutSeconds);
							Minutes = String.valueOf(timeoutM - 1);
						}
						String timeout = null;
						String _min = Minutes;
						String _sec = Seconds;
						if ((_min.length() == 0)) {
							_min = "00";
						} else if (_min.length() == 1) {
							_min = "0" + _min;
						}
						if ((_sec.length() == 0)) {
							_sec = "00";
						} else if (_sec.length() == 1) {
							_sec = "0" + _sec;
						}
						timeout = _min + ":" + _sec;
						final String timeout2 = timeout;
						app.getLocalizedString(R.string.pre_order);
						// Ticks reach the UI only for a started preorder inside its preorder time
						// with a current order; the UI thread rechecks the order.
						if (app.preorder && app.orderStarted && app.isPreorderTime()
								&& app.currentOrder.length() > 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if ((!app.orderStarted) || app.currentOrder.equals("")) {
											statusText.setText("");
											addressText.setText("");
											actionPanel.setVisibility(View.GONE);
										} else {
											statusText.setText(timeout2);
											if (minutesLeft < 0) {
												statusText.setTextColor(Color.RED);
											} else {
												statusText.setTextColor(Color.parseColor("#b0b0ff"));
											}
											actionPanel.setVisibility(View.VISIBLE);
											String timeusing =
													app.getLocalizedString(R.string.time_waiting);
											addressText.setText(timeusing);
										}
									} catch (Exception e) {
										app.logError(e);
									}
								}
							});
						}
					} catch (Exception e) {
						app.logError(e);
					}
				}
			};
			// First tick runs at once, then every second on the new timer.
			refreshTimer.schedule(refreshTask, 0, 1000);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Refusal answers return at once, leaving the dialog open and sending nothing. Otherwise it
	 * activates the order and sends either the chosen answer or close_dialog. It then clears and
	 * wakes the message thread and dismisses the dialog. With no answer and fewer or more than
	 * three options, nothing happens.
	 */
	public void onAnswerDialogClick(DialogInterface dialog, String message, String[] messageOptions) {

		try {
			String answer = findOrderAnswer(message, messageOptions);
			if (answer.contains("otkaz") || answer.contains("ne_beru") || answer.contains("ne beru")) {
				return;
			}
			// send the answer if one was selected or if this is only a message dialog
			if (((answer.length() > 0) || (messageOptions.length == 3))) {
				try {
					activateOrder();
					if (messageOptions.length == 3) {
						app.sendCommand("02:close_dialog");
					} else {
						app.sendCommand("02:" + answer);
					}
				} catch (Exception e) {
					// A send failure is logged, and the thread wake-up and dismiss still run.
					logView.append("encrypt" + e.getMessage());
					app.logError(e);
				}
				if (app.messageThread != null) {
					// notify requires holding the thread's monitor, or it throws
					// IllegalMonitorStateException.
					synchronized (app.messageThread) {
						app.messageThread.pendingMessage = "";
						app.messageThread.interrupt();
						app.messageThread.notify();
					}
				}
				dialog.dismiss();
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Moves the car marker and sets map orientation from a fix, creating overlays lazily once a
	 * location provider exists. A null location fails on the first read and is only logged. A fix
	 * inside the 10 s window is dropped, so the marker does not move for it.
	 */
	public void updateLocation(Location location) {
		try {
			double locationLat = location.getLatitude();
			double locationLon = location.getLongitude();

			if (mapView == null) return;

			if ((locationOverlay == null) && (app.locationProvider != null)) {
				initOverlays();
			}

			long time = System.currentTimeMillis();
			// the map is refreshed at most once every 10 seconds
			if (lastMapUpdate == 0 || time - lastMapUpdate >= 10000) {
				GeoPoint3 locPoint = new GeoPoint3(locationLat, locationLon);
				// The first fix creates the marker through showCarMarker; later fixes only move
				// it.
				if (carMarker == null) {
					showCarMarker(locationLat, locationLon);
				} else {
					carMarker.setPosition(locPoint);
				}
				if (mapView != null) {
					if (!busy2) {
						if (followBearing) {
							mapView.setMapOrientation(location.getBearing());
						} else {
							mapView.setMapOrientation(0);
						}
					}
					mapView.postInvalidate();
				}
				lastMapUpdate = time;
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}
}
