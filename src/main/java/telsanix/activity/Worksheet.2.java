/*
 * Runs the driver's main work screen: it turns server question strings into a dialog with answer
 * buttons, shows incoming order messages in the order text, the log and a call or map button,
 * converts a captured photo into Base64 strings, and in onCreate brings back the shift, work and
 * preorder timers from stored settings. Almost all shared state lives on the application object,
 * which onCreate binds along with the static instance; showDialog2, showMessage and encodePhoto
 * all rely on that binding. Question text and answers carry inline markers, which showDialog2
 * strips before it picks a layout, builds one button per answer and then either shows the dialog
 * or hands it to a request task.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.CallClickListener;
import unnamed.CompassListener;
import unnamed.DialogKeyListener;
import unnamed.OptionClickListener;
import unnamed.PhoneDialListener;
import unnamed.PollingThread;
import unnamed.TaxiRequestTask;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * This activity also receives date, time, location and compass callbacks. onCreate picks the
 * portrait or landscape layout by comparing display height with width.
 */
public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, LocationListener, CompassListener {

    /**
     * Set by every onCreate to the newest instance and kept until the next onCreate replaces it.
     */
    public static Worksheet instance;

    // UI views
    public TextView logView;
    public TextView hintView;
    public TextView statusText;
    public TextView addressText;

    public Button priceButton;
    public Button mapButton;
    public Button startTaxometrButton;
    /**
     * Rebuilt by each showDialog2 call, with one button per answer in answer order.
     */
    public Button[] buttons2;

    public RelativeLayout extraAddressLayout;
    public RelativeLayout mapLayout;

    /**
     * Constructed with the activity, so it posts to the thread that created the activity.
     */
    public Handler handler = new Handler();
    public boolean busy = false;
    /**
     * onCreate reuses this to hold the display height in pixels, and buttonHeight is derived from
     * it.
     */
    public int counter = 0;
    /**
     * Set true only when onCreate finds the display height is not greater than its width, which is
     * the case that loads worksheet_h.
     */
    public boolean active = false;
    /**
     * showDialog2 resets this before it builds the buttons. If something sets it before the dialog
     * is shown, app.onDialogFinished runs straight after show.
     */
    public boolean finishing = false;

    public Dialog dialog;
    public AlertDialog alertDialog = null;
    public String inputMode;
    /**
     * Filled in onCreate from the preference stored under pr_login, whatever the field name says.
     */
    public String lastTag = "";
    /**
     * Filled in onCreate from the preference stored under pr_password.
     */
    public String address = "";
    /**
     * Filled in onCreate from the preference stored under pr_server.
     */
    public String lastAction = "";
    /**
     * Filled in onCreate from the preference stored under pr_gnomer.
     */
    public String lastText = "";
    /**
     * Stays empty until onCreate loads it from a string resource.
     */
    public String expect_a_response_from_the_server = "";
    public String stop = "";
    public String[] labels;
    public String[] values;
    public Timer pollTimer;
    /**
     * Parsed from the "orient" setting with Boolean.valueOf, so null or any text other than a
     * case-insensitive "true" gives false.
     */
    public boolean followBearing;
    public Calendar calendar;
    public SharedPreferences prefs;

    /**
     * Set to 15 percent of the display height, truncated. For example, a 1920-pixel-high display
     * gives 288.
     */
    public int buttonHeight;
    public int screenWidth = 0;

    public OsmandApplication app;

    /**
     * Expects ID4trueButton as "stat:true" and every answer as "label:id". A non-empty link keeps
     * the buttons out of buttonLayout and is passed on to arrangeButtonGrid. If a request is
     * already running on the application, the dialog is built but neither shown nor handed on.
     */
    public void showDialog2(String text_question, String[] answers,
                            String ID4trueButton, int hintNo, String nomerPoll, String telpas, String link) {
        String s;
        try {
            // Must run before a new questionDialog is created and assigned below.
            this.app.prepareDialog();

            // Keeps only the text after the first marker. For example, "x=randomHello" becomes
            // "Hello".
            if (text_question.contains("=random")) {
                text_question = text_question.split("=random")[1];
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            String ID4statButton = "";
            String trueButtonId = "";
            // For example, "12:3" gives a stat id of "12" and a true-button id of "3". Without a
            // colon, both stay empty and the dialog is shown directly further down.
            String[] split = ID4trueButton.split(":");
            if (split.length > 1) {
                ID4statButton = split[0];
                trueButtonId = split[1];
            }

            // A polling thread is needed only for a real stat id. An alive thread is kept, and a
            // new one, given the whole "stat:true" string, replaces it only when it is null or has
            // finished.
            if (!ID4statButton.equals("") && !ID4statButton.equals("-1")) {
                if (this.app.pollingThread == null) {
                    System.out.println("sl=null");
                    this.app.pollingThread = new PollingThread(ID4trueButton, this.app);
                } else if (!this.app.pollingThread.isAlive()) {
                    this.app.pollingThread = new PollingThread(ID4trueButton, this.app);
                }

            }
            // Used as the dialog title and also passed to the request task.
            String init = this.app.getResString(R.string.message);
            // Each call makes a fresh dialog and resets inputMode, so nothing carries over from
            // the previous question.
            this.app.questionDialog = new Dialog(this);
            this.inputMode = "";
            // The format is "id_foto=<id>@<text>". For example, "id_foto=7@Take a picture" stores
            // id_foto "7" and keeps "Take a picture". Only the segment between the first and
            // second '@' survives as the question.
            if (text_question.contains("id_foto=")) {
                String[] split2 = text_question.split("@");
                String string = split2[0].split("=")[1];
                this.app.putValue("id_foto", string);
                text_question = split2[1];
                ((RelativeLayout) this.findViewById(R.id.RelativeLayoutFoto)).setVisibility(View.VISIBLE);
                this.app.mainTabs.selectTab("GPRS");

                this.startPhotoTimer(ID4trueButton);
            }
            // The markers are tested in this order, so inputdigit wins when several are present.
            // Both input markers choose an input layout and set inputMode to "input".
            if (text_question.contains("inputdigit=")) {
                text_question = text_question.replace("inputdigit=", "");
                this.app.questionDialog.setContentView(R.layout.customdialog3);
                this.inputMode = "input";
            } else if (text_question.contains("inputchar=")) {
                text_question = text_question.replace("inputchar=", "");
                this.app.questionDialog.setContentView(R.layout.customdialog4);
                this.inputMode = "input";
            } else if (text_question.contains("inputsms=")) {
                // If the text splits on ';' into exactly three parts, those parts are passed to
                // sendSms. In every case the method returns before any dialog is built, although a
                // polling thread may already have started above.
                text_question = text_question.replace("inputsms=", "");
                final String[] split3 = text_question.split(";");
                if (split3 != null && split3.length == 3) {
                    this.sendSms(split3[0], split3[1], split3[2]);
                }
                return;
            } else {
                this.app.questionDialog.setContentView(R.layout.customdialog2);
            }

            this.app.questionDialog.setTitle(init);

            // From here on, layout decisions use the translated message. The request task still
            // receives the untranslated, marker-stripped text_question.
            String message = this.app.translate(text_question);

            LinearLayout buttonParent2 = this.app.questionDialog.findViewById(R.id.contentPanel2);
            LinearLayout mainLayer = this.app.questionDialog.findViewById(R.id.mainLayout);
            final ViewGroup.LayoutParams layoutParams = mainLayer.getLayoutParams();
            // Landscape uses 98 percent of the width, and portrait uses 96 percent on API 23 and
            // later, otherwise 90 percent. For example, a 1080-pixel portrait display on API 23
            // gives 1080*96/100 = 1036.
            int dialogWidth;
            if (width > height) {
                dialogWidth = width * 98 / 100;
            } else {
                if (Build.VERSION.SDK_INT >= 23) {
                    dialogWidth = width * 96 / 100;
                } else {
                    dialogWidth = width * 90 / 100;
                }
            }

            layoutParams.width = dialogWidth;
            String s1 = this.app.getResString(R.string.podacha);
            // String.split treats the podacha resource text as a regex. split3[0], the part before
            // it, is what the phone searches below inspect.
            final String[] split3 = message.split(s1);
            // The distance panel is shown only with at least two answers and exactly one podacha
            // occurrence. With fewer than two answers, its visibility is left as the layout sets
            // it.
            if (answers.length >= 2) {
                if (split3.length == 2) {
                    buttonParent2.setVisibility(View.VISIBLE);

                    final TextView podacha = this.app.questionDialog.findViewById(R.id.distance);
                    podacha.setText(s1 + " " + split3[1].trim());
                    // Text size falls as the whole message grows, in sp units (unit 2). For
                    // example, a message of 200 characters gets 17sp, and one of 600 characters
                    // gets 8sp.
                    if (message.length() < 150) {
                        podacha.setTextSize(2, 20.0f);
                    } else if (message.length() < 255) {
                        podacha.setTextSize(2, 17.0f);
                    } else if (message.length() < 500) {
                        podacha.setTextSize(2, 12.0f);
                    } else {
                        podacha.setTextSize(2, 8.0f);
                    }
                    podacha.setWidth(dialogWidth);
                } else {
                    buttonParent2.setVisibility(View.GONE);
                }
            }
            final TextView textView = (android.widget.TextView) this.app.questionDialog.findViewById(R.id.text);

            String key_pozvonite = app.getResString(R.string.key_pozvonite);
            // telpas becomes "not_top" whenever the key appears, even if no number follows it. The
            // regex captures a '+' and digits after the key and a space; the last match wins. The
            // number is then removed from the message and shown on buttonTel.
            if (message.contains(key_pozvonite)) {
                final String tel_pozvonite_regular = ("" +
                        key_pozvonite + " (\\+[0-9]*)");
                telpas = "not_top";
                final Pattern regular = Pattern.compile(tel_pozvonite_regular);
                final Matcher m = regular.matcher(split3[0]);
                s = "";
                while (m.find()) {
                    s = m.group(1);
                }

                if (s != null && !s.equals("")) {
                    try {
                        message = message.replace(s, "");
                        LinearLayout telButtonLayout = this.app.questionDialog.findViewById(R.id.TableLayoutTelButton);
                        final Button telButton = (Button) this.app.questionDialog.findViewById(R.id.buttonTel);
                        telButtonLayout.setVisibility(View.VISIBLE);
                        telButton.setText(s);
                        telButton.setOnClickListener(new CallClickListener(this, s));
                    } catch (Exception e) {
                        this.app.logError(e);
                    }
                }
            }

            // The phone comes from the part before podacha. The message is split at it as a regex,
            // the text after its first occurrence becomes both the dial button label and the value
            // given to PhoneDialListener, and the text before it becomes the body.
            final String tel = this.app.extractPhone(split3[0]);
            if (message.contains(tel)) {
                try {
                    final String[] split4 = message.split(tel);
                    final LinearLayout telLayout = (LinearLayout) this.app.questionDialog.findViewById(R.id.TableLayouttelDialog);
                    final Button dialButton = (android.widget.Button) this.app.questionDialog.findViewById(R.id.buttontelDialog);
                    telLayout.setVisibility(View.VISIBLE);

                    final String toString = split4[1];
                    dialButton.setText(split4[1]);
                    dialButton.setTextSize(22.0f);
                    dialButton.setOnClickListener(new PhoneDialListener(this, toString));
                    textView.setText(split4[0].replace(tel, "").trim());
                } catch (Exception e2) {
                    this.app.logError(e2);
                }
            } else {
                this.showFormattedText(message, textView);
            }
            this.finishing = false;
            this.buttons2 = new Button[answers.length];
            Button selectedButton = null;
            // Each answer's label and id come from splitting on ':'. If several answers carry the
            // true-button id, the last of them becomes selectedButton.
            for (int n2 = 0, answersLength = answers.length; n2 < answersLength; ++n2) {
                String[] split5;
                split5 = answers[n2].split(":");
                s = split5[0];

                String button_id = split5[1];

                String ID4Button = ID4trueButton.split(":")[1].toString();

                // new button //

                Button button = new Button(this);
                button.setText(s);
                button.setBackgroundResource(R.drawable.button_background);
                // -1 is opaque white in ARGB. The height is 80 sp converted to pixels for this
                // display.
                button.setTextColor(-1);
                button.setHeight((int) TypedValue.applyDimension(2, 80.00f, this.getResources().getDisplayMetrics()));

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
                // This is a 2dp margin in pixels. It is subtracted from each button's share of the
                // dialog width.
                int margine2 = (int) TypedValue.applyDimension(1, 2.0f, this.getResources().getDisplayMetrics());

                if (button_id.equals(ID4Button)) {
                    selectedButton = button;
                }


                // Several answers share the dialog width. For example, 1036 pixels over 3 answers
                // at density 3 gives 345 - 6 = 339 pixels each, and labels over 20 characters drop
                // to 13sp.
                if (answers.length > 1) {
                    button.setWidth(dialogWidth / answers.length - margine2);
                    if (s.length() > 20) {
                        button.setTextSize(2, 13.0f);
                    } else {
                        button.setTextSize(2, 20.0f);
                    }
                } else {
                    button.setWidth(dialogWidth);
                    button.setTextSize(2, 20.0f);
                }
                button.setOnClickListener(new OptionClickListener(this, button_id, s));

                this.buttons2[n2] = button;
                // The button is always stored in buttons2, but it is added to the dialog only when
                // link is empty. Otherwise arrangeButtonGrid places it.
                if (link.equals("")) {
                    final LinearLayout buttonParent = (LinearLayout) this.app.questionDialog.findViewById(R.id.buttonLayout);
                    buttonParent.addView(button);
                    buttonParent.invalidate();
                }
                // Reinstalled on every pass with the same arguments, so the last one set is the
                // one that applies.
                this.app.questionDialog.setOnKeyListener(new DialogKeyListener(this, trueButtonId, ID4trueButton, answers));
            }
            this.arrangeButtonGrid(link, width, height);
            // Cancelling is turned off, so a back press does not dismiss the dialog. Key handling
            // is left to the listener installed above.
            this.app.questionDialog.setCancelable(false);
            // An empty stat id shows the dialog here. A stat of "-1" shows nothing and starts a
            // request task with -1. Any other stat is parsed as an int and used as the task's id.
            if (ID4statButton.equals("") || ID4statButton.equals("-1")) {

                if (!ID4statButton.equals("-1")) {
                    this.app.questionDialog.show();
                    if (this.finishing) {
                        this.app.onDialogFinished();
                    }
                    return;
                }

                // The requestRunning flag on the application makes a second call return silently
                // while a task is still pending.
                if (this.app.requestRunning) {
                    return;
                }
                s = String.valueOf(this.app.requestRunning);
                if (this.app != null) {
                    this.app.requestRunning = true;
                    this.app.requestTask = new TaxiRequestTask(this.app, selectedButton, -1, init, hintNo, telpas, nomerPoll, text_question);
                    return;
                }
                throw null;
            } else {
                // If the stat part is not numeric, parseInt throws. The outer catch logs it and no
                // task starts.
                final int int1 = Integer.parseInt(ID4trueButton.split(":")[0].toString());
                if (app.requestRunning) {
                    return;
                }
                s = String.valueOf(this.app.requestRunning);
                if (this.app != null) {
                    this.app.requestRunning = true;
                    this.app.requestTask = new TaxiRequestTask(this.app, selectedButton, int1, init, hintNo, telpas, nomerPoll, text_question);
                    return;
                }
                throw null;
            }
        } catch (Exception ex) {
            this.app.logError(ex);
        }
    }


    /**
     * Launches speech recognition with free-form input under request code 3000. speechInputActive
     * is set after the launch.
     */
    public void buttonRecordOnClick(final View view) {
        final Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        this.startActivityForResult(intent, 3000);
        app.speechInputActive = true;
    }

    /**
     * Synchronized on the activity, so concurrent calls render one message at a time. A
     * single-part message goes wholly to the order text. With '&' parts, the first goes to the
     * order text, the middle ones go to the log with a newline, and the last is handled by whether
     * it holds a phone.
     */
    public synchronized void showMessage(final String message) {
        try {
            this.handleClickedPoint(message);

            if (!message.trim().equals("") && app.mainTabs != null) {
                app.mainTabs.tabHost.setCurrentTabByTag("GPRS");
            }

            final String[] split = message.split("&");
            // Hidden first and shown again only when the last part holds a phone, so a message
            // without one always leaves the call/map row hidden.
            this.mapLayout.setVisibility(View.GONE);

            if (split.length > 1) {
                for (int i = 0; i < split.length; ++i) {
                    if (i == 0) {
                        this.setOrderText(split[i] + "\n");
                    } else if (i == split.length - 1) {
                        final String s = this.app.extractPhone(split[i]);

                        if (split[i].contains(s)) {
                            final ImageButton button = (ImageButton) this.findViewById(R.id.ordersound2);
                            // The sound button is shown only when sound_url is non-null, not the
                            // text "null" and not empty.
                            final String t = this.app.getValue("sound_url");
                            if (t != null && !t.equals("null") && !t.equals("")) {
                                button.setVisibility(View.VISIBLE);
                            } else {
                                button.setVisibility(View.GONE);
                            }

                            mapLayout.setVisibility(View.VISIBLE);

                            String replace = split[i].replace(s, "");

                            // Three keywords are tried in order: the literal word here, then
                            // "show", then the resource key. The first one present decides, and if
                            // none is present, the resource key is still what gets tested.
                            String key_show = "показать";
                            if (!replace.contains(key_show)) {
                                key_show = "show";
                                if (!replace.contains(key_show)) {
                                    key_show = app.getResString(R.string.key_show);
                                }
                            }

                            if (replace.contains(key_show)) {
                                // With a keyword, the whole remaining text is the label. A click
                                // shows the order info and sends "05:tel_klienta" instead of
                                // dialing.
                                mapButton.setText(replace);
                                app.clientPhone = replace;
                                mapButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Worksheet.this.showOrderInfo();
                                        app.sendCommand("05:tel_klienta");
                                    }
                                });

                            } else {


                                // Without a keyword, only the first five characters are shown,
                                // followed by dots.
                                final String substring = replace.substring(0, 5);
                                mapButton.setText(substring + "......");
                                app.clientPhone = replace;
                                mapButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!app.dialViaServer()) {
                                            if (app.hasPermission(Worksheet.this.app.mainTabs, "android.permission.CALL_PHONE")) {
                                                final Intent intent = new Intent("android.intent.action.CALL");
                                                // The number is read from app.clientPhone when the
                                                // click happens, so it is whichever value
                                                // showMessage stored most recently, not the one
                                                // present when the listener was bound.
                                                intent.setData(Uri.parse("tel:" + app.clientPhone));
                                                startActivity(intent);
                                            }
                                        } else {
                                            // When the application dials through the server, no
                                            // CALL intent is sent. The order info is shown and
                                            // "05:dial_client" goes to the server.
                                            Worksheet.this.showOrderInfo();
                                            app.sendCommand("05:dial_client");
                                        }
                                    }
                                });
                            }
                        } else {
                            if (split[i].length() > 0) {
                                try {
                                    this.logView.append(split[i]);
                                } catch (final Exception e) {
                                    this.app.logError(e);
                                }
                            }
                        }

                    } else if (split[i].length() > 0) {
                        final String string = split[i] + "\n";
                        try {
                            this.logView.append(string);
                        } catch (final Exception e2) {
                            this.app.logError(e2);
                        }

                    }
                }
            } else {
                this.setOrderText(message);
            }

            // This only fills sprashivat_pro_vstrechn when it is empty and the second-point
            // setting is 1. It never overwrites an existing value.
            if (message.contains(this.app.getResString(R.string.key_on_taximetr))) {
                if (this.app.getIntSetting("sprashivat_vtoruyou_tochku") == 1
                        && this.app.getSetting("sprashivat_pro_vstrechn").equals("")) {
                    this.app.putSetting("sprashivat_pro_vstrechn", "1");
                }
            }
        } catch (Exception e3) {
            this.app.logError(e3);
        }
    }

    /**
     * Reads the bitmap at app.photoUri, scales it so its longer side is at most 1024 pixels while
     * keeping the aspect ratio, and stores Base64 PNGs of the result and of a quarter-size
     * thumbnail on the application. If loading fails, it shows a toast and leaves both fields
     * untouched.
     */
    public void encodePhoto() {
        final Uri data = this.app.photoUri;
        int outWidth;
        int outHeight;
        float n3;
        Bitmap load;
        try {
            load = loadBitmap(data.getPath());
            // The names are crossed: outHeight holds the bitmap width and outWidth its height. The
            // scaled size below passes them in width, height order, so orientation is kept.
            outHeight = load.getWidth();
            outWidth = load.getHeight();
        } catch (Exception e) {
            Toast.makeText(this, this.app.getResString(R.string.error_loading) + " " + e.getMessage(), 0).show();
            Log.e("Camera", e.toString());
            return;
        }
        // The comparisons are strict, so a square image larger than 1024, such as 2048x2048, keeps
        // scale 1 and is not reduced. For example, 3000x2000 gives a factor of about 2.93, which
        // produces 1024x682 and a 256x170 thumbnail.
        if (outHeight > outWidth && outHeight > 1024) {
            n3 = (float) ((double) outHeight / 1024.0);
        } else if (outWidth > outHeight && outWidth > 1024) {
            n3 = (float) ((double) outWidth / 1024.0);
        } else {
            n3 = 1.0f;
        }
        final int n4 = (int) (outHeight / n3);
        final int n5 = (int) (outWidth / n3);
        try {
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(load, n4, n5, false);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 has no effect on the output.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final Bitmap scaledBitmap2 = Bitmap.createScaledBitmap(scaledBitmap, n4 / 4, n5 / 4, false);
            final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
            scaledBitmap2.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream2);
            final byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
            // Base64 flag 0 is the default mode, which breaks the output into lines. Both fields
            // are written only after both encodings succeed.
            this.app.photoBase64 = Base64.encodeToString(byteArray, 0);
            this.app.photoThumbBase64 = Base64.encodeToString(byteArray2, 0);
        } catch (final Exception ex) {
            Toast.makeText(this, this.app.getResString(R.string.error_loading) + " " + ex.getMessage(), 0).show();
            Log.e("Camera", ex.toString());
        }
    }

    /**
     * The first block binds the application, layout, views, preferences and calendar. A failure
     * there logs and returns, so the timers, zones, map and saved state are never set up. The
     * second block's failures are logged without stopping the activity.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        try {
            app = (OsmandApplication) this.getApplication();
            if (app == null) throw null;
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            this.counter = displayMetrics.heightPixels;
            this.screenWidth = displayMetrics.widthPixels;
            // A display strictly taller than wide loads the portrait layout. Otherwise the
            // landscape layout loads and active is set.
            if (this.counter > this.screenWidth) {
                this.setContentView(R.layout.worksheet);
            } else {
                this.active = true;
                this.setContentView(R.layout.worksheet_h);
            }
            // Registered on the application and the static field before the views are looked up,
            // so other code reaches this instance as soon as creation gets this far.
            this.app.worksheet = this;
            Worksheet.instance = this;

            this.followBearing = Boolean.valueOf(this.app.getSetting("orient"));
            ImageButton btn = (ImageButton) findViewById(R.id.ic_menu_orient);
            if (followBearing) {
                btn.setImageResource(R.drawable.compass1);
            } else {
                btn.setImageResource(R.drawable.compass2);
            }
            expect_a_response_from_the_server = app.getResString(R.string.expect_a_response_from_the_server);

            // Installs a VM policy built with no detections enabled, which replaces whatever VM
            // policy was in effect before.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            this.startTaxometrButton = (Button) this.findViewById(R.id.start_taxometr);
            this.hintView = (TextView) this.findViewById(R.id.timeWorking);

            this.pollTimer = new Timer();
            this.logView = (TextView) this.findViewById(R.id.textViewid2);
            this.priceButton = (Button) this.findViewById(R.id.taxometrPrice);
            this.mapButton = (Button) this.findViewById(R.id.buttontel2);
            this.mapLayout = (RelativeLayout) this.findViewById(R.id.TableLayouttel);
            this.initTimeViews();
            this.extraAddressLayout = (RelativeLayout) this.findViewById(R.id.taxometrLayout);
            // The log view scrolls on its own and is stretched to the full display width.
            this.logView.setMovementMethod(new ScrollingMovementMethod());
            this.logView.setWidth(displayMetrics.widthPixels);
            this.logView.setVerticalScrollBarEnabled(true);
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
            this.lastTag = this.prefs.getString(this.getString(R.string.pr_login), "");
            this.address = this.prefs.getString(this.getString(R.string.pr_password), "");
            this.lastAction = this.prefs.getString(this.getString(R.string.pr_server), "");
            this.lastText = this.prefs.getString(this.getString(R.string.pr_gnomer), "");
            this.prefs.getBoolean(this.getString(R.string.pr_debug), false);
            this.calendar = Calendar.getInstance(TimeZone.getDefault());
            this.counter = displayMetrics.heightPixels;
            this.screenWidth = displayMetrics.widthPixels;
        } catch (final Exception ex) {
            this.app.logError(ex);
            return;
        }

        try {
            this.buttonHeight = (int) (this.counter * 0.15);
            try {
                // Each stored start time of zero means that timer is not running. The preorder
                // timer also receives timeShiftFree. A failure here skips the remaining restores
                // in this block but still lets initMap and restoreState run.
                final long r4 = this.app.getLongSetting("timeStartShift");
                if (r4 != 0L) {
                    int n = this.app.getIntSetting("timeShiftFree");
                    this.app.log("onCreate timeShiftFree:" + n + " timeStartShift:" + r4);
                    this.startPreorderTimer(r4, n);
                }
                final long r5 = this.app.getLongSetting("timeStartWorking");
                if (r5 != 0L) {
                    this.startTimer(r5);
                }
                final long r6 = this.app.getLongSetting("timeStartDriver");
                if (r6 != 0L) {
                    this.app.log("onCreate timeStartDriver:" + r6);
                    this.startShiftTimer(r6);
                }
                // Zones are loaded only when the stored text is non-empty, and the same rule
                // applies to zonesMg below.
                final String zones = this.app.getSetting("zones");
                if (zones.length() > 0) {
                    this.app.loadZones(zones);
                }
                final String zonesMg = this.app.getSetting("zonesMg");
                if (zonesMg.length() > 0) {
                    this.app.loadZonesMg(zonesMg);
                }
            } catch (final Exception e) {
                this.app.logError(e);
            }
            // initMap runs before restoreState. Both sit outside the inner catch, so an error in
            // either is logged by the outer one.
            this.initMap();
            this.restoreState();
        } catch (final Exception ex2) {
            this.app.logError(ex2);
        }
    }
}
