/*
 * Drives the driver's order screen. It puts the client and address markers on an osmdroid map,
 * listens to location providers and a compass, and turns date, time and button actions into
 * command strings sent through the shared app object. onResume calls initOverlays and
 * refreshState, posts any queued delayed tasks and registers the location and compass listeners
 * again; onPause takes down the location overlay and compass and sets dialogShown. Most methods
 * read and write settings and order state held on app, and catch every exception so it goes to
 * app.logError instead of ending the activity.
 */
package telsanix.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import unnamed.Compass;
import unnamed.CompassListener;
import unnamed.ConnectionHolder;
import unnamed.GeoPoint3;
import unnamed.LocationOverlay;
import unnamed.MapOverlayManager;
import unnamed.ServiceStarter;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, LocationListener, CompassListener {
    public OsmandApplication app;
    public Handler handler = new Handler();
    public Dialog dialog;
    /**
     * Set back to false by stopIdleTimer when the idle period ends.
     */
    public boolean busy = false;
    public Timer refreshTimer;
    public TimerTask clockTask;
    public String lastText = "";
    public AlertDialog alertDialog = null;
    public MapView mapView;
    /**
     * Holds the client marker, or the address marker when there is no client position. While it is
     * non-null updateMarkers returns at once, so removeMarkers must clear it before markers can be
     * rebuilt.
     */
    public ConnectionHolder pushpin1;
    /**
     * Second address marker, made only when the client and address positions are more than 100
     * apart as measured by app.distance.
     */
    public ConnectionHolder pushpin2;
    public LocationOverlay locationOverlay;
    public TextView logView;
    public String[] choices;
    public String[] choiceLabels;
    public Button[] buttons;

    public int buttonHeight;

    public DatePickerDialog datePicker;
    public TimePickerDialog timePicker;
    public Calendar calendar;
    public Button actionButton;
    public TextView statusText;

    public Timer pollTimer;
    public TimerTask pollTask;
    public String pendingText = "";
    public int counter = 0;
    /**
     * True between onPause and the next onResume.
     */
    public boolean dialogShown = false;
    /**
     * Screen rotation in degrees (0, 90, 180 or 270), set in onResume from the display rotation.
     */
    public int offset = 0;
    public Compass compass = null;
    public String orientation = "";

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the screen as paused before the sensors and overlay are released.
        dialogShown = true;
        // The compass is stopped while paused and started again at the end of onResume.
        compass.stop();

        // The overlay is disabled and removed only when both it and the map exist, so the paused
        // map keeps no live location overlay.
        if (locationOverlay != null && mapView != null) {
            locationOverlay.disableLocation();
            locationOverlay.releaseResources();
            mapView.getOverlays().remove(locationOverlay);
        }
        // Drops any fixed orientation request so the system may rotate the screen freely while
        // paused.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onResume() {
        super.onResume();
        dialogShown = false;

        try {
            initOverlays();
            refreshState();

            // Each queued runnable is cleared right after posting, so it runs once per assignment.
            // The second task waits 500 ms, which is after the first task's 300 ms.
            if (mapView != null && delayedTask != null) {
                mapView.postDelayed(delayedTask, 300);
                delayedTask = null;
            }

            if (mapView != null && delayedTask1 != null) {
                mapView.postDelayed(delayedTask1, 500);
                delayedTask1 = null;
            }
        } catch (Exception e) {
            app.logError(e);
        }

        // On Android-x86 builds the rotation lookup is skipped, so offset and orientation keep
        // their earlier values.
        if (Build.BRAND.equalsIgnoreCase("Android-x86"))
            ;
        else {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            // Each while ends in break, so it runs at most once and acts as an if. The rotation is
            // read again for every check; for example, ROTATION_90 sets offset to 90 and leaves
            // the other loops unentered.
            while (display.getRotation() == Surface.ROTATION_0)
            {
                offset = 0;
                orientation = "ROTATION_0 SCREEN_ORIENTATION_PORTRAIT";
                break;
            }
            while (display.getRotation() ==    Surface.ROTATION_90)
            {
                offset = 90;
                orientation = "ROTATION_90 SCREEN_ORIENTATION_LANDSCAPE";
                break;
            }

            while (display.getRotation() ==   Surface.ROTATION_180)
            {
                offset = 180;
                orientation = "ROTATION_180 SCREEN_ORIENTATION_REVERSE_PORTRAIT";
                break;
            }
            while (display.getRotation() ==   Surface.ROTATION_270)
            {
                offset = 270;
                orientation = "ROTATION_270 SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
                break;
            }

        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Returns when neither fine nor coarse location is granted. This also skips the
            // compass start at the end of the method.
            if (ServiceStarter.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ServiceStarter.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // запрос обновлений GPS и Network
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0, 0, this);
            // GPS updates are always requested, network updates only when that provider is
            // enabled. A minimum time and distance of 0 ask for every fix.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0, 0, this);
            }
        } catch (Exception e) {
            app.logError(e);
        }

        // The compass is created on the first resume and reused afterwards.
        if (compass == null)
            compass = new Compass(this);
        compass.start(this);
    }

    /**
     * Runnables set elsewhere and posted on the next resume; see onResume.
     */
    public Runnable delayedTask;
    public Runnable delayedTask1;

    /**
     * Provider status callbacks are not used; only location fixes and compass readings matter
     * here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle b) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    /**
     * Builds the markers once. It returns with no map or when pushpin1 is already set. The address
     * from app.addressLat and app.addressLon goes into pushpin1 first. If the order state is not 4
     * and client_coord holds a pair, a client marker replaces it, and the address moves to
     * pushpin2 when the two are far apart.
     */
    public void updateMarkers() {
        try {
            if (mapView == null)
                return;
            if (pushpin1 != null)
                return;

            if (locationOverlay != null)
                locationOverlay.enableLocation();
            updateMapSource();

            // client_coord is read as "(lon,lat)": for example "(37.6,55.7)" gives lat 55.7 and
            // lon 37.6, since the first value is longitude.
            String str = app.getSetting("client_coord");

            double lat;
            double lon;

            lat = app.addressLat;
            lon = app.addressLon;
            // A latitude of 0 is taken to mean no address is known.
            if (lat != 0) {
                GeoPoint3 p = new GeoPoint3(lat, lon);
                if (mapView != null) {
                    if (mapView.getRepository() != null) {
                        pushpin1 = new ConnectionHolder(mapView);
                        pushpin1.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                        pushpin1.setPosition(p);
                        pushpin1.setTitle("Address");
                    }
                }
            }

            // The nested checks need order state other than 4 and a setting that is not empty, not
            // "null" and contains a comma before any parsing.
            if (app.orderState != 4) if (!str.equals(""))
                if (!str.equals("null"))
                    if (str.contains(",")) {
                        str = str.replace("(", "");
                        str = str.replace(")", "");
                        String[] data = str.split("\\,");
                        String plat = Arrays.toString(data);
                        lat = Double.parseDouble(data[1]);
                        lon = Double.parseDouble(data[0]);

                        // A zero coordinate means no client marker, so pushpin1 keeps the address
                        // marker set above.
                        if (lat != 0 && lon != 0) {
                            GeoPoint3 p = new GeoPoint3(lat, lon);
                            pushpin1 = new ConnectionHolder(mapView);
                            pushpin1.setIcon(getResources().getDrawable(R.mipmap.pass2));
                            pushpin1.setTitle("Client");
                            pushpin1.setPosition(p);
                        }

                        // The address becomes a separate marker only when it is more than 100 from
                        // the client; closer points show just the client marker.
                        if (app.addressLat != 0)
                            if (app.distance(app.addressLat, lat, app.addressLon, lon) > 100) {
                                GeoPoint3 p = new GeoPoint3(app.addressLat, app.addressLon);
                                if (mapView != null) {
                                    if (mapView.getRepository() != null) {
                                        pushpin2 = new ConnectionHolder(mapView);
                                        pushpin2.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                                        pushpin2.setPosition(p);
                                        pushpin2.setTitle("Address");
                                    }
                                }
                                pushpin2.setAnchor(0.5f, (float) 1);
                                mapView.getOverlays().add(pushpin2);
                            }
                    }

            // pushpin1 is added to the overlays last, then the view is fitted to the markers and
            // redrawn.
            if (pushpin1 != null) {
                // Anchor (0.5, 1) places the bottom centre of the icon on the point.
                pushpin1.setAnchor(0.5f, (float) 1);
                mapView.getOverlays().add(pushpin1);
                fitMarkersInView();
                mapView.postInvalidate();
            }
        } catch (Exception e) {
            app.logError(e);
        }

    }

    /**
     * Opens a date dialog set to today in the time zone of calendar, so calendar must be set
     * first. OK chains into a time dialog, and onTimeSet then reads the chosen date back from
     * datePicker.
     */
    public void showDatePicker() {
        Calendar now;
        now = Calendar.getInstance(calendar.getTimeZone());

        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        String cancel = app.getResources().getString(R.string.cancel);
        String clear = app.getResources().getString(R.string.clear);
        String ok = app.getResources().getString(R.string.ok);

        datePicker = (new DatePickerDialog(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this, year, month,
                day));

        // Cancel closes the dialog without sending anything.
        datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE)
                            datePicker.cancel();
                    }
                });
        datePicker.setButton(DialogInterface.BUTTON_NEUTRAL, clear,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            app.getResources().getString(R.string.now);
                            datePicker.cancel();
                        }
                    }
                });
        // OK opens a time dialog at the current hour and minute unless one is already showing.
        // app.currentActivity serves as both context and listener, so the time lands in that
        // activity's onTimeSet.
        datePicker.setButton(DialogInterface.BUTTON_POSITIVE, ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                Calendar now;
                                now = Calendar
                                        .getInstance(calendar.getTimeZone());
                                int hour = now.get(Calendar.HOUR_OF_DAY);
                                int minute = now.get(Calendar.MINUTE);
                                if (timePicker != null && timePicker.isShowing())
                                    ;
                                else {
                                    timePicker = new TimePickerDialog(
                                            app.currentActivity,
                                            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,
                                            app.currentActivity, hour, minute,
                                            DateFormat.is24HourFormat(app.currentActivity));
                                    timePicker.show();
                                }
                            } catch (Exception e) {
                                app.logError(e);
                            }

                        }
                    }
                });

        datePicker.show();
    }

    /**
     * Joins the date picker's date with the chosen time as "year-MM-dd HH:mm". DatePicker months
     * start at 0, so month index 0 becomes 01, and 9:05 becomes 09:05.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        try {
            int month = datePicker.getDatePicker().getMonth() + 1;
            int day = datePicker.getDatePicker().getDayOfMonth();
            String str = String.format("%d-%02d-%02d %02d:%02d",
                    datePicker.getDatePicker().getYear(), month, day,
                    hourOfDay, minute);
            // The command moves the current order, whose id is stored under id_order_tek, to a
            // pre-order at that time.
            String command = "05:order_to_preorder=" + app.getSetting("id_order_tek") + ";dt_pre_order="
                    + str;
            app.sendCommand(command);
        } catch (Exception e) {
            app.logError(e);
        }

    }

    /**
     * The map, arrow layout and orientation button are visible only when map_view_visible is empty
     * or "visible" and app.mapSource is non-empty. Otherwise they become INVISIBLE, which keeps
     * their layout space.
     */
    public void updateMapVisibility() {
        if (mapView != null) {
            String visibility = app.getSetting("map_view_visible");
            RelativeLayout r1 = (RelativeLayout) findViewById(R.id.arrowLayout1);
            ImageButton b1 = (ImageButton) findViewById(R.id.ic_menu_orient);
            if (visibility.equals("") || visibility.equals("visible")) {
                if (!app.mapSource.equals("")) {
                    mapView.setVisibility(View.VISIBLE);
                    r1.setVisibility(View.VISIBLE);
                    b1.setVisibility(View.VISIBLE);
                } else {
                    mapView.setVisibility(View.INVISIBLE);
                    r1.setVisibility(View.INVISIBLE);
                    b1.setVisibility(View.INVISIBLE);
                }
            } else {
                mapView.setVisibility(View.INVISIBLE);
                r1.setVisibility(View.INVISIBLE);
                b1.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Logs and sends the pickup distance, then resets the taximeter settings: the point flag
     * becomes "false", the start time is stored as epoch milliseconds and the last idle point is
     * set to "0","0".
     */
    public void resetTaxometer() {
        try {
            app.logCommand("05:dist_pod" + "=" + app.pickupDistance);
            String actionString = "05:dist_pod" + "=" + app.pickupDistance;
            app.sendCommand(actionString);
            app.putSetting("taxometr_tochka", "false");
            String m_time_client_driver_start = String.valueOf(System.currentTimeMillis());
            app.putSetting("time_client_v_mashine", m_time_client_driver_start);
            app.putSetting("last_point_prostoi_lat", "0");
            app.putSetting("last_point_prostoi_lot", "0");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Button handler that only hands off to onMenuPressed.
     */
    public void startCalculationOnClick(View view) {
        onMenuPressed();
    }

    /**
     * Passes the prostoi_t_free setting to the taximeter and sets idle state, then clears busy.
     * The prostoi_stop command with the last position is always logged but sent only when online.
     */
    public void stopIdleTimer() {
        try {
            int freeTime = app.getIntSetting("prostoi_t_free");
            app.taximeter.setIdleState(true, freeTime);
            busy = false;
            String str5 = "01:prostoi_stop;"
                    + app.lastPosition.toCommandString();
            app.logCommand(str5);
            if (app.isOnLine()) {
                app.sendCommand(str5);
            }

        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Removes each non-null button from the TableRow and nulls its slot. The array keeps its
     * length, and a null array is skipped.
     */
    public void clearButtons() {
        try {
            TableRow tableLayout = (TableRow) findViewById(R.id.TableLayout_view);
            if (buttons != null) {
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i] != null) {
                        tableLayout.removeView(buttons[i]);
                        buttons[i] = null;
                    }
                }
            }

        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Clears the colour filter on the map overlay style and on the orientation button, sets the
     * style colour to opaque green (argb 255, 0, 255, 0), then redraws.
     */
    public void resetOverlayColors() {
        try {
            if (mapView == null)
                return;
            ((MapOverlayManager)mapView.getOverlayManager()).getOverlayStyle().setColorFilter((ColorFilter) null);
            ((MapOverlayManager)mapView.getOverlayManager()).getOverlayStyle().setColorResource(android.R.color.darker_gray);
            ((MapOverlayManager)mapView.getOverlayManager()).getOverlayStyle().setColor(Color.argb(255, 0, 255, 0));
            ImageButton b1 = findViewById(R.id.ic_menu_orient);
            b1.setColorFilter(null);
            mapView.postInvalidate();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Removes both markers and nulls them, which lets the next updateMarkers build them again.
     */
    public void removeMarkers() {
        try {
            if (mapView == null)
                return;
            if (pushpin1 != null) {
                mapView.getOverlays().remove(pushpin1);
                pushpin1 = null;
            }
            if (pushpin2 != null) {
                mapView.getOverlays().remove(pushpin2);
                pushpin2 = null;
            }
            mapView.postInvalidate();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Replays any pending message through handleMessage and shows the downtime dialog when the
     * taximeter has a nonzero idle time. The photo set is shown only when its preference is
     * non-empty and the app is online; otherwise the photo layout is hidden.
     */
    public void restoreState() {
        try {
            String photoSet = "";
            if (app.pendingMessage.length() > 0)
                try {
                    handleMessage(app.pendingMessage, app.pendingMessageType, app.pendingMessageData, "",
                            "");
                } catch (Exception e) {
                    app.logError(e);
                }
            if (app.taximeter != null)
                if (app.taximeter.idleTime != 0) {
                    showDowntimeDialog();
                }
            photoSet = app.readPreference("photoset");
            if (!photoSet.equals("") && app.isOnLine()) {
                // The stored photo set is parsed as JSON; bad JSON throws, so it is logged and the
                // photo layout is left as it was.
                JSONObject json = new JSONObject(photoSet);
                app.showPhotoSet(json);
            } else {
                RelativeLayout r = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                r.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Cancels any earlier task so only one runs, then schedules a new IdleTimeTask with the free
     * idle time to run at once and every 1000 ms. pollTimer must already exist.
     */
    public void startPollTimer() {
        try {
            if (pollTask != null)
                pollTask.cancel();
            int freeTime = app.getIntSetting("prostoi_t_free");
            pollTask = new IdleTimeTask(this, freeTime);
            pollTimer.schedule(pollTask, 0, 1000);
        } catch (Exception e) {
            app.logError(e);
        }
    }
} // endclass
