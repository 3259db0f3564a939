/*
 * Turns text and JSON messages held on the shared application object into order dialogs, action
 * buttons, map state and route-price bookkeeping for the driver screen. handleMessage parses an
 * incoming message and its semicolon-separated action list, removes size and sound entries, and
 * picks a dialog route from the number and content of the actions. showDialog then builds the
 * dialog, its phone row and its buttons, and hands timed offers to an OfferCountdown. refreshState
 * replays pending messages, commands and button sets stored on app, and the map helpers swap the
 * tile source and the location icon. Nearly all state lives on app and prefs, so both must be set
 * before any method here runs.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import telsanix.driverpm.R;
import unnamed.PhoneClickListener;
import unnamed.ButtonClickListener;
import unnamed.DialogKeyListener;
import unnamed.PollingThread;
import unnamed.NavigationOverlay;
import unnamed.AppListener;
import unnamed.OfferCountdown;
import telsanix.driver.OsmandApplication;

public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, AppListener {
    public OsmandApplication app;
    public SharedPreferences prefs;

    /**
     * buttons2 holds the action buttons that showDialog built most recently, including those that
     * are stored here and not added to the dialog layout.
     */
    public Button[] buttons,buttons2;
    public Timer refreshTimer2;
    public Handler handler = new Handler();
    public boolean busy=false;
    public boolean active = false;
    public int counter = 0;
    public MapView mapView;
    public TextView addressText;
    public LinearLayout actionPanel;
    public TextView hintView;
    /**
     * Compared against the "mapType" pref in updateMapSource to decide whether the tile source
     * needs replacing.
     */
    public String mapType;
    public String address="";
    public NavigationOverlay locationOverlay;
    public boolean finishing;
    public Dialog dialog;
    public TimerTask pollTask;
    public Timer refreshTimer;
    public TextView statusText;
    /**
     * Set to "input" when showDialog picks a digit or character entry layout, and reset to empty
     * at the start of every showDialog call.
     */
    public String inputMode;
    public TimerTask updateTask;

    /**
     * Re-syncs the screen with state held on app. Each optional step has its own try, so a failure
     * in one (for example a bad pending command) is logged and the later steps still run. The
     * outer catch logs anything else.
     */
    public void refreshState() {
        try {
            updateAddressLayouts();
            // Only for an order in status 1, the address line shows a formatted position. It comes
            // from the order's own tracker when it has one, otherwise from the app's current
            // position.
            if (app.currentOrder != null && app.currentOrder.status == 1) {
                String address;
                if (app.currentOrder.tracker == null) {
                    address = String.valueOf(app.formatPosition(app.getPosition(true, false)));
                } else {
                    address = String.valueOf(app.formatPosition(app.currentOrder.tracker.getPosition(true, false)));
                }
                setAddressText(address);
            }

            if (app.pendingMessage.length() > 0) {

                try {
                    showMessage(app.pendingMessage);
                } catch (Exception e) {
                    app.logError(e);
                }
            }
            if (app.pendingCommand.length() > 0) {
                try {
                    app.processCommand(app.pendingCommand);
                } catch (Exception e) {
                    app.logError(e);
                }
            }
            System.out.println(String.valueOf("app.buttonNaEkrane.length" + app.buttonNaEkrane.length()));
            // A non-empty buttonNaEkrane means a button set is waiting. The status bar goes to
            // "star" mode, updateStartButton is called with false and the buttons are rebuilt from
            // that text. An empty value calls updateStartButton with true instead.
            if (app.buttonNaEkrane.length() > 0) {
                try {
                    if (app.statusBar != null) {
                        app.statusBar.setMode("star");
                        updateStartButton(false);
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
                try {
                    createButtons(app.buttonNaEkrane);
                } catch (Exception e) {
                    app.logError(e);
                }
            } else {
                updateStartButton(true);
            }
            if (app == null) throw new NullPointerException();
        } catch (Exception e) {
            app.logError(e);
        }
    }


    /**
     * Builds and routes an order or message dialog. items are "label:command" pairs and bp is
     * "id:class", where id decides whether the dialog is shown at once or handed to a countdown.
     * The message text may carry markers that choose the layout or skip the dialog entirely. Any
     * exception aborts the rest of the build and is logged.
     */
    public void showDialog(final String message, final String[] items, final String bp, final int sound, final String note, final String class_view, final String size) {
        try{
            app.prepareDialog();
            String t = message;
            // Only the text after the first "=random" marker is kept, so "abc=randomPick up"
            // becomes "Pick up".
            if (t.contains("=random")) {
                t = t.split("=random")[1];
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int w_display = metrics.widthPixels;
            int h_display = metrics.heightPixels;
            String id="";
            String cl="";
            // With no colon in bp, id and cl stay empty, which later routes to the branch that
            // shows the dialog immediately. "30:otkaz" gives id "30" and cl "otkaz".
            if(bp.split(":").length>1){
                id= bp.split(":")[0];
                cl= bp.split(":")[1];

            }
            // A new OfferThread is made only for a real id (neither empty nor "-1"), and only when
            // no thread exists or the old one has finished. A running thread is left alone.
            if (!id.equals("") && !id.equals("-1")) {
                if (app.pollingThread == null) {
                    System.out.println("sl=null");
                    app.pollingThread = new PollingThread(bp, app);
                } else {
                    if(!app.pollingThread.isAlive()) {
                        app.pollingThread = new PollingThread(bp, app);
                    }
                }
            }
            final String title= app.getStr(R.string.message);
            app.messageDialog = new Dialog(Worksheet.this);
            inputMode ="";
            // In the photo form, the text before '@' is "key=value" and the text after it becomes
            // the message. "id_foto=7@Pick up" stores "7" as id_foto and continues with "Pick up".
            // It also shows the photo layout and starts the photo timer with bp.
            if(t.contains("id_foto=")) {
                String[] arrInString=t.split("@");
                String arrInString2=arrInString[0];
                String[] arrStr2=arrInString2.split("=");
                String id_foto=arrStr2[1];
                app.setPref("id_foto",id_foto);
                t=arrInString[1];
                RelativeLayout RelativeLayoutFoto=(RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                RelativeLayoutFoto.setVisibility(RelativeLayout.VISIBLE);
                app.statusBar.setIndicator("GPRS");
                startPhotoTimer(bp);
            }
            // The first matching marker wins. inputdigit uses customdialog3 and inputchar uses
            // customdialog4, and both set inputMode to "input". inputsms sends an SMS and shows no
            // dialog. Anything else uses customdialog2.
            if (t.contains("inputdigit=")){

                t=t.replace("inputdigit=","");
                app.messageDialog.setContentView(R.layout.customdialog3);
                inputMode ="input";

            } else {

                if (t.contains("inputchar=")){
                    t=t.replace("inputchar=","");
                    app.messageDialog.setContentView(R.layout.customdialog4);

                    inputMode ="input";

                } else {
                    if (t.contains("inputsms=")){
                        t=t.replace("inputsms=","");
                        // The SMS payload must be exactly "phone;text;price". Any other field
                        // count sends nothing, and the method returns in both cases.
                        String[] arr_t_parthone=t.split(";");
                        if(arr_t_parthone!=null
                                &&arr_t_parthone.length==3){
                            String phone=arr_t_parthone[0];
                            String sms=arr_t_parthone[1];
                            String price_podacha=arr_t_parthone[2];
                            sendSms(phone,sms,price_podacha);
                        }
                        return;

                    } else {
                        app.messageDialog.setContentView(R.layout.customdialog2);
                    }
                }
            }

            app.messageDialog.setTitle(title);
            // the prepared text is shown, the raw one goes to the countdown
            String dialogText=app.prepareText(t);

            LinearLayout mainLayout=(LinearLayout) app.messageDialog.findViewById(R.id.mainLayout);
            LinearLayout rowToMakeInvisible=(LinearLayout) app.messageDialog.findViewById(R.id.contentPanel2);

            ViewGroup.LayoutParams mainLayoutParams = mainLayout.getLayoutParams();

            // Dialog width comes from the screen: 98% in landscape, 96% in portrait on API 23 and
            // above, 90% on older versions. A 1080-pixel portrait screen on API 28 gives
            // 1080*96/100 = 1036.
            int width=w_display;
            if(w_display>h_display){
                width=width*98/100;
            } else {
                if(Build.VERSION.SDK_INT >= 23) {
                    width = width * 96 / 100;
                } else {
                    width = width * 90 / 100;
                }
            }

            mainLayoutParams.width = width;

            String podacha= app.getStr(R.string.podacha);

            // The text is split on the localized podacha label. Exactly two parts means the label
            // occurs once, so the distance row shows the label plus the trimmed tail. Zero or
            // several occurrences hide the row.
            String[] arrInfoDistanceT=dialogText.split(podacha);
            if (arrInfoDistanceT.length==2) {
                rowToMakeInvisible.setVisibility(LinearLayout.VISIBLE);
                TextView distanceView = (TextView) app.messageDialog.findViewById(R.id.distance);

                String info_distance=arrInfoDistanceT[1];
                info_distance=info_distance.trim();

                distanceView.setText(podacha+" "+info_distance);
                // Font size shrinks with the length of the whole dialog text, not just the
                // distance part. Under 150 characters it is 20sp, under 255 it is 17sp, under 500
                // it is 12sp, otherwise 8sp, so a 300-character text gets 12sp.
                int lenAdress= dialogText.length();
                if(lenAdress<150){
                    distanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }else {
                    if(lenAdress<255){
                        distanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    } else {
                        if(lenAdress<500){
                            distanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        } else {
                            distanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                        }
                    }
                }
                distanceView.setWidth(width);
            } else {
                rowToMakeInvisible.setVisibility(LinearLayout.GONE);
            }
            TextView adressView = (TextView) app.messageDialog.findViewById(R.id.text);
            // findPhone looks for a number in the address part. When the address contains it, the
            // text is split around that number as a regex. What follows the number becomes the
            // call button's label and the value given to PhoneClickListener, and what precedes it
            // becomes the address. Errors in this block are logged and the dialog is still built.
            String nomertel= app.findPhone(arrInfoDistanceT[0]);
            if(arrInfoDistanceT[0].contains(nomertel)) {
                try {
                    String[] arrtel = arrInfoDistanceT[0].split(nomertel);
                    LinearLayout LinearLayouttel = (LinearLayout) app.messageDialog.findViewById(R.id.TableLayouttelDialog);
                    Button buttontel = (Button) app.messageDialog.findViewById(R.id.buttontelDialog);
                    LinearLayouttel.setVisibility(LinearLayout.VISIBLE);

                    final String n2 = arrtel[1];
                    buttontel.setText(arrtel[1]);
                    buttontel.setTextSize(22);

                    buttontel.setOnClickListener(new PhoneClickListener(this, n2));
                    adressView.setText(arrtel[0].replace(nomertel, "").trim());
                } catch (Exception e) {
                    app.logError(e);
                }
            } else {
                // With no phone number in the text, the whole trimmed address part is rendered
                // through showFormattedText.
                String adressT=arrInfoDistanceT[0].trim();
                showFormattedText(adressT,adressView);
            }

            adressView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            adressView.setWidth(width);

            int x = items.length;

            String prinyat = app.getStr(R.string.buttons);
            String slider= app.getStr(R.string.slider);
            // The pref_beru pref chooses between the slider control and buttons, and defaults to
            // the buttons label. In slider mode buttons2 is not rebuilt and no refusal button is
            // picked.
            String sl= prefs.getString(("pref_beru"), prinyat);
            Button btnOtkazButton = null;
            if(sl.equals(slider)) {
                setupSlider(items, app.messageDialog);
            } else {

                buttons2 = new Button[x];
                for (int i = 0; i < x; i++) {
                    // Every item must contain a colon, since both halves are read. Here cls is
                    // re-read from bp and needs a colon in bp as well.
                    String[] n_k = items[i].split(":");
                    String name = n_k[0];
                    String koman = n_k[1];
                    String cls = bp.split(":")[1].toString();
                    Button btn = new Button(Worksheet.this);

                    btn.setText(name);
                    btn.setBackgroundResource(R.drawable.button_background);
                    btn.setTextColor(Color.WHITE);
                    btn.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80, getResources().getDisplayMetrics()));
                    // A command containing the bp class or "otkaz=" marks the refusal button. If
                    // several match, the last one is kept, and it is later handed to the
                    // countdown.
                    if (koman.contains(cls) || koman.contains("otkaz=")) {
                        btnOtkazButton = btn;
                    }
                    RelativeLayout.LayoutParams glp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    int margin_left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

                    // Several buttons share the dialog width, each minus a 2dp margin. With width
                    // 1036, 3 buttons and density 3, each gets 1036/3 - 6 = 339 pixels. Labels
                    // longer than 20 characters drop to 13sp.
                    if (x > 1) {
                        int w = width / x - margin_left;
                        btn.setWidth(w);
                        if (name.length() > 20) {
                            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        } else {
                            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        }
                    } else {
                        btn.setWidth(width);
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    }
                    btn.setOnClickListener(new ButtonClickListener(this, koman, name));

                    try {
                        buttons2[i] = btn;
                        // Buttons go into buttonLayout only when size is empty. Otherwise they are
                        // kept only in buttons2, and arrangeButtonGrid is then called with size
                        // and the screen dimensions.
                        if (size.equals("")) {
                            LinearLayout lv = (LinearLayout) app.messageDialog.findViewById(R.id.buttonLayout);
                            lv.addView(btn);
                            lv.invalidate();
                        }
                    } catch (Exception  e) {
                        app.logError(e);
                    }

                }
                arrangeButtonGrid(size, w_display, h_display);
            }

            final Button finalBtnOtkaz = btnOtkazButton;
            app.messageDialog.setOnKeyListener(new DialogKeyListener(this,bp,items));

            // The dialog cannot be dismissed by back or by an outside touch. Key presses go to
            // DialogKeyListener with bp and items instead.
            app.messageDialog.setCancelable(false);


            // With an empty id the dialog is shown directly. With "-1", or with a numeric id, an
            // OfferCountdown is created instead; a numeric id is parsed as its time argument. If
            // an offer is already active, nothing happens. offerActive is set before the countdown
            // is created so that a second offer arriving meanwhile returns early. Only button mode
            // passes the refusal button to the countdown.
            if (id.equals("") || id.equals("-1")) {
                if (!id.equals("-1")) {
                    app.messageDialog.show();
                } else {
                    if (app.offerActive) {
                        return;
                    } else {
                        if (app != null) {
                            app.offerActive = true;
                            app.offerCountdown = new OfferCountdown(app, null, -1, title, sound, note, class_view, t);
                        } else throw new NullPointerException();
                        return;
                    }
                }
            } else {
                int tm = Integer.parseInt(bp.split(":")[0].toString());
                if (app.offerActive) {
                    return;
                } else {
                    if (app != null) {
                        app.offerActive = true;
                        if (!(sl.equals(slider))) {
                            app.offerCountdown = new OfferCountdown(app, finalBtnOtkaz, tm, title, sound, note, class_view, t);
                        } else {
                            app.offerCountdown = new OfferCountdown(app, null, tm, title, sound, note, class_view, t);
                        }
                    } else throw new NullPointerException();
                }
            }

        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Entry point for a server message. adres is the display text, which may hold several
     * addresses separated by ';'. is_order is either a semicolon-separated action list or a JSON
     * object. It is synchronized so that two messages cannot interleave their parsing and dialog
     * routing on this instance.
     */
    public synchronized void handleMessage(String adres, String is_order,
                                           String note, String idoffer,String size) {
        try{
            String message_prinyato_adresa=app.getStr(R.string.key_adress_accepted);
            String message_order_cancel=app.getStr(R.string.key_order_cancel);
            String message_order_cancel2=app.getStr(R.string.key_order_cancel);
            // An address-accepted message resets the taxometer and starts the shift. When
            // show_po_adresu_prinyato is 0, it toasts the text, confirms the matching orders,
            // resets the order and returns. Otherwise it falls through to the normal dialog
            // handling below.
            if (adres.contains(message_prinyato_adresa)|| is_order.contains("po_adresu_prinyato")) {
                resetTaxometer();
                startShift();
                if (app.getPrefInt("show_po_adresu_prinyato") == 0) {
                    try {
                        Toast mToast = Toast.makeText(app, adres.toUpperCase(), Toast.LENGTH_LONG);
                        mToast.show();
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    try {
                        String[] arrPoAdr=is_order.split(";");
                        // The last entry is never examined. For
                        // "x:15;po_adresu_prinyato:42;sound:3" only the second entry matches, so
                        // "02:42" is sent.
                        for(int s=0;s<arrPoAdr.length-1;s++){
                            String chenel_po_adr=arrPoAdr[s];
                            if(chenel_po_adr.contains(message_prinyato_adresa)|| chenel_po_adr.contains("po_adresu_prinyato")){
                                String[] arr_poadr=chenel_po_adr.split(":");
                                String id_zakaza= arr_poadr[1];
                                String can="02"+":"+id_zakaza;
                                app.sendCommand(can);
                            }
                        }

                        resetOrder();
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    return;
                }
            } else if (adres.contains(message_order_cancel) || adres.contains(message_order_cancel2)
                    || is_order.contains("ok snyat") || is_order.contains("ok otmenen")) {
                // On a cancel message the status bar switches to "gprs" mode only when no offer id
                // came with it. The order view is cancelled in every case, and "ok otmenen" also
                // runs onOrderCancelled and deactivates the order panel.
                if ("".equals(idoffer)) {
                    app.statusBar.setMode("gprs");
                }
                cancelOrderView();
                if (is_order.contains("ok otmenen")) {
                    onOrderCancelled();
                    if (app.orderPanel != null) {
                        app.orderPanel.setActive(false);
                    }
                }
            }
            String[] view_order;
            // An empty address only resets the order and shows nothing. Any other address clears
            // notifications and builds a dialog.
            if (adres.equals("")) {
                resetOrder();
            } else {
                app.clearNotifications();

                view_order=is_order.split(";");
                String size2 = "";
                // a "razmer=" entry carries the size and is not a button
                if (is_order.contains("razmer")) {
                    // The filtered array is one shorter than the list, so exactly one razmer entry
                    // is expected. "a:1;razmer=big;b:2" gives ["a:1","b:2"] with size2 "big".
                    int b = view_order.length - 1;
                    int cnt2 = 0;
                    String[] in2 = new String[b];
                    for (int i = 0; i < view_order.length; i++) {
                        if (!view_order[i].contains("razmer")) {
                            in2[cnt2] = view_order[i];
                            cnt2++;
                        } else {
                            size2 = view_order[i].split("=")[1];
                        }
                    }
                    view_order = in2;

                }

                String type="";
                String id_order="";
                int soundRing = 999;
                String[] adresStars=null;
                // In JSON form, buttons_stars becomes the action list and buttons becomes
                // adresStars, and type, id_order and sound are read as well. Entries without a
                // colon stay null. On a parse failure the error is logged and the semicolon split
                // is kept.
                if(is_order.startsWith("{")) {

                    try {

                        JSONObject root = new JSONObject(is_order);
                        JSONArray array =  root.getJSONArray("buttons_stars");
                        JSONArray array2 =  root.getJSONArray("buttons");
                        adresStars=new String[array2.length()];
                        for (int i = 0; i < array2.length(); i++) {
                            String line =(String)array2.getString(i);
                            if(line.contains(":")) {
                                adresStars[i] = line;
                            }
                        }
                        String[] stars=new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            String line =(String)array.getString(i);
                            if(line.contains(":")) {
                                stars[i] = line;
                            }

                        }
                        view_order = stars;
                        type = root.getString("type");
                        id_order = root.getString("id_order");
                        soundRing = root.getInt("sound");
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
                // When there is more than one action and the last one is "sound:N", N becomes the
                // ring number and that entry is dropped. ["a:1","b:2","sound:5"] gives sound 5
                // with ["a:1","b:2"]. Without such an entry the sound stays 999.
                String sound = view_order[view_order.length - 1];
                if (view_order.length > 1) {
                    if ((sound.contains("sound:"))) {
                        String[] s = sound.split(":");
                        soundRing = Integer.parseInt(s[1]);
                        int b = view_order.length - 1;
                        String[] in = new String[b];
                        int i;
                        for (i = 0; i < view_order.length - 1; i++) {
                            in[i] = view_order[i];
                        }
                        int b2 = view_order.length - 1;
                        String[] in2 = new String[b2];
                        view_order = in;

                    }
                }



                String prov_driver = app.getPref("p");
                String[] arr_adres=adres.split(";");
                // A "stars" type opens the rating screen. Several addresses with a single action
                // open a choice dialog. Otherwise the choice depends on the price-confirm settings
                // and the action count.
                if(type.equals("stars")){
                    openRatingActivity(adres,view_order,adresStars,note,soundRing,id_order);
                } else {
                    if (arr_adres.length > 1&&view_order.length == 1) {
                        showChoiceDialog(arr_adres, view_order[0], note, soundRing);
                    } else {
                        // Price confirmation needs the feature on, a non-empty "p" pref and an
                        // accept-like first action. "p" is stripped of parentheses and split on
                        // commas. Two values lead to showPriceConfirm with empty price and
                        // distance. Any other count saves the offer and falls back to showDialog.
                        if (app.priceConfirmEnabled && !prov_driver.equals("")&& (view_order[0].contains("prinyat") ||
                                view_order[0].contains("beru_predv") || view_order[0].contains("dau=") || view_order[0].contains("dau_gorb="))) {

                            app.priceConfirmText = "";
                            String pday = app.getPref("p");
                            pday = pday.replace("(", "");
                            pday = pday.replace(")", "");
                            String[] arr_pday = pday.split(",");
                            if (arr_pday != null && arr_pday.length == 2) {
                                String pricePN="";
                                String distancePN="";
                                app.showPriceConfirm(Worksheet.this, adres, view_order, note, soundRing, pricePN, distancePN, size2);
                            } else {
                                app.saveOffer(adres);
                                // The arguments shift against showDialog's names: note is passed
                                // as bp, idoffer as note, size as class_view and size2 as size.
                                showDialog(adres, view_order, note, soundRing, idoffer, size, size2);
                            }

                        } else {

                            // Only a two-action offer whose first action is an accept saves the
                            // offer and uses showDialog. One action, three actions and other
                            // two-action cases go to showDialog2. More than three actions save the
                            // offer first and then also use showDialog2.
                            if (view_order.length == 2) {
                                if (view_order[0].contains("prinyat") ||
                                        view_order[0].contains("beru_predv")) {
                                    app.saveOffer(adres);

                                    showDialog(adres, view_order, note, soundRing, idoffer, size, size2);
                                } else {
                                    showDialog2(adres, view_order, note, soundRing, idoffer, size, size2);
                                }
                            } else {
                                if (view_order.length == 3) {
                                    showDialog2(adres, view_order, note, soundRing, idoffer, size, size2);
                                } else {
                                    if (view_order.length == 1) {
                                        showDialog2(adres, view_order, note, soundRing, idoffer, size, size2);
                                    } else {
                                        if (view_order.length > 3) {
                                            app.saveOffer(adres);
                                            if (size2.equals("")) {
                                                showDialog2(adres, view_order, note, soundRing, idoffer, size, size2);
                                            } else {
                                                showDialog2(adres, view_order, note, soundRing, idoffer, size, size2);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }

                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }
    /**
     * Runs when a map point is clicked. It acts only while the tochka_najata pref is true and
     * coord differs from the stored on-screen point text, and it clears that flag in either
     * branch. The routeTarif flag in the tax_data file chooses the branch.
     */
    public void handleClickedPoint(String coord) {
        try{
            if(app.getFileBool("routeTarif","tax_data")) {
                String nparkevp = coord;
                String toch = app.getPref("tochka_text_na_ekrane");
                if (app.getPrefBool("tochka_najata")) {
                    if (!nparkevp.equals(toch)) {
                        String kt = app.getStr(R.string.clicked_point);
                        // In route-tariff mode, the current route price, podacha price and zone
                        // ids are snapshotted into tmp_* entries of tax_data, calcPriceTochka is
                        // set, and the click is logged with the stored point coordinates.
                        app.pointPriceCalculated = true;
                        app.routePrice = app.currentRoutePrice;
                        app.podachaPrice = app.getPodachaPrice();
                        app.zoneIds = app.currentZoneIds;
                        app.setFilePref("tmp_id_cur_zones", app.zoneIds, "tax_data");
                        app.setFilePref("tmp_price_podacha", String.valueOf(app.podachaPrice), "tax_data");
                        app.setFilePref("tmp_price_route", String.valueOf(app.routePrice), "tax_data");
                        app.setPref("calcPriceTochka", "true");
                        app.writeLog(kt + " " + coord+" lat="+app.getPrefDouble("tochka_lat")+" lon="+app.getPrefDouble("tochka_lon"));
                        app.setPref("tochka_najata", "false");
                    }
                }
            } else {
                String nparkevp = coord;
                String toch = app.getPref("tochka_text_na_ekrane");
                if (app.getPrefBool("tochka_najata")) {
                    if (!nparkevp.equals(toch)) {
                        app.setPref("tochka_najata", "false");
                        // Otherwise the extra address price is added to pricePN and saved, but
                        // only if the current order is not far from the point. When it is far, the
                        // distance threshold and the point coordinates are logged instead, and no
                        // price is added.
                        if (!app.currentOrder.isFarFromPoint()) {
                            app.writeLog("прибавили " + app.extraAddressPrice + " за промежуточный адрес при нажатии завершить точку");
                            app.pricePN += app.extraAddressPrice;
                            app.savePref("pricePN", String.valueOf(app.pricePN));
                        } else {
                            Double dist_no_dop_adres = app.getPrefDouble("dist_no_dop_adres");
                            String tochka_lon = app.getPrefText("tochka_lon");
                            String tochka_lat = app.getPrefText("tochka_lat");
                            app.writeLog("не прибавили " + app.extraAddressPrice + " за промежуточный адрес потому что более " + dist_no_dop_adres + "м от адреса tochka_lon=" + tochka_lon + " tochka_lat=" + tochka_lat);
                        }
                    }
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Static entry for callers that hold a Worksheet reference; it only fits the map markers of
     * that instance.
     */
    public static void refreshView(Worksheet ctxWorksheet) {
        ctxWorksheet.fitMarkersInView();
    }
    /**
     * The previous panel is hidden before the references are rebound, so switching between the two
     * view sets never leaves the old panel visible. The chat_s_klientom pref selects the "2" set.
     * The new panel's visibility is not changed here.
     */
    public void initTimeViews() {
        if (actionPanel != null) {
            actionPanel.setVisibility(View.GONE);
        }
        if (app.getPrefBool("chat_s_klientom") == true) {
            addressText = (TextView) findViewById(R.id.textdebug2);
            statusText = (TextView) findViewById(R.id.texttime2);
            actionPanel = (LinearLayout) findViewById(R.id.RelativeLayoutTime2);
        } else {
            addressText = (TextView) findViewById(R.id.textdebug);
            statusText = (TextView) findViewById(R.id.texttime);
            actionPanel = (LinearLayout) findViewById(R.id.RelativeLayoutTime);
        }
    }
    /**
     * The tile source is replaced only when the map and the tile factory exist, the "mapType" pref
     * differs from mapType, the map is visible or its visibility is unset, and buttonNaEkrane is
     * non-empty. mapType itself is not updated here. postInvalidate lets the redraw be requested
     * from any thread.
     */
    public void updateMapSource() {
        try {
            if (mapView != null && app.tileSourceFactory != null && !mapType.equals(app.getPref("mapType"))) {
                String vis = app.getPref("map_view_visible");
                if (vis.equals("") || vis.equals("visible")) {
                    if (!app.buttonNaEkrane.equals("")) {
                        mapView.setTileSource(app.tileSourceFactory.getTileSource());
                        mapView.postInvalidate();
                    }
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Uses the dark navigation arrow by default and the white one in "night_map" mode. The same
     * bitmap is used for both overlay icons and for the single icon.
     */
    public void updateNavIcon() {
        if (mapView != null) {
            Bitmap my_navigation_route = ((BitmapDrawable) mapView.getContext().getResources().
                    getDrawable(R.drawable.twotone_navigation_black_48)).getBitmap();
            String map_view_mode=app.getPref("map_view_mode");
            if(map_view_mode.equals("night_map")) {
                my_navigation_route = ((BitmapDrawable) mapView.getContext().getResources().
                        getDrawable(R.drawable.round_navigation_white_48)).getBitmap();
            }
            if (locationOverlay != null) {
                locationOverlay.setIcons(my_navigation_route,my_navigation_route);
                locationOverlay.setIcon(my_navigation_route);
            }
        }
    }


    /**
     * Reads the default display metrics into a local object. Any failure is logged through app.
     */
    public void measureDisplay() {
        try{
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } catch (Exception e){
            app.logError(e);
        }
    }
}
