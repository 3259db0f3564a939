package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Timer;
import java.util.TimerTask;
import org.osmdroid.views.MapView;

import sidemenu.SidemenuSampleActivity;
import unnamed.CompassListener;
import unnamed.Compass;
import unnamed.ConnectionHolder;
import unnamed.GeoPoint3;
import unnamed.MapControllerImpl;
import unnamed.OkDialogListener;
import unnamed.RouteSource;
import unnamed.StringUtils;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, CompassListener {

    public static Worksheet instance;
    public Dialog dialog;
    public TextView zakazStatuText;
    public TextView statusText;
    public Timer refreshTimer;
    public Timer elapsedTimer;
    public TimerTask mTimerTask;
    public LinearLayout linearLayoutActionPanel;
    public ProgressDialog progressDialog;
    public Button buttonAction;
    public SharedPreferences prefs;
    public MapView mapView;
    public ConnectionHolder clientMarker;
    public String[] choices;
    public String[] choices_value;
    public TextView logView;
    public TextView addressText_One_Click_Simple;
    public OsmandApplication app;
    public RouteSource routeSource;
    public Handler handler = new Handler();
    public boolean busy = false;
    public boolean active = false;
    public int count = 0;
    public String messageText = "";
    public AlertDialog alertDialog = null;
    public String expectMessage = "";
    public int TAKE_PHOTO_CODE = 1888;
    public String pendingText = "";
    // while set, the map is not re-centered on new positions
    public volatile boolean busy2 = false;
    public long lastUpdateTime = 0L;
    public Compass listener = null;


    public void arrowOnClick(View v) {
        RelativeLayout visibletable = (RelativeLayout)findViewById(R.id.RelativeLayout1);
        TableLayout linearLayout11Buttons = (TableLayout) findViewById(R.id.TableLayout);
        RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
        visibletable.setVisibility(View.VISIBLE);
        arrowLayout.setVisibility(View.GONE);
        linearLayout11Buttons.setVisibility(View.VISIBLE);
    }

    public void arrowOnClickUp(View v) {
        RelativeLayout visibletable = (RelativeLayout)findViewById(R.id.RelativeLayout1);
        TableLayout linearLayout11Buttons = (TableLayout) findViewById(R.id.TableLayout);
        RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
        visibletable.setVisibility(View.GONE); // GONE
        arrowLayout.setVisibility(View.VISIBLE);
        linearLayout11Buttons.setVisibility(View.GONE);
    }

    public void sendPhoto() {

        try {
            String t_title, t_text;

            if (app.getServerHost() != null) {
                String url = "http://" + app.getServerHost() + "/driverService2/sendFoto2.php";
                String idPhoto = app.readSetting("id_foto");
                Uri.Builder builder = new Uri.Builder();
                builder.appendQueryParameter("phone", urlEncode(app.phone));
                builder.appendQueryParameter("id", urlEncode(idPhoto));
                builder.appendQueryParameter("scan", app.scanPhoto);
                builder.appendQueryParameter("scanMini", app.scanPhotoMini);
                builder.appendQueryParameter("REMOTE_ADDR", urlEncode(app.remoteAddr));
                builder.appendQueryParameter("DB_PORT", urlEncode(String.valueOf(app.dbPort)));
                builder.appendQueryParameter("DBNAME", urlEncode(app.dbName));

                String serverResponse = app.postRequest(url, builder);
                String errorTitle = app.getResString(R.string.error);

                if (!serverResponse.contains("ok")) { // если получили ошибку
                    if(serverResponse.contains("error") || serverResponse.contains("norecord")) t_text = app.getResString(R.string.database_error_when_sending);
                    else if(serverResponse.contains("connectionerror")) t_text = app.getResString(R.string.connection_error_check_the_internet);
                    else t_text = errorTitle + " " +serverResponse;

                    showToast ( errorTitle, t_text);
                    return;
                }

                app.scanPhoto = "";
                app.scanPhotoMini = "";
                t_title = app.getResString(R.string.message);
                t_text = app.getResString(R.string.key_photo_sent);
            } else {
                t_title = app.getResString(R.string.error);
                t_text = app.getResString(R.string.select_a_company_in_the_settings);
            }
            showToast ( t_title, t_text);
        } catch ( Exception e) {
            app.logError(e);
        }
    }

    public void showOnMap(double latitude, double longitude) {
        synchronized (Worksheet.this) {
            try {
                if ( (mapView == null)) return;

                if ( clientMarker == null) {
                    updateMarkers();
                    return;
                }


                GeoPoint3 point = new GeoPoint3(latitude, longitude);
                String coord_client = app.readValue("client_coord");

                if ( latitude != 0) {
                    clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                    clientMarker.setTitle("Address"); }

                if ( app.orderStatus == 4) {
                    clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                    clientMarker.setTitle("Address");
                } else {

                    if (!coord_client.equals("") && !coord_client.equals("null") && coord_client.contains(",")) {

                        coord_client = coord_client.replace("(", "");
                        coord_client = coord_client.replace(")", "");
                        String[] mStrings = coord_client.split(",");
                        String mLat = (mStrings[1]);
                        String mLong = (mStrings[0]);

                        double latitudeTO = Double.parseDouble(mLat);
                        double longitudeTO = Double.parseDouble(mLong);

                        if (latitudeTO != 0 && longitudeTO != 0) {
                            point = new GeoPoint3(latitudeTO, longitudeTO);

                            clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
                            clientMarker.setTitle("Client");
                        }
                    }
                }

                clientMarker.setPosition(point);

                if ( !busy2) {
                    ((MapControllerImpl) mapView.getController()).setCenter(point);
                    ((MapControllerImpl) mapView.getController()).scrollBy(mapView.getScrollX(), mapView.getScrollY());
                }

                fitMarkersInView();


                mapView.postInvalidate();
            } catch ( Exception e) {
                app.logError(e);
            }
        }
    }

    public void startTimer( final long timeStart) {


        try {
            if (elapsedTimer != null)
                elapsedTimer.cancel();


            elapsedTimer = new Timer();

            if ( mTimerTask != null)
                mTimerTask.cancel();

            mTimerTask = new TimerTask() {


                @Override
                public void run() {
                    try {

                        int minutesInt;
                        int elapsedTime = (int) ((System.currentTimeMillis() - timeStart));
                        int seconds = (int) (elapsedTime / 1000);
                        int minutes = (int) (elapsedTime / 60000);


                        String minutesString, secondsString;

                        seconds = seconds - (minutes * 60);
                        int secondsLeft = (60 - seconds);

                        minutesInt = Math.abs(minutes);

                        if ( minutes >= 0) {
                            secondsString = String.valueOf(secondsLeft);
                            minutesString = String.valueOf(minutesInt);

                        } else {

                            secondsString = String.valueOf(seconds);
                            minutesString = String.valueOf(minutesInt - 1);

                        }




                        if (minutesString.length() == 0) {
                            minutesString = "00";
                        } else if (minutesString.length() == 1) {
                            minutesString = "0" + minutesString;
                        }

                        if (secondsString.length() == 0) {
                            secondsString = "00";
                        } else if (secondsString.length() == 1) {
                            secondsString = "0" + secondsString;
                        }



                        final String renewedTime = minutesString+":"+secondsString;

                        if (app.gpsFixed && app.orderActive && app.isOnLine() && (app.currentOrder.length() > 0)) {

                                handler.post(new Runnable() {

                                    public void run() {

                                        try {
                                            if (app.orderActive && !app.currentOrder.equals("") && app.orderStatus == 4) {
                                                app.getResString(R.string.time_working);
                                                statusText.setText("\uD83D\uDD50" + " " + renewedTime);
                                                statusText.setTextColor(Color.parseColor("#b0b0ff"));

                                            } else {
                                                statusText.setText("");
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

            elapsedTimer.schedule(mTimerTask, 0, 1000);
        } catch (Exception e) {
            app.logError(e);
        }
    }


    public void showProgress(final String msg) {
        try {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(Worksheet.this);

            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);

            progressDialog.onBackPressed();
            progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.cancel();

                        return true;
                    }
                    return false;
                }

            });


            progressDialog.show();
        } catch ( Exception e) {
            app.logError(e);
        }
    }

    public final void showToast( final String title, final String text) {
        handler.post(new Runnable() {

            public void run() {

                try {

                    if (progressDialog != null)
                        progressDialog.dismiss();

                    String keyPhotoSent = app.getResString(R.string.key_photo_sent);
                    if (text.equals(keyPhotoSent)) {
                        RelativeLayout relativeLayout0 = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                        relativeLayout0.setVisibility(View.GONE);
                    }

                    app.showAlert(title, text, instance);
                } catch (Exception e) {
                    StringUtils.logException(e, StringUtils.newBuilder(" "), "toast");
                }

            }
        });

    }


    public void askFinishOrder(String title, String message, final String id_order) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(Worksheet.this);

            final String yes = app.getResString(R.string.yes);
            final String no = app.getResString(R.string.no);

            builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {

                        if (app.taximeter.waitingStart != 0) {

                            int prostoi_to_pass_free = app.readInt("prostoi_t_free") ;
                            app.taximeter.stopWaiting(true,prostoi_to_pass_free);

                        }


                        double Summzakazza;
                        String smstext;
                        String extraCost_s_moyu_chast_int = "0";

                        //<editor-fold desc="Модель-1 и Модель-0">
                        if ( app.tariffModel == 0) {
                            Summzakazza = app.calcPrice(false, true);
                            String cenazakazza = String.valueOf(app.roundPrice(Summzakazza));

                            if (app.taximeter.driverCalculator != null) {
                                double offset_moya_chast = app.taximeter.driverCalculator.calcPrice(false, true);
                                extraCost_s_moyu_chast_int = String.valueOf(app.roundPrice(offset_moya_chast));
                            }


                            String newdata =
                                    "01:" + id_order + "=" + cenazakazza +
                                            ";S_=" + Math.round(app.totalDistance) +
                                            ";t_=" + Math.round(app.totalTime / 1000.0) +
                                            ";ps=" + Math.round(app.distancePrice) +
                                            ";pt=" + Math.round(app.timePrice) +
                                            ";pp=" + Math.round(app.waitingPrice) +
                                            ";p_sms=" + String.valueOf(app.smsPrice) +
                                            ";pn=" + Math.round(app.extraPrice) +
                                            ";r=" + Math.round(app.roundingValue) +
                                            ";s_mg=" + Math.round(app.taximeter.intercityDistance) +
                                            ";za_zonu=" + Math.round(app.zonePrice) +
                                            ";id_order=" + app.readValue("id_order_tek") +
                                            ";cena_s_uchetom_bespl=" + app.calcPrice(true, true) +
                                            ";time_t=" + app.taximeter.tripTimeMs / 1000 +
                                            ";price_for_driver=" + extraCost_s_moyu_chast_int +
                                            ";" + app.orderExtras.toCommandString();

                            app.writeValue("command_buffer", newdata);
                            String str1 = "итого: "+cenazakazza;
                            StringBuilder sb = new StringBuilder(); sb.append(str1).append("#OK:next zakaz;sound:0#60000:next zakaz");

                            smstext  = sb.toString();
                            app.writeValue("taxometr_tochka", "true"); app.showResult(cenazakazza, smstext.split("#"));

                        }
                        else if ( app.tariffModel == 1) {
                            Summzakazza = app.calcPrice(false, true);
                            String cenazakazza = String.valueOf(app.roundPrice(Summzakazza));

                            if (app.taximeter.driverCalculator != null) {
                                double offset_moya_chast = app.taximeter.driverCalculator.calcPrice(false, true);
                                extraCost_s_moyu_chast_int = String.valueOf(app.roundPrice(offset_moya_chast));
                            }


                            String newdata =
                                    "01:" + id_order + "=" + cenazakazza +
                                            ";S_=" + Math.round(app.totalDistance) +
                                            ";t_=" + Math.round(app.totalTime / 1000.0) +
                                            ";ps=" + Math.round(app.distancePrice) +
                                            ";pt=" + Math.round(app.timePrice) +
                                            ";pp=" + Math.round(app.waitingPrice) +
                                            ";p_sms=" + String.valueOf(app.smsPrice) +
                                            ";pn=" + Math.round(app.extraPrice) +
                                            ";r=" + Math.round(app.roundingValue) +
                                            ";s_mg=" + Math.round(app.taximeter.intercityDistance) +
                                            ";za_zonu=" + Math.round(app.zonePrice) +
                                            ";id_order=" + app.readValue("id_order_tek") +
                                            ";cena_s_uchetom_bespl=" + app.calcPrice(true, true) +
                                            ";time_t=" + app.taximeter.tripTimeMs / 1000 +
                                            ";price_for_driver=" + extraCost_s_moyu_chast_int +
                                            ";" + app.orderExtras.toCommandString();

                            app.writeValue("command_buffer", newdata);
                            String str1 = "итого: "+ cenazakazza;
                            StringBuilder sb = new StringBuilder(); sb.append(str1).append("#OK:next zakaz;sound:0#60000:next zakaz");

                            smstext  = sb.toString();
                            app.writeValue("taxometr_tochka", "true"); app.showResult(String.valueOf(cenazakazza), smstext.split("#"));
                        }
                        //</editor-fold>


                        addressText_One_Click_Simple.setText("");
                        zakazStatuText.setText("");
                        zakazStatuText.setTextColor(Color.WHITE);
                        linearLayoutActionPanel.setVisibility(View.GONE);



                    } catch ( Exception e) {
                        app.logError(e);
                    }
                }
            }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            builder.setInverseBackgroundForced(true);
            AlertDialog alertdialog = builder.create();
            alertdialog.show();


        } catch ( Exception e) {
            app.logError(e);
        }
    }




    public void bunnonOnMapClick (View V) {
        OsmandApplication application = app;
        SidemenuSampleActivity activity = application.sidemenuActivity;
        if (activity != null) {
            activity.navigateTo(application.targetLat, application.targetLon);
        }
    }

    public void buttonOnOrderSoundClick (View V) {
        try {
            String soundUrl = app.readSetting("sound_url");
            if (soundUrl != null && !soundUrl.equals("null") && !soundUrl.equals("")) {
                Uri uri = Uri.parse("http://" + soundUrl + ".mp3");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                String mesg = app.getResString(R.string.audio_file_is_missing);
                Toast.makeText(getBaseContext(), mesg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            app.logError(e);
        }

    }

    public void buttonSetAdressOnClick (View V) {

        registerForContextMenu(V);
        openContextMenu(V);
    }

    public void buttonfotoOnClick (View V) {
        takePhoto (TAKE_PHOTO_CODE);
    }

    public void showOrderInfo () {
        OsmandApplication application = app;
        application.showMessageDialog(expectMessage, application.sidemenuActivity);
    }

    public void setOrderText(String text) {
        try {
            logView.setText(text);
            int font_SizeFromSharedPref = Integer.valueOf(prefs.getString(getString(R.string.pref_fontOrderDialog), "20"));
            logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_SizeFromSharedPref);
            zakazStatuText.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_SizeFromSharedPref);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void confirmBlacklist(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final String yes = app.getResString(R.string.yes);
            final String no = app.getResString(R.string.no);
            builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (app.isOnLine()) {
                        app.sendCommand(StringUtils.newBuilder("bort_black_list_for_driver:").append(app.readValue("id_order_tek")).toString());
                    } else {
                        String toastTitle = app.getResString(R.string.attention);
                        String toastText = app.getResString(R.string.connection_to_the_server_check_your_internet_connection);
                        Worksheet worksheet = Worksheet.this;
                        try {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(worksheet);
                            String ok = worksheet.app.getResString(R.string.ok);
                            alertBuilder.setTitle(toastTitle).setMessage(toastText).setCancelable(false).setPositiveButton(ok, new OkDialogListener(worksheet));
                            alertBuilder.setInverseBackgroundForced(true);
                            alertBuilder.create().show();
                        } catch ( Exception e) {
                            worksheet.app.logError(e);
                        }
                    }
                }
            }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            builder.setInverseBackgroundForced(true);
            alertDialog = builder.create();
            alertDialog.show();
        } catch ( Exception e) {
            app.logError(e);
        }
    }




}
