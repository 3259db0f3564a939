/*
 * Runs the driver's order screen: it sends SMS messages and reports their sent and delivered
 * results to the server, and keeps the map overlays and order layouts visible or hidden to match
 * the application's order state. Most state lives in the shared OsmandApplication held in app,
 * which this activity reads and writes. View changes that may start off the UI thread go through
 * handler.post. The downtime flow has a set order: startDowntime either starts counting or
 * re-shows the dialog built by showDowntimeDialog, and that dialog's buttons set busy, stop the
 * timers or file an extra address with the server.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import unnamed.CompassListener;
import unnamed.MapOverlayManager;
import unnamed.MapStyleColors;
import unnamed.StringUtils;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * Receives date, time, location and compass callbacks through the interfaces it implements; every
 * shown method catches its own exceptions and logs them through app instead of letting them reach
 * the framework.
 */
public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, CompassListener {

    /**
     * Passed as the owner to app.showMessage; if it is still null, those messages get a null
     * owner.
     */
    public static Worksheet instance = null;
    public String lastTag = "";
    public String address = "";
    public String lastAction = "";
    public String lastText = "";
    public String pendingText = "";
    public RelativeLayout extraAddressLayout;
    public LinearLayout actionPanel;
    public float currentLatitude = 0.0f;
    public MapView mapView;
    public Button confirmButton;
    public TextView statusText;
    public TextView addressText;
    /**
     * Created when the activity is constructed, so posted Runnables run on that thread's looper;
     * view updates are routed through it.
     */
    public Handler handler = new Handler();
    public OsmandApplication app;
    /**
     * Set to true by the dialog's dismiss button; while true, startDowntime re-shows the stored
     * dialog instead of starting a new downtime count.
     */
    public boolean busy = false;
    /**
     * Decides whether the address-setting layout and the total text are shown in the order-state-4
     * branch of updateAddressLayouts.
     */
    public boolean active = false;
    public int counter = 0;
    public int screenWidth = 0;
    /**
     * Holds the latest downtime dialog; showDowntimeDialog dismisses the old one before replacing
     * it, so only one is kept.
     */
    public Dialog dialog;
    public String[] choices, choiceLabels;
    public int photoSecondsLeft;
    /**
     * When false, refreshMapOverlays tints the orientation button with the primary style color.
     */
    public boolean followBearing;

    /**
     * Sends an SMS and reports its sent and delivery status to the server.
     */
    public void sendSms(String phone, String text, String tag) {
        try {
            // The tag rides in both broadcast intents under "extra_key", so each receiver can
            // report which message the status belongs to.
            Intent sentIntent = new Intent("SMS_SENT");
            sentIntent.putExtra("extra_key", tag);
            Intent deliveredIntent = new Intent("SMS_DELIVERED");
            deliveredIntent.putExtra("extra_key", tag);
            // Request code 0 with FLAG_UPDATE_CURRENT means later sends reuse the same
            // PendingIntent and overwrite its extras, so a status reports the tag of the latest
            // send.
            PendingIntent sentPending = PendingIntent.getBroadcast(this, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deliveredPending = PendingIntent.getBroadcast(this, 0, deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Each call registers a fresh receiver for SMS_SENT; it unregisters itself only on
            // RESULT_OK, so after an error code it stays registered and also receives later
            // SMS_SENT broadcasts.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    try {
                        Toast toast;
                        // Each known result code is logged to the server and shown as a short
                        // toast; an unrecognised code returns early with no log and no toast.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK: {
                                String smsTag = intent.getStringExtra("extra_key");
                                String sent = app.getResString(R.string.sent);
                                logSms(sent, smsTag);
                                unregisterReceiver(this);
                                toast = Toast.makeText(getBaseContext(), "SMS " + sent + " " + smsTag, Toast.LENGTH_SHORT);
                                break;
                            }
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                logSms("Generic failure", intent.getStringExtra("extra_key"));
                                toast = Toast.makeText(getBaseContext(), "Generic failure", Toast.LENGTH_SHORT);
                                break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                logSms("Radio off", intent.getStringExtra("extra_key"));
                                toast = Toast.makeText(getBaseContext(), "Radio off", Toast.LENGTH_SHORT);
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                                logSms("Null PDU", intent.getStringExtra("extra_key"));
                                toast = Toast.makeText(getBaseContext(), "Null PDU", Toast.LENGTH_SHORT);
                                break;
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                logSms("No service", intent.getStringExtra("extra_key"));
                                toast = Toast.makeText(getBaseContext(), "No service", Toast.LENGTH_SHORT);
                                break;
                            default:
                                return;
                        }
                        toast.show();
                    } catch (Exception e) {
                        StringWriter writer = new StringWriter();
                        // The stack trace is written into a local buffer that is then dropped, so
                        // a failure here is neither logged nor shown.
                        e.printStackTrace(new PrintWriter(writer));
                    }
                }
            }, new IntentFilter("SMS_SENT"));
            // Receives delivery reports; RESULT_OK is logged as "DELIVRD" and unregisters this
            // receiver, while RESULT_CANCELED is logged as "UNDELIV" and leaves it registered.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    try {
                        Toast toast;
                        switch (getResultCode()) {
                            case Activity.RESULT_OK: {
                                String smsTag = intent.getStringExtra("extra_key");
                                logSms("DELIVRD", smsTag);
                                unregisterReceiver(this);
                                toast = Toast.makeText(getBaseContext(), "SMS DELIVRD " + smsTag, Toast.LENGTH_SHORT);
                                break;
                            }
                            case Activity.RESULT_CANCELED: {
                                String smsTag = intent.getStringExtra("extra_key");
                                logSms("UNDELIV", smsTag);
                                toast = Toast.makeText(getBaseContext(), "SMS UNDELIV " + smsTag, Toast.LENGTH_SHORT);
                                break;
                            }
                            default:
                                return;
                        }
                        toast.show();
                    } catch (Exception e) {
                        StringWriter writer = new StringWriter();
                        e.printStackTrace(new PrintWriter(writer));
                    }
                }
            }, new IntentFilter("SMS_DELIVERED"));
            try {
                SmsManager smsManager = SmsManager.getDefault();
                if (sentPending == null) {
                    smsManager.sendTextMessage(phone, null, text, sentPending, deliveredPending);
                }
                if (deliveredPending == null) {
                    smsManager.sendTextMessage(phone, null, text, sentPending, deliveredPending);
                }
                if (smsManager == null) {
                    smsManager.sendTextMessage(phone, null, text, sentPending, deliveredPending);
                }
                // divideMessage splits long text into parts, but the sent and delivery lists each
                // hold one PendingIntent, so status broadcasts are tied to those two intents and
                // not to each part.
                ArrayList<String> parts = smsManager.divideMessage(text);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                sentIntents.add(sentPending);
                ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();
                deliveryIntents.add(deliveredPending);
                // An empty string is passed as the service-centre address, not null.
                smsManager.sendMultipartTextMessage(phone, "", parts, sentIntents, deliveryIntents);
            } catch (Exception e) {
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                // Send failures are reported to the server with a "sendTextMsg " prefix before the
                // stack trace, which separates them from setup failures caught in the outer block.
                logSms("sendTextMsg " + writer.toString(), tag);
            }
        } catch (Exception e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            logSms(writer.toString(), tag);
        }
    }

    /**
     * Builds the server line as "02:sms=" + values + ";" + tag; for example values "DELIVRD" and
     * tag "t1" give "02:sms=DELIVRD;t1". A failure while sending is logged, not thrown.
     */
    public void logSms(String values, String tag) {
        try {
            app.sendCommand("02:sms=" + values + ";" + tag);
        } catch (Exception e) {
            app.logException(e);
        }
    }

    /**
     * Opens ChatClientActivity; the public void method(View) signature is the form an XML onClick
     * handler needs.
     */
    public void chatSKlientomOnClick(View view) {
        startActivity(new Intent(this, ChatClientActivity.class));
    }

    /**
     * Recolours the tile overlay and the orientation button, then asks the map to redraw; it does
     * nothing while mapView is null.
     */
    public void refreshMapOverlays() {
        try {
            if (mapView == null) {
                return;
            }
            MapOverlayManager ownerChatWithMap;
            // Each step recasts the overlay manager in its own try, and a failure in either of the
            // first two returns at once, so the line colour, button tint and redraw are skipped.
            try {
                // If the overlay manager is not a MapOverlayManager, the ClassCastException is
                // logged and the method returns.
                ownerChatWithMap = (MapOverlayManager) mapView.getOverlayManager();
                ownerChatWithMap.getTilesOverlay().setLoadingBackgroundColor(MapStyleColors.primaryColor);
            } catch (Exception e) {
                app.logException(e);
                return;
            }
            try {
                ownerChatWithMap = (MapOverlayManager) mapView.getOverlayManager();
                ownerChatWithMap.getTilesOverlay().setLoadingBackgroundColor(android.R.color.black);
            } catch (Exception e) {
                app.logException(e);
                return;
            }
            try {
                ownerChatWithMap = (MapOverlayManager) mapView.getOverlayManager();
                ownerChatWithMap.getTilesOverlay().setLoadingLineColor(Color.argb(255, 0, 255, 0));
                if (!followBearing) {
                    ImageButton menuOrient = ((ImageButton) findViewById(R.id.ic_menu_orient));
                    menuOrient.setColorFilter(MapStyleColors.primaryColor);
                }
                // postInvalidate queues a redraw, so it can be called from any thread.
                mapView.postInvalidate();
            } catch (Exception e) {
                app.logException(e);
            }
        } catch (Exception e) {
            app.logException(e);
        }
    }

    /**
     * Escapes backslashes, control characters and quotes.
     */
    public String escapeText(String text) {
        // Backslashes are doubled first; if they came later, the backslashes added by the other
        // replacements would be doubled again. Each newline, carriage return, tab and NUL
        // character becomes a backslash plus n, r, t or 0, and both quote kinds get a backslash,
        // so a, backslash, b followed by a newline comes out as a, two backslashes, b, backslash,
        // n.
        return text.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\n", "\\\\n").replaceAll("\\r", "\\\\r").replaceAll("\\t", "\\\\t").replaceAll("\\00", "\\\\0").replaceAll("'", "\\\\'").replaceAll("\\\"", "\\\\\"");
    }

    /**
     * @return whether the current position is farther than the allowed minimum from the previous extra address.
     */
    public boolean isDopAddressFarEnough() {
        try {
            double distance_to_last_point;
            // Each stored setting is read in its own try, so a missing or unreadable one is logged
            // and treated as 0 without stopping the others.
            try {
                distance_to_last_point = app.getDoubleParam("dist_no_dop_adres");
            } catch (Exception e) {
                app.logException(e);
                distance_to_last_point = 0.0d;
            }
            double latitude;
            try {
                latitude = app.getDoubleParam("dop_adres_lat");
            } catch (Exception e) {
                app.logException(e);
                latitude = 0.0d;
            }
            double longitude;
            try {
                longitude = app.getDoubleParam("dop_adres_lon");
            } catch (Exception e) {
                app.logException(e);
                longitude = 0.0d;
            }
            // getDistance takes both latitudes and then both longitudes, comparing the stored
            // extra-address point with the current position in app.now.
            double earth_distance = app.getDistance(latitude, app.now.latitude, longitude, app.now.longitude);
            // A stored latitude of 0 is treated as no previous extra address and returns false;
            // otherwise, with a threshold of 100 and a distance of 150 the result is true, and at
            // 80 it is false.
            return latitude != 0.0d && earth_distance > distance_to_last_point;
        } catch (Exception e) {
            app.logException(e);
        }
        return false;
    }

    /**
     * Joins the tag, a 15-character local timestamp in yyyyMMdd_HHmmss form and ".jpg", with no
     * separator after the tag; two calls in the same second with one tag give the same name.
     */
    public final String buildPhotoFileName(String tag) {
        return StringUtils.concat(tag, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), ".jpg");
    }

    /**
     * Decides whether the extra-address button may act, either through the last-point shortcut or
     * by keeping a set distance from every recorded extra-address point.
     */
    public boolean isDopAddressAllowed() {
        // Shortcut: when the setting is 1, the last point is not yet passed and the status
        // contains "taxometr tochka", it is allowed without any distance check.
        if (app.getIntParam("allow_press_dop_address_on_last_point") == 1 && !app.lastPointPassed && app.orderStatus.contains("taxometr tochka")) {
            return true;
        }
        try {
            double distance;
            try {
                distance = app.getDoubleParam("dist_no_dop_adres");
            } catch (Exception e) {
                app.logException(e);
                distance = 0.0d;
            }
            boolean result = true;
            // Each point stores longitude as "x" and latitude as "y"; an empty array leaves result
            // true.
            for (int i = 0; i < app.dopAddressPoints.length(); i++) {
                JSONObject point = app.dopAddressPoints.getJSONObject(i);
                double longitude = point.getDouble("x");
                double latitude = point.getDouble("y");
                double earth_distance = app.getDistance(latitude, app.now.latitude, longitude, app.now.longitude);
                // A point with zero longitude sets result to false, but a later point at or beyond
                // the threshold sets it back to true, so the value returned reflects the last
                // point checked, unless some point was nearer than the threshold, which returns
                // false at once.
                if (longitude == 0.0d) {
                    result = false;
                } else if (earth_distance < distance) {
                    return false;
                } else {
                    result = true;
                }
            }
            return result;
        } catch (Exception e) {
            app.logException(e);
        }
        // Any exception, such as a malformed point, is logged and the action is allowed.
        return true;
    }

    public String urlEncode(String str) {
        String mainDynamicString = "";
        try {
            // The one-argument URLEncoder.encode uses the platform default charset and turns
            // spaces into '+'; a null str throws, which is caught so an empty string is returned.
            mainDynamicString = URLEncoder.encode(str);
            if (mainDynamicString == null) {
                app.writeLog("getValue=null");
                mainDynamicString = "";
            }
        } catch (Exception e) {
            app.logException(e);
        }
        return mainDynamicString;
    }

    /**
     * Lets any thread ask for a layout refresh; the work runs later on the handler's thread, and
     * nothing happens if handler is null.
     */
    public void scheduleAddressUpdate() {
        try {
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        updateAddressLayouts();
                    }
                });
            }
        } catch (Exception e) {
            app.logException(e);
        }
    }

    public void updateAddressLayouts() {
        try {
            RelativeLayout layout = findViewById(R.id.TableLayoutSetAdress);
            TextView textViewItogo = findViewById(R.id.textViewItogo);
            if (actionPanel != null) {
                // The action panel shows only while there is an order status and orderState is 2
                // or 3.
                if (app.orderStatus.length() > 0 && (app.orderState == 2 || app.orderState == 3)) {
                    actionPanel.setVisibility(LinearLayout.VISIBLE);
                } else {
                    actionPanel.setVisibility(LinearLayout.GONE);
                }
            }
            // The extra-address layout shows only when ads exists, price calculation or the
            // taximeter is running, the status is non-empty and orderState is 4; inside that case
            // the address layout and total follow active.
            if (app.ads != null && (app.ads.startCalcPrice == 1 || app.taximeterStarted) && !app.orderStatus.equals("") && app.orderState == 4) {
                if (extraAddressLayout != null) {
                    extraAddressLayout.setVisibility(RelativeLayout.VISIBLE);
                }
                if (layout != null) {
                    if (active) {
                        layout.setVisibility(RelativeLayout.VISIBLE);
                    } else {
                        layout.setVisibility(RelativeLayout.GONE);
                    }
                    // The total is only made visible here, never hidden, so once shown it stays
                    // until the other branch hides it.
                    if (active && textViewItogo != null) {
                        textViewItogo.setVisibility(TextView.VISIBLE);
                    }
                }
            } else {
                if (extraAddressLayout != null) {
                    extraAddressLayout.setVisibility(RelativeLayout.GONE);
                }
                if (textViewItogo != null) {
                    textViewItogo.setVisibility(TextView.GONE);
                }
                if (layout != null) {
                    // Outside that case a "taxometr tochka" status still shows the address layout;
                    // otherwise it is shown only when the status contains "tochka", price
                    // calculation or the taximeter is running and orderState is 4.
                    if (app.orderStatus.contains("taxometr tochka")) {
                        layout.setVisibility(RelativeLayout.VISIBLE);
                    } else if (!app.orderStatus.contains("tochka") || (app.ads.startCalcPrice != 1 && !app.taximeterStarted) || app.orderState != 4) {
                        layout.setVisibility(RelativeLayout.GONE);
                    } else {
                        layout.setVisibility(RelativeLayout.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            app.logException(e);
        }
    }

    /**
     * Starts counting downtime only when it is available or the tag contains "gdu klienta taxometr
     * temp", and then only if price calculation is on, GPS has a fix and GPS is enabled; each
     * failed check shows its own message and writes a log line.
     */
    public final void startDowntime(String tag) {
        String str;
        try {
            if (app.isDowntimeAvailable() || tag.contains("gdu klienta taxometr temp")) {
                // A dismissed dialog marks busy, so a repeat request re-shows that dialog instead
                // of starting a second count.
                if (busy) {
                    if (dialog != null) {
                        dialog.show();
                    }
                } else if (app.ads.startCalcPrice == 1) {
                    if (app.ads.isGPSFix) {
                        if (app.ads.gpsEnable) {
                            app.ads.startDowntimeCount();
                            // The start line carries the current position text; it is always
                            // written to the local log but sent only while the server is
                            // connected.
                            str = "01:prostoi_start;" + app.now.positionText;
                            app.writeLog(str);
                            if (app.isOnLine()) {
                                app.sendCommand(str);
                            }
                            // The downtime start point is stored only when app.shouldSavePoint
                            // allows it, under the keys "last_point_prostoi_lat" and
                            // "last_point_prostoi_lot".
                            if (app.shouldSavePoint()) {
                                app.saveParam("last_point_prostoi_lat", app.now.pointLatitude);
                                app.saveParam("last_point_prostoi_lot", app.now.pointLongitude);
                            }
                        } else {
                            String title = app.getResString(R.string.gps_disable);
                            // The tag parameter is reused to hold message text from here on, so
                            // its original value is no longer available after this branch.
                            tag = app.getResString(R.string.calculation_of_downtime_possible_first_turn_on_gps);
                            app.showMessage(title, tag, instance);
                            app.writeLog("!app.ads.gpsenable " + title + " " + tag);
                        }
                    } else {
                        str = app.getResString(R.string.calculation_of_downtime_possible_no_connection_with_satellites);
                        tag = app.getResString(R.string.key_no_gps);
                        app.showMessage(tag, str, instance);
                        app.writeLog(" !app.ads.isGPSFix " + tag + " " + str);
                    }
                } else {
                    str = app.getResString(R.string.early);
                    tag = app.getResString(R.string.taximeter_is_not_running_try_later);
                    app.showMessage(str, tag, instance);
                    app.writeLog(" app.ads.startcalcprice==0 " + str + " " + tag);
                }
            } else {
                String str2 = app.getResString(R.string.early);
                tag = app.getResString(R.string.calculation_of_downtime_is_not_running);
                app.showMessage(str2, tag, instance);
                app.writeLog(str2 + " " + tag);
            }
        } catch (Exception e) {
            app.logException(e);
        }
    }

    /**
     * Empties both status texts and resets the status colour to white; the work is posted, so it
     * runs later on the handler's thread and a null view is only logged.
     */
    public void clearStatusViews() {
        try {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        statusText.setText("");
                        statusText.setTextColor(Color.WHITE);
                        addressText.setText("");
                    } catch (Exception e) {
                        app.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            app.logException(e);
        }
    }

    /**
     * An empty text hides the photo layout; any other text shows it and becomes the button label,
     * and a null text throws inside the Runnable, where it is logged.
     */
    public void showPhotoButton(String text) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    RelativeLayout layout = findViewById(R.id.RelativeLayoutFoto);
                    if (!text.equals("")) {
                        layout.setVisibility(RelativeLayout.VISIBLE);
                        ((Button) findViewById(R.id.buttonfoto)).setText(text);
                    } else {
                        layout.setVisibility(RelativeLayout.GONE);
                    }
                } catch (Exception e) {
                    app.logException(e);
                }
            }
        });
    }

    /**
     * Builds a new downtime dialog each time, after clearing alerts, starting the poll timer and
     * dismissing any earlier dialog.
     */
    public void showDowntimeDialog() {
        try {
            app.cancelAlerts();
            startPollTimer();
            if (dialog != null) {
                dialog.dismiss();
            }
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            String title = app.getResString(R.string.calculation_of_downtime);
            dialog = new Dialog(this);
            int dialogWidth;
            // Landscape uses 98 percent of the screen width; portrait uses 96 percent from API 23
            // and 90 percent below it, with the same layout in both cases. For example, 1920 wide
            // in landscape gives 1881 and 1080 wide in portrait on API 23 gives 1036, using
            // integer division.
            if (widthPixels > heightPixels) {
                dialogWidth = widthPixels * 98 / 100;
                dialog.setContentView(R.layout.prostoidialogh);
            } else {
                dialog.setContentView(R.layout.prostoidialogh);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dialogWidth = widthPixels * 96 / 100;
                } else {
                    dialogWidth = widthPixels * 90 / 100;
                }
            }
            dialog.setTitle(title);
            LinearLayout linearLayout = dialog.findViewById(R.id.mainLayout);
            ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
            layoutParams.width = dialogWidth;
            linearLayout.setLayoutParams(layoutParams);
            final LinearLayout linearLayout2;
            // The extra-address row appears only when the "dop_adress" setting is non-zero.
            if (app.getDoubleParam("dop_adress") == 0.0d) {
                linearLayout2 = dialog.findViewById(R.id.buttonLayoutDopAdress);
                linearLayout2.setVisibility(LinearLayout.GONE);
            } else {
                linearLayout2 = dialog.findViewById(R.id.buttonLayoutDopAdress);
                linearLayout2.setVisibility(LinearLayout.VISIBLE);
                final Button button4 = dialog.findViewById(R.id.buttonDopAdress);
                button4.setBackgroundResource(R.drawable.button_background);
                button4.setTextColor(Color.WHITE);
                button4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // On either refusal the row is hidden for the rest of this dialog's
                            // life, so the driver cannot retry until a new dialog is built.
                            if (!isDopAddressAllowed()) {
                                String error = app.getResString(R.string.error);
                                String c2 = app.getResString(R.string.not_dop_adres_tochka);
                                app.showMessage(error, c2, instance);
                                linearLayout2.setVisibility(LinearLayout.GONE);
                                app.writeLog(c2);
                                return;
                            } else if (app.checkDopAddressDistance && !isDopAddressFarEnough()) {
                                String tooClose = app.getResString(R.string.too_close_to_the_previous_extra_address);
                                String c3 = app.getResString(R.string.error);
                                app.showMessage(c3, tooClose, instance);
                                linearLayout2.setVisibility(LinearLayout.GONE);
                                app.writeLog(tooClose);
                                return;
                            } else {
                                if (app.isOnLine()) {
                                    // The request is sent with the current position, and the
                                    // address is also added locally only when the "dop_adres_new_"
                                    // setting is 0; without a server connection nothing is sent or
                                    // added.
                                    app.sendCommand("05:dop_adress;" + app.now.getPositionString());
                                    if (app.getIntParam("dop_adres_new_") == 0) {
                                        app.addDopAddress();
                                    }
                                } else {
                                    String c4 = app.getResString(R.string.error);
                                    String c5 = app.getResString(R.string.there_is_no_communication_with_the_server);
                                    app.showMessage(c4, c5, instance);
                                }
                            }
                        } catch (Exception e) {
                            app.logException(e);
                        }
                    }
                });
            }
            final Button button = dialog.findViewById(R.id.buttonPoehali);
            button.setBackgroundResource(R.drawable.button_background);
            button.setTextColor(Color.WHITE);
            // 50 sp is converted to pixels with the current display metrics, so the button height
            // follows the user's font scale.
            int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics());
            button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // This button stops the idle timer and clears alerts but leaves busy
                        // unchanged, so the next startDowntime goes through its normal checks
                        // again.
                        stopIdleTimer();
                        app.cancelAlerts();
                    } catch (Exception e) {
                        app.logException(e);
                    }
                    dialog.dismiss();
                }
            });
            Button button2 = dialog.findViewById(R.id.buttonDissmis);
            button2.setBackgroundResource(R.drawable.button_background);
            button2.setTextColor(Color.WHITE);
            int applyDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics());
            button.setHeight(buttonHeight);
            button2.setHeight(applyDimension);
            button2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // Marking busy makes later startDowntime calls re-show this dialog rather
                        // than start a new count.
                        busy = true;
                        app.cancelAlerts();
                    } catch (Exception e) {
                        app.logException(e);
                    }
                    dialog.dismiss();
                }
            });
            // With the dialog not cancelable, Back reaches only this listener, which cancels
            // downtime, stops the idle timer and consumes the key; the listener itself does not
            // dismiss the dialog.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    cancelDowntime();
                    stopIdleTimer();
                    return true;
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            app.logException(e);
        }
    }
}
