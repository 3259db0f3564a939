/*
 * Builds and refreshes the bottom row of order-action buttons on the driver's work screen, and
 * offers a helper that decodes a bitmap from a file. createButtons reads a string of
 * "caption:action" entries separated by ';' and turns each entry into a button. Each button's
 * click either places or forwards a call, asks to finish the order, starts downtime, or sends the
 * action to the server and then records local coordinates. The public fields hold view references,
 * timers, map markers and screen measurements that these methods and the application object read
 * and update, and the instance field lets click handlers reach the activity.
 *
 * Runs the driver's main work screen: it turns server question strings into a dialog with answer
 * buttons, shows incoming order messages in the order text, the log and a call or map button,
 * converts a captured photo into Base64 strings, and in onCreate brings back the shift, work and
 * preorder timers from stored settings. Almost all shared state lives on the application object,
 * which onCreate binds along with the static instance; showDialog2, showMessage and encodePhoto
 * all rely on that binding. Question text and answers carry inline markers, which showDialog2
 * strips before it picks a layout, builds one button per answer and then either shows the dialog
 * or hands it to a request task.
 *
 * Turns text and JSON messages held on the shared application object into order dialogs, action
 * buttons, map state and route-price bookkeeping for the driver screen. handleMessage parses an
 * incoming message and its semicolon-separated action list, removes size and sound entries, and
 * picks a dialog route from the number and content of the actions. showDialog then builds the
 * dialog, its phone row and its buttons, and hands timed offers to an OfferCountdown. refreshState
 * replays pending messages, commands and button sets stored on app, and the map helpers swap the
 * tile source and the location icon. Nearly all state lives on app and prefs, so both must be set
 * before any method here runs.
 *
 * Driver-side taxi screen that keeps a map with car, client and address markers, rotates it by
 * compass or GPS bearing, runs per-second order clocks, takes photos and answers order dialogs.
 * Location fixes enter through updateLocation and compass readings through onCompassChanged; both
 * read and write the map state shared in the fields. Clock work runs on java.util.Timer threads
 * and reaches views only through handler posts. takePhoto depends on hasFreeStorage running first,
 * because that call is what sets storagePath.
 *
 * Activity that builds the driver's order screen and its dialogs. It lays buttons out in a grid,
 * renders server text that carries inline style blocks, places phone calls, and shows alert,
 * confirm, navigation, rating, slider and choice dialogs. Most user choices are sent to the server
 * through app.sendCommand with an "01:", "02:" or "05:" prefix. The slider and choice handlers
 * then wake the shared app.pollingThread by clearing its message and interrupting and notifying it
 * under its monitor. Shared state such as orderActive, orderType and the trip totals lives on the
 * OsmandApplication in app.
 *
 * Runs the driver's order screen: it sends SMS messages and reports their sent and delivered
 * results to the server, and keeps the map overlays and order layouts visible or hidden to match
 * the application's order state. Most state lives in the shared OsmandApplication held in app,
 * which this activity reads and writes. View changes that may start off the UI thread go through
 * handler.post. The downtime flow has a set order: startDowntime either starts counting or
 * re-shows the dialog built by showDowntimeDialog, and that dialog's buttons set busy, stop the
 * timers or file an extra address with the server.
 *
 * Runs the driver's order screen: it sets up an osmdroid map with a location overlay and compass,
 * rotates the map to match GPS bearing, and offers an order context menu whose item ids 1–11 are
 * built in onCreateContextMenu and handled in onContextItemSelected. Almost all work goes through
 * the shared OsmandApplication in app, which holds preferences, order state, the taxometer
 * service, logging and server commands, so app must be set before any callback here runs. initMap
 * must run before the map helpers, because they all return early while mapView is null, and
 * onDestroy sets it back to null. Photo and speech results come back through onActivityResult,
 * which uses values saved earlier by startPhotoTimer.
 *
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
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.IOrientationConsumer;
import org.osmdroid.views.overlay.compass.IOrientationProvider;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import phasedseekbar.PhasedSeekBar;
import sidemenu.SidemenuSampleActivity;
import unnamed.ButtonClickListener;
import unnamed.DialogCountdown;
import unnamed.DialogKeyListener;
import unnamed.LocationTracker;
import unnamed.MapStyleColors;
import unnamed.MessageListLoader;
import unnamed.OfferCountdown;
import unnamed.OkDialogListener;
import unnamed.PhoneClickListener;
import unnamed.PollingThread;
import unnamed.ServiceStarter;
import unnamed.SliderAdapter;
import unnamed.SliderInteractionListener;
import unnamed.StringUtils;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * This activity also receives date, time, location and compass callbacks. onCreate picks the
 * portrait or landscape layout by comparing display height with width.
 *
 * Receives date, time, location and compass callbacks through the interfaces it implements; most
 * methods catch their own exceptions and log them through app instead of letting them reach the
 * framework.
 */
public class Worksheet extends Activity  implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener  , LocationListener, IOrientationConsumer{
    /**
     * Click handlers pass it to makeCall as the activity to call from.
     *
     * Set by every onCreate to the newest instance and kept until the next onCreate replaces it.
     *
     * Static handle used as the owner window when hasFreeStorage posts its low-space message.
     *
     * Static handle to the activity, used as the Context for the rating intent and the dialog
     * countdown.
     *
     * Passed as the owner to app.showMessage; if it is still null, those messages get a null
     * owner.
     *
     * Static reference that dismissDialog reads to check isFinishing, so it must be assigned
     * before that method is called.
     */
    public static Worksheet instance;
    /**
     * Holds the latest downtime dialog; showDowntimeDialog dismisses the old one before replacing
     * it, so only one is kept.
     */
    public Dialog dialog;
    public TextView hintView;
    public TextView delayText;
    public Timer elapsedTimer;
    public Timer pollTimer;
    public TimerTask pollTask;
	public TimerTask refreshTask;
    public Timer refreshTimer;
    public int photoSecondsPassed;
    public Button mapButton;
    public RelativeLayout mapLayout;
    public LinearLayout actionPanel;
    /**
     * Compared against the "mapType" pref in updateMapSource to decide whether the tile source
     * needs replacing.
     */
    public String mapType;
    public ProgressDialog progressDialog;
    public Button startButton;
    public RelativeLayout buttonOverlay;
    public Calendar calendar;
    public DatePickerDialog datePicker;
    public TimePickerDialog timePicker;
    public Button startTaxometrButton;
    public SharedPreferences prefs;
    public MapView mapView;
    public Marker carMarker;
    /**
     * Holds the client marker, or the address marker when there is no client position. While it is
     * non-null updateMarkers returns at once, so removeMarkers must clear it before markers can be
     * rebuilt.
     */
    public Marker clientMarker;
    /**
     * Second address marker, made only when the client and address positions are more than 100
     * apart as measured by app.distance.
     */
    public Marker addressMarker;
    public MyLocationNewOverlay locationOverlay;
    public Button[] buttons;
    /**
     * Set to "input" when showDialog picks a digit or character entry layout, and reset to empty
     * at the start of every showDialog call.
     */
    public String inputMode;
    /**
     * Rebuilt by each showDialog2 call, with one button per answer in answer order.
     *
     * dialogButtons holds the action buttons that showDialog built most recently, including those
     * that are stored here and not added to the dialog layout.
     */
    public Button[] dialogButtons;
    /**
     * True between onPause and the next onResume.
     */
    public boolean dialogShown;
	/**
	 * onOrientationChanged acts only while this stays below 0.01.
	 *
	 * Holds the latest GPS speed; onLocationChanged rotates the map only when it is at least 0.01.
	 */
	public float speed;
	public float slope;
    /**
     * Filled by showChoiceDialog with the "label:command" entries that follow the title; the item
     * click handler reads the command part again by index.
     */
    public String[] choices;
    public String[] choiceLabels;
    // UI views
    public TextView logView;
    public TextView statusText;
    public OsmandApplication app;
    public Runnable delayedTask500;
    /**
     * Set to 15 percent of the display height, truncated. For example, a 1920-pixel-high display
     * gives 288.
     */
    public int buttonHeight;
    /**
     * Runnables posted on the next resume; see onResume.
     */
    public Runnable delayedTask300;
    public TimerTask clockTimerTask;
    public GpsMyLocationProvider gpsController;
    /**
     * Constructed with the activity, so it posts to the thread that created the activity.
     *
     * Bound to the thread that creates the activity; timer tasks post view updates through it
     * because Timer callbacks run on their own thread.
     *
     * Created when the activity is constructed, so posted Runnables run on that thread's looper;
     * view updates are routed through it.
     */
    public Handler handler = new Handler();
    /**
     * Set true only when onCreate finds the display height is not greater than its width, which is
     * the case that loads worksheet_h.
     *
     * Decides whether the address-setting layout and the total text are shown in the order-state-4
     * branch of updateAddressLayouts.
     */
    public boolean landscape=false;
    public boolean startOrder = false;
    /**
     * Holds the display height in pixels once createButtons has measured the screen.
     *
     * onCreate sets this to the display height in pixels, and buttonHeight is derived from it.
     */
    public int displayHeight = 0;
    /**
     * Used by the slider as the swipe threshold: a swipe must cover more than a quarter of this
     * width.
     */
    public int screenWidth=0;
    /**
     * Filled in onCreate from the preference stored under pr_password.
     */
    public String password="";
    /**
     * Filled in onCreate from the preference stored under pr_server.
     */
    public String server="";
    /**
     * Filled in onCreate from the preference stored under pr_gnomer.
     */
    public String gnomer="";
    public String pendingOrderId="";
    public boolean closeOrder = false;
    /**
     * The current choice dialog; showChoiceDialog calls dismissDialog() before replacing it.
     */
    public AlertDialog alertDialog = null;
    public TextView addressText;
    public String lastError="";
    /**
     * createButtons measures the display only while this is zero; nothing changes it.
     */
    public int displayMeasured = 0;
    /**
     * Filled in onCreate from the preference stored under pr_login.
     */
    public String login="";
    /**
     * Request code matched in onActivityResult to tell a camera result apart from the speech
     * result, which uses 3000.
     */
    public int photoRequestCode = 1888;
    public String photoPath="";
    public int mapMode = 2;
    /**
     * Set to true by the dialog's dismiss button; while true, startDowntime re-shows the stored
     * dialog instead of starting a new downtime count.
     *
     * Set back to false by stopIdleTimer when the idle period ends.
     */
    public volatile boolean busy = false;
	public float azimuth=0;
	public float gpsSignaled = 0;
	public float gpsAccuracy = 0;
	/**
	 * Degrees subtracted from the bearing before the map is rotated.
	 *
	 * Screen rotation in degrees (0, 90, 180 or 270), set in onResume from the display rotation.
	 */
	public int compassOffset = 0;
	public InternalCompassOrientationProvider listener = null;
    public Float bearingValue=0.0f;

    public Button priceButton;
    public RelativeLayout extraAddressLayout;
    /**
     * showDialog2 resets this before it builds the buttons. If something sets it before the dialog
     * is shown, app.onDialogFinished runs straight after show.
     */
    public boolean finishing = false;
    public String stop = "";
    public String[] labels;
    public String[] values;
    /**
     * Parsed from the "orient" setting with Boolean.valueOf, so null or any text other than a
     * case-insensitive "true" gives false.
     *
     * When false, refreshMapOverlays tints the orientation button with the primary style color.
     */
    public boolean followBearing;

    public Timer clockTimer;
    public TimerTask updateTask;

	public Timer updateTimer;
	public Button actionButton;
	public boolean started = false;
	public boolean paused = false;
	public int selectedIndex = 0;
	public String lastMessage = "";
	public String lastStatus = "";
	/**
	 * Written by hasFreeStorage and read by takePhoto right after, to place the photo file.
	 */
	public String storagePath = "";
	// while set, the map is not re-centered on new positions
	/**
	 * While true, updateLocation moves the car marker but leaves the map orientation as it is.
	 *
	 * Volatile flag that is true while a finger is on the map; it keeps showClientPosition from
	 * panning under the user's gesture.
	 */
	public volatile boolean mapTouched = false;
	/**
	 * Wall-clock millis of the last map refresh; 0 means never, so the next location fix always
	 * refreshes.
	 */
	public long lastMapUpdate = 0L;
	/**
	 * These four feed the GeomagneticField in onOrientationChanged; until set they are all zero.
	 */
	public float currentLatitude = 0.0F;
	public float currentLongitude = 0.0F;
	public float currentAltitude = 0.0F;
	public long currentFixTime = 0L;

	/**
	 * Set by setupSlider and reset to the middle phase when a swipe is released short of an end.
	 */
	public PhasedSeekBar phasedSeekBar;

    public TimerTask mTimerTask;
    public String messageText = "";
    /**
     * Stays empty until onCreate loads it from a string resource.
     */
    public String expectMessage = "";
    public String pendingText = "";

	public Button addressButton;
	public TextView timerView;
	public float currentBearing;

    public String orientation = "";

    /**
     * Reads the whole file into a heap buffer sized to the channel length, then decodes that
     * buffer's backing array at full resolution because inSampleSize is 1. The size is cast to
     * int, so the file must fit in an int-sized array. The time is reset before decoding, so the
     * printed duration covers only BitmapFactory, not the file read.
     */
    public static Bitmap loadBitmap(String filename) throws IOException {
    	int BUFFER_SIZE = 32768;
		File file = new File(filename);
    	FileChannel in = new RandomAccessFile(file, "r").getChannel();

        ByteBuffer buffer;
		int size = (int) in.size();
        byte[] textureBytes = new byte[size];
		buffer = ByteBuffer.allocate(size);
		byte[] array = buffer.array();
		buffer.arrayOffset();

    	long time = System.currentTimeMillis();
    	in.position(0);
    	in.read(buffer);
    	in.close();
		buffer.flip();
        buffer.get(textureBytes);

    	time = System.currentTimeMillis();
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inDither = false;
    	options.inPurgeable = true;
    	options.inInputShareable = true;
    	options.inTempStorage = new byte[BUFFER_SIZE];
    	options.inSampleSize = 1;
    	// Decodes from the buffer's backing array, so the bytes the channel read into the buffer
    	// are what BitmapFactory sees.
    	Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);

    	long time2 = System.currentTimeMillis();
    	System.out.println(StringUtils.builder("Time taken to load: ").append(time2 - time).append("ms").toString());

		return bitmap;
    }

	/**
	 * Runs under the activity's monitor, so concurrent rebuilds cannot interleave. Any exception
	 * is logged and swallowed, so a failure part-way leaves the buttons built so far on screen.
	 */
	public void createButtons(String pString) {

		synchronized (this) {
			try {

			    RelativeLayout tLayout;

        		app.buttonsShown=false;
        		tLayout = findViewById(R.id.TableLayoutSetAdress);
        		updateAddressLayouts();
				app.resetActionPanel();
				// An empty string means there are no order actions. The taxometer start button is
				// shown only when the setting equals 1, the map and orientation views are hidden,
				// and the status icon goes back to "gprs".
				if (pString.equals("")) { // no buttons

					if (app.getIntSetting("razreshit_ispolzovat_taxometr")==1) {
							updateStartButton(true );

					}

					clearButtons();
					if (tLayout!=null) tLayout.setVisibility(View.GONE);
					app.sidemenuActivity.setGprsIcon("gprs");
					if (mapView!=null) {
					mapView.setVisibility(View.GONE);
					findViewById(R.id.arrowLayout1).setVisibility(View.GONE);
					findViewById(R.id.ic_menu_orient).setVisibility(View.GONE);
					}
					// Location and compass updates are turned off only when both the overlay and
					// the route source exist; a failure is logged, not rethrown.
					if (locationOverlay!=null&&app.taximeter!=null) {
						try {
							locationOverlay.disableMyLocation();
						} catch (Exception e) {
							app.logError(e);

							app.log("CreateButton disableMyLocation Exception="+e.getMessage());
						}
					}

				} else {

    				// A non-empty string means an active order, so the map is refreshed, the start
    				// button is hidden and the status icon becomes "star".
    				updateMapVisibility();
        			updateStartButton(false);
				    app.sidemenuActivity.setGprsIcon("star");

				// screen size and button height are measured once
				if (displayMeasured==0){

					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					displayHeight = metrics.heightPixels;
					screenWidth = metrics.widthPixels;
					// Buttons take 15% of the screen height; for example, a 1920 px display gives
					// 288 px.
					buttonHeight=(int) (displayHeight*0.15d);
				}

				RelativeLayout mainLayout;
				app.buttonsShown=true;
				mainLayout = findViewById(R.id.RelativeLayout1);
				 // add bottom margin with button height
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mainLayout.getLayoutParams();
				// Reserves space equal to the button height at the bottom of the main layout, so
				// the button row does not cover its content.
				mlp.bottomMargin = buttonHeight;
				mainLayout.setLayoutParams(mlp);

					clearButtons();
					// each entry is "caption:action", entries separated by ';'
					String buttonsSt[] = pString.split(";");

					buttons = new Button[buttonsSt.length];
					TableRow mTableRow = findViewById(R.id.TableLayout_view);

					for (int i=0; i<buttonsSt.length; i++) {

						Button mButton = new Button(this);
						// Declared final so the click listener can read it. An entry without ':'
						// has no parts[1], and the resulting exception ends the loop through the
						// outer catch.
						final String[] parts = buttonsSt[i].split(":");

						mButton.setBackgroundResource(R.drawable.button_background);
						mButton.setTextColor(Color.WHITE);

							// The taxometer is activated as soon as such a button is built, not
							// when it is clicked.
							if (parts[1].contains("taxometr tochka")&&app.taximeter!=null) {
									app.taximeter.setActive(true);

							}

						// A '+' prefix marks a manager button. When disp_button_mode is 1, its
						// caption is the key_manager string. Otherwise the '+' is stripped, and a
						// caption that still contains a comma is replaced by the call_manager
						// string.
						if (!parts[0].startsWith("+")) {

							mButton.setText(parts[0]);
							mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

						} else {
							String caption;
							if (app.getIntSetting("disp_button_mode") == 1) {
								caption = app.getResString(R.string.key_manager);

							} else {
								caption =parts[0].replace("+", "");
								if (caption.contains(",")) {
								caption = app.getResString(R.string.call_manager);
								}
							}

							mButton.setText(caption);
							mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

						}

						mButton.setHeight(buttonHeight); // Forced height
						// Each button gets an equal share of the screen width minus an 8 dp
						// margin. For example, 1080 px across 3 buttons at density 3 gives 360 -
						// 24 = 336 px.
						int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
						mButton.setWidth((screenWidth/(buttonsSt.length))-margin);
						mButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// For "dial", the key_manager text is removed from the caption and
								// call_manager is put in front. The result is sent as a server
								// message when disp_button_mode is 1 and dialed as a phone call
								// otherwise.
								if ( parts[1].equals("dial")) {
									try {

										String pressedText = app.getResString(R.string.pressed_button);
										app.logEvent(pressedText, parts[0]);
										String argText = app.getResString(R.string.key_manager);
										String toDial =app.getResString(R.string.call_manager)+" "+ parts[0].replace(argText, "").trim();
										if (app.getIntSetting("disp_button_mode") == 1) {
											app.sendCommand(toDial);
										} else {
											 makeCall(toDial,instance);
										}

										} catch (Exception e) {
											app.logError(e);

										}

								} else {
									// While offline, only finishing the order and starting
									// downtime are handled locally. Every other action shows a
									// lost-connection error, and the return keeps any command from
									// being sent.
									if (!app.isOnLine()) {
										if (parts[1].contains("taxometr tochka")) {
											String dialogTitle = app.getResString(R.string.attention);
											String dialogMessage = app.getResString(R.string.complete_the_order_and_calculate_the_cost);
											// The current order id is copied to id_order_last
											// before the finish dialog opens, so it is still
											// available after the order closes.
											app.setPref("id_order_last", app.getSetting("id_order_tek"));
											askFinishOrder(dialogTitle, dialogMessage,parts[1]);
										} else if (parts[1].contains("gdu klienta temp")||parts[1].contains("gdu klienta taxometr temp")){

											startDowntime(parts[1]);

										} else {

										String titleDialog = app.getResString(R.string.error);
										String noConnectionMessage = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
										showAlert(titleDialog, noConnectionMessage);
										}
										return;
									}

								try {
										// Connection is checked again here; the else branch is
										// reached only if the link drops between the two checks.
										if (app.isOnLine()) {

											// Online, finishing uses a confirm dialog. Every other
											// action shows the order info and sends "01:" plus the
											// action and the current coordinates.
											if (parts[1].contains("taxometr tochka")) {
												String dialogTitle = app.getResString(R.string.attention);
												String dialogMessage = app.getResString(R.string.complete_the_order_and_calculate_the_cost);
												app.setPref("id_order_last", app.getSetting("id_order_tek"));

												showConfirmDialog(dialogTitle, dialogMessage, parts[1]);

											} else {

												showOrderInfo();

												app.sendCommand("01:"+parts[1]+";"+app.locationTracker.getCoordinates());

											}
											// These steps run after the command has been sent and
											// record local state for the chosen action.
											if (parts[1].equals("tochka gdu")) {
												app.log(parts[1]);
												app.refreshState();
												app.taximeter.reset();
												app.taximeter.start();
												LocationTracker tracker = app.locationTracker;
												Location locLoc = null;
												// the last fix is used only if it is at most five minutes old
												try {
													if (System.currentTimeMillis() - tracker.lastFixTime <= 300000L) {
														locLoc = tracker.lastLocation;
													}
												} catch (Exception e) {
													tracker.logException(e);
													// If reading the fix time fails, the last location
													// is used whatever its age.
													locLoc = tracker.lastLocation;
												}
												// The point is stored as strings, and only when a
												// location is available; otherwise the earlier
												// values stay.
												if (locLoc!=null) {
													app.setPref("tochka_gdu_lat",String.valueOf(locLoc.getLatitude()));

													app.setPref("tochka_gdu_lon", String.valueOf(locLoc.getLongitude()));
												}

											} else if ( parts[1].equals("klient v mashine na 1 tochke")) {
												// When the client is in the car, the trip starts,
												// the shift and driver timers stop, the pickup
												// coordinates are saved and start_working is sent.
												// The map then moves from the old markers to the
												// target point.
												app.taximeter.startTrip();
												stopShiftTimer();
												stopDriverTimer();
												measureDisplay();
												app.setPref("klient_v_mashine_lat", app.locationTracker.latitude);
												app.setPref("klient_v_mashine_lon", app.locationTracker.longitude);

												app.sendCommand("01:start_working");

												try {
													removeMarkers();
													showOnMap(app.targetLat,app.targetLon);

												} catch (Exception e) {
													app.logError(e);

												}

											} else if (parts[1].equals("tochka")) {
												// Saves the current coordinates and screen text for
												// this stop and sets the tochka_najata flag to
												// "true".
												app.setPref("tochka_lat", app.locationTracker.latitude);
												app.setPref("tochka_lon",app.locationTracker.longitude);

												if (app.getFileBool("routeTarif", "tax_data")) {
													app.setPref("tochka_text_na_ekrane", app.screenText);
												} else {
													app.setPref("tochka_text_na_ekrane", app.screenText);
												}
												app.setPref("tochka_najata", "true");
											} else if (parts[1].contains("gdu klienta temp")||parts[1].contains("gdu klienta taxometr temp")){
												startDowntime(parts[1]);

											}

										} else {
											String titleDialog = app.getResString(R.string.error);
											String noConnectionMessage = app.getResString(R.string.connection_to_the_server_check_your_internet_connection);
											showAlert(titleDialog, noConnectionMessage);
										}

									} catch (Exception e) {
										// Send failures are shown in the on-screen log as well as
										// written to the app log.
										String failed = app.getResString(R.string.failed_to_send_status);
										logView.append(StringUtils.builder(failed, " ").append(e.getMessage()).toString());
										app.log(StringUtils.builder(failed, " ").append(e.getMessage()).toString());
									}

								}
							}
						});
						// Buttons are added to the row in the same order as the entries in the
						// string.
						buttons[i] = mButton;
						mTableRow.addView(buttons[i]);

					}
					if (mTableRow.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTableRow.getLayoutParams();
					      // These margins are raw pixels, not dp, and they apply only when the
					      // row's layout params support margins.
					      layoutParams.setMargins(8, 8, 8, 8);
					      mTableRow.requestLayout();
					  }

					mTableRow.invalidate();
				}
			} catch (Exception e) {
				app.logError(e);
				app.log("CreateButton Exception="+e.getMessage());
			}

    	}
	}

    /**
     * Expects ID4trueButton as "stat:true" and every answer as "label:id". A non-empty size keeps
     * the buttons out of buttonLayout and is passed on to arrangeButtonGrid. If a request is
     * already running on the application, the dialog is built but neither shown nor handed on.
     */
    public void showDialog2(String text_question, String[] answers,
                            String ID4trueButton, int sound, String nomerPoll, String telpas, String size) {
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
            String title = this.app.getResString(R.string.message);
            // Each call makes a fresh dialog and resets inputMode, so nothing carries over from
            // the previous question.
            this.app.messageDialog = new Dialog(this);
            this.inputMode = "";
            // The format is "id_foto=<id>@<text>". For example, "id_foto=7@Take a picture" stores
            // id_foto "7" and keeps "Take a picture". Only the segment between the first and
            // second '@' survives as the question.
            if (text_question.contains("id_foto=")) {
                String[] fotoParts = text_question.split("@");
                String fotoId = fotoParts[0].split("=")[1];
                this.app.setPref("id_foto", fotoId);
                text_question = fotoParts[1];
                this.findViewById(R.id.RelativeLayoutFoto).setVisibility(View.VISIBLE);
                this.app.sidemenuActivity.selectTab("GPRS");

                this.startPhotoTimer(ID4trueButton);
            }
            // The markers are tested in this order, so inputdigit wins when several are present.
            // Both input markers choose an input layout and set inputMode to "input".
            if (text_question.contains("inputdigit=")) {
                text_question = text_question.replace("inputdigit=", "");
                this.app.messageDialog.setContentView(R.layout.customdialog3);
                this.inputMode = "input";
            } else if (text_question.contains("inputchar=")) {
                text_question = text_question.replace("inputchar=", "");
                this.app.messageDialog.setContentView(R.layout.customdialog4);
                this.inputMode = "input";
            } else if (text_question.contains("inputsms=")) {
                // If the text splits on ';' into exactly three parts, those parts are passed to
                // sendSms. In every case the method returns before any dialog is built, although a
                // polling thread may already have started above.
                text_question = text_question.replace("inputsms=", "");
                final String[] smsParts = text_question.split(";");
                if (smsParts != null && smsParts.length == 3) {
                    this.sendSms(smsParts[0], smsParts[1], smsParts[2]);
                }
                return;
            } else {
                this.app.messageDialog.setContentView(R.layout.customdialog2);
            }

            this.app.messageDialog.setTitle(title);
            // an input question is the dialog that speech input fills (onActivityResult)
            this.app.inputDialog = this.inputMode.equals("input") ? this.app.messageDialog : null;

            // From here on, layout decisions use the translated message. The request task still
            // receives the untranslated, marker-stripped text_question.
            String message = this.app.prepareText(text_question);

            LinearLayout distancePanel = this.app.messageDialog.findViewById(R.id.contentPanel2);
            LinearLayout mainLayer = this.app.messageDialog.findViewById(R.id.mainLayout);
            final ViewGroup.LayoutParams layoutParams = mainLayer.getLayoutParams();
            // Landscape uses 98 percent of the width, and portrait uses 96 percent on API 23 and
            // later, otherwise 90 percent. For example, a 1080-pixel portrait display on API 23
            // gives 1080*96/100 = 1036.
            int dialogWidth;
            if (width > height) {
                dialogWidth = width * 98 / 100;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dialogWidth = width * 96 / 100;
                } else {
                    dialogWidth = width * 90 / 100;
                }
            }

            layoutParams.width = dialogWidth;
            String podachaText = this.app.getResString(R.string.podacha);
            // String.split treats the podacha resource text as a regex. podachaParts[0], the part
            // before it, is what the phone searches below inspect.
            final String[] podachaParts = message.split(podachaText);
            // The distance panel is shown only with at least two answers and exactly one podacha
            // occurrence. With fewer than two answers, its visibility is left as the layout sets
            // it.
            if (answers.length >= 2) {
                if (podachaParts.length == 2) {
                    distancePanel.setVisibility(View.VISIBLE);

                    final TextView podacha = this.app.messageDialog.findViewById(R.id.distance);
                    podacha.setText(podachaText + " " + podachaParts[1].trim());
                    // Text size falls as the whole message grows, in sp units. For
                    // example, a message of 200 characters gets 17sp, and one of 600 characters
                    // gets 8sp.
                    if (message.length() < 150) {
                        podacha.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                    } else if (message.length() < 255) {
                        podacha.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
                    } else if (message.length() < 500) {
                        podacha.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                    } else {
                        podacha.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0f);
                    }
                    podacha.setWidth(dialogWidth);
                } else {
                    distancePanel.setVisibility(View.GONE);
                }
            }
            final TextView textView = this.app.messageDialog.findViewById(R.id.text);

            String key_pozvonite = app.getResString(R.string.key_pozvonite);
            // telpas becomes "not_top" whenever the key appears, even if no number follows it. The
            // regex captures a '+' and digits after the key and a space; the last match wins. The
            // number is then removed from the message and shown on buttonTel.
            if (message.contains(key_pozvonite)) {
                final String tel_pozvonite_regular = key_pozvonite + " (\\+[0-9]*)";
                telpas = "not_top";
                final Pattern regular = Pattern.compile(tel_pozvonite_regular);
                final Matcher m = regular.matcher(podachaParts[0]);
                String phone = "";
                while (m.find()) {
                    phone = m.group(1);
                }

                if (phone != null && !phone.equals("")) {
                    try {
                        message = message.replace(phone, "");
                        LinearLayout telButtonLayout = this.app.messageDialog.findViewById(R.id.TableLayoutTelButton);
                        final Button telButton = this.app.messageDialog.findViewById(R.id.buttonTel);
                        telButtonLayout.setVisibility(View.VISIBLE);
                        telButton.setText(phone);
                        telButton.setOnClickListener(new PhoneClickListener(this, phone));
                    } catch (Exception e) {
                        this.app.logError(e);
                    }
                }
            }

            // The phone comes from the part before podacha. The message is split at it as a regex,
            // the text after its first occurrence becomes both the dial button label and the value
            // given to PhoneClickListener, and the text before it becomes the body.
            final String tel = this.app.extractPhone(podachaParts[0]);
            if (message.contains(tel)) {
                try {
                    final String[] telParts = message.split(tel);
                    final LinearLayout telLayout = this.app.messageDialog.findViewById(R.id.TableLayouttelDialog);
                    final Button dialButton = this.app.messageDialog.findViewById(R.id.buttontelDialog);
                    telLayout.setVisibility(View.VISIBLE);

                    dialButton.setText(telParts[1]);
                    dialButton.setTextSize(22.0f);
                    dialButton.setOnClickListener(new PhoneClickListener(this, telParts[1]));
                    textView.setText(telParts[0].replace(tel, "").trim());
                } catch (Exception e2) {
                    this.app.logError(e2);
                }
            } else {
                this.showFormattedText(message, textView);
            }
            this.finishing = false;
            this.dialogButtons = new Button[answers.length];
            Button selectedButton = null;
            // Each answer's label and id come from splitting on ':'. If several answers carry the
            // true-button id, the last of them becomes selectedButton.
            for (int i = 0; i < answers.length; ++i) {
                String[] answerParts = answers[i].split(":");
                String label = answerParts[0];

                String button_id = answerParts[1];

                // new button //

                Button button = new Button(this);
                button.setText(label);
                button.setBackgroundResource(R.drawable.button_background);
                // The height is 80 sp converted to pixels for this display.
                button.setTextColor(Color.WHITE);
                button.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80.00f, this.getResources().getDisplayMetrics()));

                // This is a 2dp margin in pixels. It is subtracted from each button's share of the
                // dialog width.
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, this.getResources().getDisplayMetrics());

                if (button_id.equals(trueButtonId)) {
                    selectedButton = button;
                }


                // Several answers share the dialog width. For example, 1036 pixels over 3 answers
                // at density 3 gives 345 - 6 = 339 pixels each, and labels over 20 characters drop
                // to 13sp.
                if (answers.length > 1) {
                    button.setWidth(dialogWidth / answers.length - margin);
                    if (label.length() > 20) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                    } else {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                    }
                } else {
                    button.setWidth(dialogWidth);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                }
                button.setOnClickListener(new ButtonClickListener(this, button_id, label));

                this.dialogButtons[i] = button;
                // The button is always stored in dialogButtons, but it is added to the dialog only
                // when size is empty. Otherwise arrangeButtonGrid places it.
                if (size.equals("")) {
                    final LinearLayout buttonParent = this.app.messageDialog.findViewById(R.id.buttonLayout);
                    buttonParent.addView(button);
                    buttonParent.invalidate();
                }
                // Reinstalled on every pass with the same arguments, so the last one set is the
                // one that applies.
                this.app.messageDialog.setOnKeyListener(new DialogKeyListener(this, trueButtonId, ID4trueButton, answers));
            }
            this.arrangeButtonGrid(size, width, height);
            // Cancelling is turned off, so a back press does not dismiss the dialog. Key handling
            // is left to the listener installed above.
            this.app.messageDialog.setCancelable(false);
            // An empty stat id shows the dialog here. A stat of "-1" shows nothing and starts a
            // request task with -1. Any other stat is parsed as an int and used as the task's id.
            if (ID4statButton.equals("") || ID4statButton.equals("-1")) {

                if (!ID4statButton.equals("-1")) {
                    this.app.messageDialog.show();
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
                if (this.app != null) {
                    this.app.requestRunning = true;
                    this.app.offerCountdown = new OfferCountdown(this.app, selectedButton, -1, title, sound, telpas, nomerPoll, text_question);
                    return;
                }
                throw null;
            } else {
                // If the stat part is not numeric, parseInt throws. The outer catch logs it and no
                // task starts.
                final int seconds = Integer.parseInt(ID4trueButton.split(":")[0]);
                if (app.requestRunning) {
                    return;
                }
                if (this.app != null) {
                    this.app.requestRunning = true;
                    this.app.offerCountdown = new OfferCountdown(this.app, selectedButton, seconds, title, sound, telpas, nomerPoll, text_question);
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
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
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

            if (!message.trim().equals("") && app.sidemenuActivity != null) {
                app.sidemenuActivity.tabHost.setCurrentTabByTag("GPRS");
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
                        final String phone = this.app.extractPhone(split[i]);

                        if (split[i].contains(phone)) {
                            final ImageButton button = this.findViewById(R.id.ordersound2);
                            // The sound button is shown only when sound_url is non-null, not the
                            // text "null" and not empty.
                            final String soundUrl = this.app.getSetting("sound_url");
                            if (soundUrl != null && !soundUrl.equals("null") && !soundUrl.equals("")) {
                                button.setVisibility(View.VISIBLE);
                            } else {
                                button.setVisibility(View.GONE);
                            }

                            mapLayout.setVisibility(View.VISIBLE);

                            String replace = split[i].replace(phone, "");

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
                                final String substring = replace.substring(0, Math.min(5, replace.length()));
                                mapButton.setText(substring + "......");
                                app.clientPhone = replace;
                                mapButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!app.dialViaServer()) {
                                            if (app.hasPermission(Worksheet.this.app.sidemenuActivity, Manifest.permission.CALL_PHONE)) {
                                                final Intent intent = new Intent(Intent.ACTION_CALL);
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
                        try {
                            this.logView.append(split[i] + "\n");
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
                    this.app.setPref("sprashivat_pro_vstrechn", "1");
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
        int bitmapHeight;
        int bitmapWidth;
        float scale;
        Bitmap bitmap;
        try {
            bitmap = loadBitmap(this.app.photoUri.getPath());
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        } catch (Exception e) {
            Toast.makeText(this, this.app.getResString(R.string.error_loading) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("Camera", e.toString());
            return;
        }
        // The comparisons are strict, so a square image larger than 1024, such as 2048x2048, keeps
        // scale 1 and is not reduced. For example, 3000x2000 gives a factor of about 2.93, which
        // produces 1024x682 and a 256x170 thumbnail.
        if (bitmapWidth > bitmapHeight && bitmapWidth > 1024) {
            scale = (float) (bitmapWidth / 1024.0);
        } else if (bitmapHeight > bitmapWidth && bitmapHeight > 1024) {
            scale = (float) (bitmapHeight / 1024.0);
        } else {
            scale = 1.0f;
        }
        final int scaledWidth = (int) (bitmapWidth / scale);
        final int scaledHeight = (int) (bitmapHeight / scale);
        try {
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 has no effect on the output.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final Bitmap thumbnail = Bitmap.createScaledBitmap(scaledBitmap, scaledWidth / 4, scaledHeight / 4, false);
            final ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.PNG, 0, thumbnailStream);
            final byte[] thumbnailBytes = thumbnailStream.toByteArray();
            // The default mode breaks the output into lines. Both fields
            // are written only after both encodings succeed.
            this.app.scanPhoto = Base64.encodeToString(byteArray, Base64.DEFAULT);
            this.app.scanPhotoMini = Base64.encodeToString(thumbnailBytes, Base64.DEFAULT);
        } catch (final Exception ex) {
            Toast.makeText(this, this.app.getResString(R.string.error_loading) + " " + ex.getMessage(), Toast.LENGTH_SHORT).show();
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
            this.displayHeight = displayMetrics.heightPixels;
            this.screenWidth = displayMetrics.widthPixels;
            // A display strictly taller than wide loads the portrait layout. Otherwise the
            // landscape layout loads and landscape is set.
            if (this.displayHeight > this.screenWidth) {
                this.setContentView(R.layout.worksheet);
            } else {
                this.landscape = true;
                this.setContentView(R.layout.worksheet_h);
            }
            // Registered on the application and the static field before the views are looked up,
            // so other code reaches this instance as soon as creation gets this far.
            this.app.workActivity = this;
            Worksheet.instance = this;
            this.app.currentActivity = this;

            this.followBearing = Boolean.valueOf(this.app.getSetting("orient"));
            ImageButton btn = findViewById(R.id.ic_menu_orient);
            if (followBearing) {
                btn.setImageResource(R.drawable.compass1);
            } else {
                btn.setImageResource(R.drawable.compass2);
            }
            expectMessage = app.getResString(R.string.expect_a_response_from_the_server);

            // Installs a VM policy built with no detections enabled, which replaces whatever VM
            // policy was in effect before.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            this.startTaxometrButton = this.findViewById(R.id.start_taxometr);
            this.hintView = this.findViewById(R.id.timeWorking);

            this.pollTimer = new Timer();
            this.logView = this.findViewById(R.id.textViewid2);
            this.priceButton = this.findViewById(R.id.taxometrPrice);
            this.mapButton = this.findViewById(R.id.buttontel2);
            this.mapLayout = this.findViewById(R.id.TableLayouttel);
            this.initTimeViews();
            this.extraAddressLayout = this.findViewById(R.id.taxometrLayout);
            // The log view scrolls on its own and is stretched to the full display width.
            this.logView.setMovementMethod(new ScrollingMovementMethod());
            this.logView.setWidth(displayMetrics.widthPixels);
            this.logView.setVerticalScrollBarEnabled(true);
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
            this.login = this.prefs.getString(this.getString(R.string.pr_login), "");
            this.password = this.prefs.getString(this.getString(R.string.pr_password), "");
            this.server = this.prefs.getString(this.getString(R.string.pr_server), "");
            this.gnomer = this.prefs.getString(this.getString(R.string.pr_gnomer), "");
            this.prefs.getBoolean(this.getString(R.string.pr_debug), false);
            this.calendar = Calendar.getInstance(TimeZone.getDefault());
            this.displayHeight = displayMetrics.heightPixels;
            this.screenWidth = displayMetrics.widthPixels;
        } catch (final Exception ex) {
            this.app.logError(ex);
            return;
        }

        try {
            this.buttonHeight = (int) (this.displayHeight * 0.15);
            try {
                // Each stored start time of zero means that timer is not running. The preorder
                // timer also receives timeShiftFree. A failure here skips the remaining restores
                // in this block but still lets initMap and restoreState run.
                final long shiftStart = this.app.getLongSetting("timeStartShift");
                if (shiftStart != 0L) {
                    int shiftFree = this.app.getIntSetting("timeShiftFree");
                    this.app.log("onCreate timeShiftFree:" + shiftFree + " timeStartShift:" + shiftStart);
                    this.startPreorderTimer(shiftStart, shiftFree);
                }
                final long workingStart = this.app.getLongSetting("timeStartWorking");
                if (workingStart != 0L) {
                    this.startTimer(workingStart);
                }
                final long driverStart = this.app.getLongSetting("timeStartDriver");
                if (driverStart != 0L) {
                    this.app.log("onCreate timeStartDriver:" + driverStart);
                    this.startShiftTimer(driverStart);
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
                // shown once: later messages come straight to the screen
                app.pendingMessage = "";
            }
            if (app.pendingCommand.length() > 0) {
                try {
                    app.processCommand(app.pendingCommand);
                } catch (Exception e) {
                    app.logError(e);
                }
            }
            System.out.println("app.buttonNaEkrane.length" + app.buttonNaEkrane.length());
            // A non-empty buttonNaEkrane means a button set is waiting. The status bar goes to
            // "star" mode, updateStartButton is called with false and the buttons are rebuilt from
            // that text. An empty value calls updateStartButton with true instead.
            if (app.buttonNaEkrane.length() > 0) {
                try {
                    if (app.sidemenuActivity != null) {
                        app.sidemenuActivity.setGprsIcon("star");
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
            String text = message;
            // Only the text after the first "=random" marker is kept, so "abc=randomPick up"
            // becomes "Pick up".
            if (text.contains("=random")) {
                text = text.split("=random")[1];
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
            // A new PollingThread is made only for a real id (neither empty nor "-1"), and only when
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
            final String title= app.getResString(R.string.message);
            app.messageDialog = new Dialog(Worksheet.this);
            inputMode ="";
            // In the photo form, the text before '@' is "key=value" and the text after it becomes
            // the message. "id_foto=7@Pick up" stores "7" as id_foto and continues with "Pick up".
            // It also shows the photo layout and starts the photo timer with bp.
            if(text.contains("id_foto=")) {
                String[] arrInString=text.split("@");
                String arrInString2=arrInString[0];
                String[] arrStr2=arrInString2.split("=");
                String id_foto=arrStr2[1];
                app.setPref("id_foto",id_foto);
                text=arrInString[1];
                RelativeLayout RelativeLayoutFoto=findViewById(R.id.RelativeLayoutFoto);
                RelativeLayoutFoto.setVisibility(RelativeLayout.VISIBLE);
                app.sidemenuActivity.selectTab("GPRS");
                startPhotoTimer(bp);
            }
            // The first matching marker wins. inputdigit uses customdialog3 and inputchar uses
            // customdialog4, and both set inputMode to "input". inputsms sends an SMS and shows no
            // dialog. Anything else uses customdialog2.
            if (text.contains("inputdigit=")){

                text=text.replace("inputdigit=","");
                app.messageDialog.setContentView(R.layout.customdialog3);
                inputMode ="input";

            } else {

                if (text.contains("inputchar=")){
                    text=text.replace("inputchar=","");
                    app.messageDialog.setContentView(R.layout.customdialog4);

                    inputMode ="input";

                } else {
                    if (text.contains("inputsms=")){
                        text=text.replace("inputsms=","");
                        // The SMS payload must be exactly "phone;text;price". Any other field
                        // count sends nothing, and the method returns in both cases.
                        String[] arr_t_parthone=text.split(";");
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
            app.inputDialog = inputMode.equals("input") ? app.messageDialog : null;
            // the prepared text is shown, the raw one goes to the countdown
            String dialogText=app.prepareText(text);

            LinearLayout mainLayout=app.messageDialog.findViewById(R.id.mainLayout);
            LinearLayout rowToMakeInvisible=app.messageDialog.findViewById(R.id.contentPanel2);

            ViewGroup.LayoutParams mainLayoutParams = mainLayout.getLayoutParams();

            // Dialog width comes from the screen: 98% in landscape, 96% in portrait on API 23 and
            // above, 90% on older versions. A 1080-pixel portrait screen on API 28 gives
            // 1080*96/100 = 1036.
            int width=w_display;
            if(w_display>h_display){
                width=width*98/100;
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    width = width * 96 / 100;
                } else {
                    width = width * 90 / 100;
                }
            }

            mainLayoutParams.width = width;

            String podacha= app.getResString(R.string.podacha);

            // The text is split on the localized podacha label. Exactly two parts means the label
            // occurs once, so the distance row shows the label plus the trimmed tail. Zero or
            // several occurrences hide the row.
            String[] arrInfoDistanceT=dialogText.split(podacha);
            if (arrInfoDistanceT.length==2) {
                rowToMakeInvisible.setVisibility(LinearLayout.VISIBLE);
                TextView distanceView = app.messageDialog.findViewById(R.id.distance);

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
            TextView adressView = app.messageDialog.findViewById(R.id.text);
            // findPhone looks for a number in the address part. When the address contains it, the
            // text is split around that number as a regex. What follows the number becomes the
            // call button's label and the value given to PhoneClickListener, and what precedes it
            // becomes the address. Errors in this block are logged and the dialog is still built.
            String nomertel= app.extractPhone(arrInfoDistanceT[0]);
            if(arrInfoDistanceT[0].contains(nomertel)) {
                try {
                    String[] arrtel = arrInfoDistanceT[0].split(nomertel);
                    LinearLayout LinearLayouttel = app.messageDialog.findViewById(R.id.TableLayouttelDialog);
                    Button buttontel = app.messageDialog.findViewById(R.id.buttontelDialog);
                    LinearLayouttel.setVisibility(LinearLayout.VISIBLE);

                    buttontel.setText(arrtel[1]);
                    buttontel.setTextSize(22);

                    buttontel.setOnClickListener(new PhoneClickListener(this, arrtel[1]));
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

            int count = items.length;

            String prinyat = app.getResString(R.string.buttons);
            String slider= app.getResString(R.string.slider);
            // The pref_beru pref chooses between the slider control and buttons, and defaults to
            // the buttons label. In slider mode dialogButtons is not rebuilt and no refusal button
            // is picked.
            String control= prefs.getString("pref_beru", prinyat);
            Button btnOtkazButton = null;
            if(control.equals(slider)) {
                setupSlider(items, app.messageDialog);
            } else {

                dialogButtons = new Button[count];
                for (int i = 0; i < count; i++) {
                    // Every item must contain a colon, since both halves are read. Here cl is
                    // the class part of bp, "" without a colon (the dialog then shows at once).
                    String[] n_k = items[i].split(":");
                    String name = n_k[0];
                    String koman = n_k[1];
                    Button btn = new Button(Worksheet.this);

                    btn.setText(name);
                    btn.setBackgroundResource(R.drawable.button_background);
                    btn.setTextColor(Color.WHITE);
                    btn.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80, getResources().getDisplayMetrics()));
                    // A command containing the bp class or "otkaz=" marks the refusal button. If
                    // several match, the last one is kept, and it is later handed to the
                    // countdown.
                    if (koman.contains(cl) || koman.contains("otkaz=")) {
                        btnOtkazButton = btn;
                    }
                    int margin_left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

                    // Several buttons share the dialog width, each minus a 2dp margin. With width
                    // 1036, 3 buttons and density 3, each gets 1036/3 - 6 = 339 pixels. Labels
                    // longer than 20 characters drop to 13sp.
                    if (count > 1) {
                        btn.setWidth(width / count - margin_left);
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
                        dialogButtons[i] = btn;
                        // Buttons go into buttonLayout only when size is empty. Otherwise they are
                        // kept only in dialogButtons, and arrangeButtonGrid is then called with
                        // size and the screen dimensions.
                        if (size.equals("")) {
                            LinearLayout lv = app.messageDialog.findViewById(R.id.buttonLayout);
                            lv.addView(btn);
                            lv.invalidate();
                        }
                    } catch (Exception  e) {
                        app.logError(e);
                    }

                }
                arrangeButtonGrid(size, w_display, h_display);
            }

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
                    if (app.requestRunning) {
                        return;
                    } else {
                        if (app != null) {
                            app.requestRunning = true;
                            app.offerCountdown = new OfferCountdown(app, null, -1, title, sound, note, class_view, text);
                        } else throw new NullPointerException();
                        return;
                    }
                }
            } else {
                int seconds = Integer.parseInt(bp.split(":")[0]);
                if (app.requestRunning) {
                    return;
                } else {
                    if (app != null) {
                        app.requestRunning = true;
                        if (!(control.equals(slider))) {
                            app.offerCountdown = new OfferCountdown(app, btnOtkazButton, seconds, title, sound, note, class_view, text);
                        } else {
                            app.offerCountdown = new OfferCountdown(app, null, seconds, title, sound, note, class_view, text);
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
            String message_prinyato_adresa=app.getResString(R.string.key_adress_accepted);
            String message_order_cancel=app.getResString(R.string.key_order_cancel);
            String message_order_cancel2=app.getResString(R.string.key_order_cancel);
            // An address-accepted message resets the taxometer and starts the shift. When
            // show_po_adresu_prinyato is 0, it toasts the text, confirms the matching orders,
            // resets the order and returns. Otherwise it falls through to the normal dialog
            // handling below.
            if (adres.contains(message_prinyato_adresa)|| is_order.contains("po_adresu_prinyato")) {
                resetTaxometer();
                startShift();
                if (app.getIntSetting("show_po_adresu_prinyato") == 0) {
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
                        for(int i=0;i<arrPoAdr.length-1;i++){
                            String chenel_po_adr=arrPoAdr[i];
                            if(chenel_po_adr.contains(message_prinyato_adresa)|| chenel_po_adr.contains("po_adresu_prinyato")){
                                String[] arr_poadr=chenel_po_adr.split(":");
                                String id_zakaza= arr_poadr[1];
                                app.sendCommand("02:"+id_zakaza);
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
                    app.sidemenuActivity.setGprsIcon("gprs");
                }
                cancelOrderView();
                if (is_order.contains("ok otmenen")) {
                    resetOrder();
                    if (app.taximeter != null) {
                        app.taximeter.setActive(false);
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
                    int count = 0;
                    String[] withoutSize = new String[view_order.length - 1];
                    for (int i = 0; i < view_order.length; i++) {
                        if (!view_order[i].contains("razmer")) {
                            withoutSize[count] = view_order[i];
                            count++;
                        } else {
                            size2 = view_order[i].split("=")[1];
                        }
                    }
                    view_order = withoutSize;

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
                        JSONArray starsArray =  root.getJSONArray("buttons_stars");
                        JSONArray buttonsArray =  root.getJSONArray("buttons");
                        adresStars=new String[buttonsArray.length()];
                        for (int i = 0; i < buttonsArray.length(); i++) {
                            String line =buttonsArray.getString(i);
                            if(line.contains(":")) {
                                adresStars[i] = line;
                            }
                        }
                        String[] stars=new String[starsArray.length()];
                        for (int i = 0; i < starsArray.length(); i++) {
                            String line =starsArray.getString(i);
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
                        String[] soundParts = sound.split(":");
                        soundRing = Integer.parseInt(soundParts[1]);
                        String[] withoutSound = new String[view_order.length - 1];
                        int i;
                        for (i = 0; i < view_order.length - 1; i++) {
                            withoutSound[i] = view_order[i];
                        }
                        view_order = withoutSound;

                    }
                }



                String prov_driver = app.getSetting("p");
                String[] arr_adres=adres.split(";");
                // A "stars" type opens the rating screen. Several addresses with a single action
                // open a choice dialog. Otherwise the choice depends on the price-confirm settings
                // and the action count.
                if(type.equals("stars")){
                    showRatingDialog(adres,view_order,adresStars,note,soundRing,id_order);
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
                            String pday = app.getSetting("p");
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
                String toch = app.getSetting("tochka_text_na_ekrane");
                if (app.getPrefBool("tochka_najata")) {
                    if (!coord.equals(toch)) {
                        String kt = app.getResString(R.string.clicked_point);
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
                        app.log(kt + " " + coord+" lat="+app.getDoubleParam("tochka_lat")+" lon="+app.getDoubleParam("tochka_lon"));
                        app.setPref("tochka_najata", "false");
                    }
                }
            } else {
                String toch = app.getSetting("tochka_text_na_ekrane");
                if (app.getPrefBool("tochka_najata")) {
                    if (!coord.equals(toch)) {
                        app.setPref("tochka_najata", "false");
                        // Otherwise the extra address price is added to pricePN and saved, but
                        // only if the current order is not far from the point. When it is far, the
                        // distance threshold and the point coordinates are logged instead, and no
                        // price is added.
                        if (!app.currentOrder.isFarFromPoint()) {
                            app.log("прибавили " + app.extraAddressPrice + " за промежуточный адрес при нажатии завершить точку");
                            app.pricePN += app.extraAddressPrice;
                            app.setPref("pricePN", String.valueOf(app.pricePN));
                        } else {
                            Double dist_no_dop_adres = app.getDoubleParam("dist_no_dop_adres");
                            String tochka_lon = app.getSetting("tochka_lon");
                            String tochka_lat = app.getSetting("tochka_lat");
                            app.log("не прибавили " + app.extraAddressPrice + " за промежуточный адрес потому что более " + dist_no_dop_adres + "м от адреса tochka_lon=" + tochka_lon + " tochka_lat=" + tochka_lat);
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
            addressText = findViewById(R.id.textdebug2);
            statusText = findViewById(R.id.texttime2);
            actionPanel = findViewById(R.id.RelativeLayoutTime2);
        } else {
            addressText = findViewById(R.id.textdebug);
            statusText = findViewById(R.id.texttime);
            actionPanel = findViewById(R.id.RelativeLayoutTime);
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
            if (mapView != null && app.mapHelper != null && !mapType.equals(app.getSetting("mapType"))) {
                String vis = app.getSetting("map_view_visible");
                if (vis.equals("") || vis.equals("visible")) {
                    if (!app.buttonNaEkrane.equals("")) {
                        mapView.setTileSource(app.mapHelper.getTileSource());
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
            String map_view_mode=app.getSetting("map_view_mode");
            if(map_view_mode.equals("night_map")) {
                my_navigation_route = ((BitmapDrawable) mapView.getContext().getResources().
                        getDrawable(R.drawable.round_navigation_white_48)).getBitmap();
            }
            if (locationOverlay != null) {
                locationOverlay.setDirectionArrow(my_navigation_route,my_navigation_route);
                locationOverlay.setPersonIcon(my_navigation_route);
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

			List<Marker> list = new ArrayList<Marker>();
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
				mapView.getController().setZoom(15.0);
				GeoPoint coords = list.get(0).getPosition();
				mapView.getController().setCenter(coords);
				return;
			}
			if (markersCount == 0) {
				mapView.getZoomLevelDouble();
				// no GPS coordinates and no markers on the map
				mapView.getController().setZoom(15.0);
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
				GeoPoint coords = list.get(i).getPosition();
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
				mapView.getController().zoomToSpan(latDif, lonDif);
				mapView.getController().zoomToSpan(latDif, lonDif);
				mapView.getController().animateTo(
						new GeoPoint((maxx + minx) / 2, (maxy + miny) / 2));
				// One level wider than the fitted zoom, capped at 18: fitted 17.4 becomes 16.4,
				// and fitted 20 becomes 19 and is then clamped to 18.
				double newzoom = mapView.getZoomLevelDouble() - 1;
				if (newzoom > 18) {
					newzoom = 18;
				}
				mapView.getController().setZoom(newzoom);
			} else {
				IMapController controller = mapView.getController();
				controller.setZoom(mapView.getZoomLevelDouble() - 1);
				mapView.getController().animateTo(
						new GeoPoint((maxx + minx) / 2, (maxy + miny) / 2));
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
							app.showMessage(app.getResString(R.string.error),
									app.getResString(R.string.on_the_flash_card_does_not_have_enough_free_space) + " " + needMore
											+ " " +
											app.getResString(R.string.by_removing_unnecessary_files), instance);
						} else {
							app.getResString(R.string.error);
							app.showMessage("Ошибка",
									app.getResString(R.string.phone_does_not_have_enough_free_space) + " " + needMore + " " +
											app.getResString(R.string.by_removing_unnecessary_files), instance);
						}
					}
				});
			}
		} catch (ActivityNotFoundException e) {
			String errorMessage = app.getResString(R.string.your_device_does_not_support_shooting);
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
		if (!app.orderStarted) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					app.startCalculation();
				}
			};
			thread.start();
			app.log("нажал кнопку меню на вкладке таксометра Старт расчёт");
		} else {
			String title = app.getResString(R.string.attention);
			String message = app.getResString(R.string.first_stop_the_order);
			app.showMessage(title, message, this);
		}
	}

	/**
	 * Clears the saved driver start time and stops the per-second clock that startShiftTimer
	 * creates on clockTimer. A cancelled Timer cannot be reused, so the start methods always
	 * build a new one.
	 */
	public void stopDriverTimer() {
		try {
			app.setPref("timeStartDriver", "0");
			if (clockTimer != null) clockTimer.cancel();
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
			app.setPref("timeStartShift", "0");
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
			// the configuration's orientation as the screen orientation that holds it
			currentOrientation = currentOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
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
			String beru_na_gorb = app.getSetting("beru_na_gorb");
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
				app.setPref("beru_na_gorb", "");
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
			GeoPoint point = new GeoPoint(latitude, longitude);
			// the new marker takes the last one's place on the map
			if (carMarker != null) mapView.getOverlays().remove(carMarker);
			carMarker = new Marker(mapView);
			carMarker.setIcon(getResources().getDrawable(R.drawable.car));
			carMarker.setPosition(point);
			carMarker.setTitle("I'am");
			carMarker.setAnchor(0.5f, 1.0f);
			mapView.getOverlays().add(carMarker);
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
	public void onOrientationChanged(float azimuth, IOrientationProvider compass) {
		if (speed < 0.01) {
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
			String errorMessage = app.getResString(R.string.your_device_does_not_support_shooting);
			Toast toast = Toast.makeText(this, errorMessage,
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Starts a per-second elapsed clock from startMillis on a new clockTimer. It also replaces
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
			if (clockTimer != null) clockTimer.cancel();
			clockTimer = new Timer();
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
						String _min = String.valueOf(timeoutM);
						String _sec = String.valueOf(timeOutSeconds);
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
						final String timeout = _min + ":" + _sec;
						// Checked on the timer thread and checked again on the UI thread, since
						// the order can end between the two.
						if (app.currentOrderId.length() > 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (app.currentOrderId.length() > 0 && (app.driverStatus == 2)) {
											statusText.setText(timeout);
											if (timeOutMinutes > 15) {
												statusText.setTextColor(Color.RED);
											} else {
												statusText.setTextColor(Color.parseColor("#b0b0ff"));
											}
											String timeusing =
													app.getResString(R.string.time_delivery);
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
			clockTimer.schedule(clockTimerTask, 0, 1000);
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
						String _min;
						String _sec;
						int timeoutM = Math.abs(minutesLeft);
						// a whole minute left shows as "10:00", not "09:60"
						if (minutesLeft >= 0 && secondsLeft == 60) {
							secondsLeft = 0;
							timeoutM++;
						}
						if (minutesLeft >= 0) {
							_sec = String.valueOf(secondsLeft);
							_min = String.valueOf(timeoutM);
						} else {
							_sec = String.valueOf(timeOutSeconds);
							_min = String.valueOf(timeoutM - 1);
						}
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
						final String timeout = _min + ":" + _sec;
						app.getResString(R.string.pre_order);
						// Ticks reach the UI only for a started preorder inside its preorder time
						// with a current order; the UI thread rechecks the order.
						if (app.preorder && app.orderStarted && app.isPreorderTime()
								&& app.currentOrderId.length() > 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if ((!app.orderStarted) || app.currentOrderId.equals("")) {
											statusText.setText("");
											addressText.setText("");
											actionPanel.setVisibility(View.GONE);
										} else {
											statusText.setText(timeout);
											if (minutesLeft < 0) {
												statusText.setTextColor(Color.RED);
											} else {
												statusText.setTextColor(Color.parseColor("#b0b0ff"));
											}
											actionPanel.setVisibility(View.VISIBLE);
											String timeusing =
													app.getResString(R.string.time_waiting);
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
					showOrderInfo();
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
				if (app.pollingThread != null) {
					// notify requires holding the thread's monitor, or it throws
					// IllegalMonitorStateException.
					synchronized (app.pollingThread) {
						app.pollingThread.message = "";
						app.pollingThread.interrupt();
						app.pollingThread.notify();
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
				GeoPoint locPoint = new GeoPoint(locationLat, locationLon);
				// The first fix creates the marker through showCarMarker; later fixes only move
				// it.
				if (carMarker == null) {
					showCarMarker(locationLat, locationLon);
				} else {
					carMarker.setPosition(locPoint);
				}
				if (mapView != null) {
					if (!mapTouched) {
						if (followBearing) {
							mapView.setMapOrientation(360 - location.getBearing());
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

	/* Lays the buttons out in a grid given as "rowsxcolumns" */
	public final void arrangeButtonGrid(String markup, int landWidth, int landHeight) {
		try {
			// Markup without an "x" leaves the layout unchanged.
			if (markup.contains("x")) {
	        	LinearLayout linearLayout = app.messageDialog.findViewById(R.id.buttonLayout);
	        	linearLayout.setOrientation(LinearLayout.VERTICAL);
	        	int buttonCount=dialogButtons.length;

	        	String [] grid=markup.split("x");
	        	int horizontalLength;
	        	int verticalLength;
	        	// In portrait the grid is taken as written. In landscape the column count is
	        	// doubled and the row count halved, so "4x3" becomes 2 rows of 6. An odd row count
	        	// rounds up: "5x3" gives 3 rows of 6, 18 slots.
	        	if (landWidth < landHeight) {
	        		horizontalLength = Integer.parseInt(grid[1]);
					verticalLength = Integer.parseInt(grid[0]);
				} else {
					horizontalLength = Integer.parseInt(grid[1])*2;
					verticalLength = (Integer.parseInt(grid[0]) + 1) / 2;
				}

				for (int row = 0; row < verticalLength; row++) {
					LinearLayout newLinearLayout = new LinearLayout(this);
					newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					newLinearLayout.setLayoutParams(layoutParams);

					// A weight sum equal to the column count, with weight 1 per button, gives
					// every button the same width. A short last row therefore leaves empty space
					// instead of stretching its buttons.
					newLinearLayout.setWeightSum(horizontalLength);
					for (int i = 0; i < horizontalLength; i++) {
						// Row-major slot number. With 3 columns, row 1 column 2 is slot 5.
						final int index = row*horizontalLength+i;
						// Once the buttons run out, the inner loop stops. The outer loop still
						// adds the remaining rows, and those rows are empty.
						if (buttonCount <= index) {
							break;
						}
						TableLayout.LayoutParams lay = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1F);
						dialogButtons[index].setLayoutParams(lay);
						newLinearLayout.addView(dialogButtons[index]);
					}
					linearLayout.addView(newLinearLayout);
				}

			}
		} catch (Exception ex) {
    		// Any parse failure, such as non-numeric markup, is only logged, so the grid stays
    		// partly built.
    		app.logError(ex);
		}
	}

	public void makeCall(String str, Activity act) {
		String callManager = app.getResString(R.string.call_manager);
		// A comma means several numbers: the manager label is stripped and the user picks one from
		// a dialog. A single number is dialled directly.
		if (str.contains(",")) {
			str = str.replace(callManager, "").trim();
			String[] callNumber = str.split(",");
			app.showCallDialog(callManager, callNumber, act);
		} else {
			// Nothing happens without the CALL_PHONE permission. The server is notified only when
			// online, but the call proceeds either way.
			if (app.hasPermission(act, Manifest.permission.CALL_PHONE)) {
				if(app.isOnLine()){
					app.sendCommand("05:ring_to_disp");
				}
				String uri = "tel:" + str.replace(callManager, "").trim();
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		}
	}

	/* Shows text with inline style blocks "{<attr,attr,text=...>}" as separate text views */
	public final void showFormattedText(String text, TextView textControl) {
		try {
	        // Font size comes from a string preference, default "20". A non-numeric value throws
	        // and falls to the outer catch, so nothing is shown.
	        int psize = Integer.valueOf(prefs.getString(getString(R.string.pref_fontOrderDialog), "20")) ;
			ArrayList<String> styleList = new ArrayList<String>();
			String regexp = "\\{<(.*?)>\\}";
			Pattern pattern = Pattern.compile(regexp);

			Matcher matcher = pattern.matcher(text);
			String temp = text;
			// Each "{<...>}" block is collected in order and replaced with a "[tv]" marker. For
			// example, "Hi {<b,s=24,text=Bold>} end" becomes "Hi [tv] end" with styleList holding
			// "b,s=24,text=Bold".
			while (matcher.find()) {
				styleList.add(matcher.group(1));
				temp = temp.replace(matcher.group(), "[tv]");
			}
			int styleCount = styleList.size();
			// Text with no style blocks is shown in the given control at the preference size.
			if (styleCount == 0) {
				textControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, psize);
				textControl.setText(temp);
				return;
			}

			String[] textSplit = temp.split("\\[tv\\]");

			ArrayList<String> myArr  = new ArrayList<String>();

			boolean textFinished = false;
			boolean styleFinished = false;
			int i = 0;
			int j = 0;
			// Alternates plain text pieces and style blocks until both run out. Blank pieces are
			// skipped, so text that starts with a block still yields the block first. The example
			// gives "Hi", "b,s=24,text=Bold", "end".
			do  {
				if (i < textSplit.length) {
					String s = textSplit[i];
					if (s != null && !s.trim().equals("")) {
						myArr.add(s.trim());
					}
					i++;
				} else {
					textFinished = true;
				}

				if (j < styleCount) {
					myArr.add(styleList.get(j).trim());
					j++;
				} else {
					styleFinished = true;
				}
			} while (!(textFinished && styleFinished));

			//в myArr все строки с текстом и со стилями
			LinearLayout mainLayout = app.messageDialog.findViewById(R.id.contentPanelMultyTextView);
			// The single control is hidden and replaced by one TextView per piece, added to
			// contentPanelMultyTextView.
			textControl.setVisibility(View.GONE);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.bottomMargin = 0;
			layoutParams.topMargin = 0;
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;

			for (int k = 0; k < myArr.size(); k++) {
				String sRow = myArr.get(k);
				TextView myTxt = new TextView(this);
				myTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, psize);
				myTxt.setTextColor(Color.parseColor("#000000"));

				// Only pieces containing ",text=" are styled. The attributes before it are split
				// on commas, and everything after the first ",text=" is the displayed text.
				if (sRow.contains(",text=")) {
					try {
						String[] thisRow = sRow.split(",text=");
						String[] thisAttr = thisRow[0].split(",");
						String thisText = thisRow[1];
						int rowSize = psize;

						for (int e = 0; e < thisAttr.length; e++) {
							myTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, psize);
							// The checks form an else-if chain, so each attribute matches only the
							// first test it passes. "s=" sets the size, "cf=" the background
							// colour and "ct=" the text colour, both as hex after "#". Otherwise
							// any "b" gives bold and any "i" gives italic.
							if (thisAttr[e].contains("s=")) {
								rowSize = Integer.valueOf(thisAttr[e].split("=")[1]);
							} else if (thisAttr[e].contains("cf=")) {
								myTxt.setBackgroundColor(Color.parseColor("#" + thisAttr[e].split("=")[1]));
							} else if (thisAttr[e].contains("ct=")) {
								myTxt.setTextColor(Color.parseColor("#" + thisAttr[e].split("=")[1]));
							} else if (thisAttr[e].contains("b")) {
								myTxt.setTypeface(null, Typeface.BOLD);
							} else if (thisAttr[e].contains("i")) {
								myTxt.setTypeface(null, Typeface.ITALIC);
							}
						}
						myTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, rowSize);
						myTxt.setText(thisText);
					} catch (Exception e1) {
						app.logError(e1);
					}
				} else {
					// Plain text pieces, and style blocks without ",text=", are shown as their raw
					// string.
					myTxt.setText(sRow);
				}
				mainLayout.addView(myTxt);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void showAlert(String title, String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String yes = app.getResString(R.string.yes);
        String error = app.getResString(R.string.error);
		// Only alerts whose title equals the localized error string are written to the event log.
		if (title.equals(error)) {
			app.logEvent(error, text);
		}
	    builder.setTitle(title)
	    .setMessage(text)
	    .setCancelable(false)
	    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String logText = app.getResString(R.string.pressed_button);
				app.logEvent(logText, yes);
			}
		});
	     builder.setInverseBackgroundForced(true);
	    AlertDialog alert = builder.create();	    
	    alert.show();
	}	
	
	public void showConfirmDialog(String title, String text, final String param) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String yes = app.getResString(R.string.yes);
			String no = app.getResString(R.string.no);

			builder.setTitle(title)
			.setMessage(text)
			.setCancelable(false)
			.setPositiveButton(yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						if (app.isOnLine())	{
							// A nonzero lastStartTime means a route timer has run, so idle time is
							// applied using the "prostoi_t_free" setting before the trip is
							// reported.
							if (app.taximeter.waitingStart != 0L) {
								int freeTime = app.getIntSetting("prostoi_t_free");
								app.taximeter.stopWaiting(true, freeTime);
							}
						    // orderType 0 reports the full trip: param, computed distance value,
						    // totals, pauses, night price, zone flag, order id and the priceInfo
						    // summary. orderType 1 sends only param, the pause price and the price
						    // details. Other types send nothing.
						    if (app.tariffModel == 0){
							    String distance = String.valueOf(app.roundPrice(app.calcPrice(false, true)));
								String negotiatedPrice = "0";
								// The secondary route's value is reported as price_for_driver. It
								// stays "0" when there is no secondary route.
								if (app.taximeter.driverCalculator!=null) {
									double negotiatedDistance = app.taximeter.driverCalculator.calcPrice(false, true);
									negotiatedPrice = String.valueOf(app.roundPrice(negotiatedDistance));
								}

							    String report = "01:" + param + "=" + distance + ";S_=" + Math.round(app.totalDistance) + ";t_=" + Math.round(app.totalTime / 1000.) + ";ps=" + Math.round(app.distancePrice) + ";pt=" + Math.round(app.timePrice) + ";pp=" + Math.round(app.waitingPrice) + ";p_sms=" + String.valueOf(app.smsPrice) + ";pn=" + Math.round(app.extraPrice) + ";r=" + Math.round(app.roundingValue) + ";s_mg=" + Math.round(app.taximeter.intercityDistance) + ";za_zonu=" + Math.round(app.zonePrice) + ";id_order=" + app.getSetting("id_order_tek") + ";cena_s_uchetom_bespl=" + app.calcPrice(true, true) + ";time_t=" + app.taximeter.tripTimeMs / 1000L + ";price_za_podachu=" + app.pickupPrice + ";price_for_driver=" + negotiatedPrice + ";" + app.priceInfo.format();
							    app.sendCommand(report);
						    } else if (app.tariffModel == 1){
							    app.calcPrice(false, true);
							    String report = "01:" + param + ";pp=" + Math.round(app.waitingPrice) + ";" + app.priceInfo.details;
							    app.sendCommand(report);
						    }
						}
				        // The panel is cleared whether or not the report was sent, including when
				        // offline.
				        addressText.setText("");
				        statusText.setText("");
				        statusText.setTextColor(Color.WHITE);
						actionPanel.setVisibility(View.GONE);
					} catch (Exception e) {
						app.logError(e);
					}
				}
			}).setNegativeButton(no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
     
			builder.setInverseBackgroundForced(true);
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public final void showRatingDialog(String text, String[] buttonTexts, String[] buttonCommands, String time, int countPlaySound, String orderId) {
		// Opens the rating screen and passes the dialog texts, button labels, button commands,
		// time and sound count as intent extras.
		Intent intent = new Intent(instance, RatingStarActivity.class);
		intent.putExtra("text", text);
		intent.putExtra("time", time);
		intent.putExtra("countPlaySound", countPlaySound);
		intent.putExtra("dialog_id_order", orderId);
		intent.putExtra("textbutton", buttonTexts);
		intent.putExtra("buttons_command", buttonCommands);
		startActivity(intent);
	}

	public void showNavigateDialog(JSONArray array) {
		try {
			String message = array.get(3).toString();
			// Two fixed buttons, "navigation:navigate" and "cancel:cancel", built as
			// "label:command" pairs.
			String[] dialogButtons = (app.getResString(R.string.navigation) + ":navigate;"
					+ app.getResString(R.string.cancel) + ":cancel").split(";");
			// Only the last bracketed group is kept. For "Go to (1.5,2.5)" the coordinates are
			// "1.5,2.5" and the text is "Go to ".
			Matcher matcher = Pattern.compile("\\((.*?)\\)").matcher(message);
			String coordinates = "";
			while (matcher.find()) {
				coordinates = matcher.group(1);
			}
			String text = message.replace("(" + coordinates + ")", "");
			String[] coords = coordinates.split(",");
			// the coordinates in brackets must be numeric
			Double.parseDouble(coords[1]);
			// With no brackets, or a non-numeric or missing part, parsing throws. The catch only
			// logs, so no dialog appears.
			Double.parseDouble(coords[0]);
			// The "30000:cancel" timeout string sends the cancel command when it fires; 30000 is
			// presumably milliseconds.
			app.showButtonsDialog(this, text, dialogButtons, "30000:cancel", 0, "", "", "");
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void updateStartButton(boolean isOrderAccepted) {
		// The button is only managed when the setting equals 1. It is visible only for an accepted
		// order while taxometerStatus is empty.
		if (startTaxometrButton != null && app.getIntSetting("show_start_taxometr_na_pervoi_vkladke") == 1) {
			if (isOrderAccepted && app.taxometerStatus.equals("")) {
				startTaxometrButton.setVisibility(View.VISIBLE);
			} else {
				startTaxometrButton.setVisibility(View.GONE);
			}
		}
	}

    public void setupSlider(String[] commands, final Dialog ldialog) {
    	try{
	    	final Resources res = getResources();
	
	        final LinearLayout sliderLayout = ldialog.findViewById(R.id.sliderLayout);
	        LinearLayout buttonLayout = ldialog.findViewById(R.id.buttonLayout);
	        sliderLayout.setVisibility(View.VISIBLE);
	 		buttonLayout.setVisibility(View.GONE);
	        phasedSeekBar = ldialog.findViewById(R.id.psb_hor);
	
	        SliderAdapter pcblAdapter = new SliderAdapter(res,
	            new int[] {R.drawable.btn_like_selector, R.drawable.btn_triangle_selector, R.drawable.btn_unlike_selector});
	        
	        phasedSeekBar.setAdapter(pcblAdapter);
	        // Each command is "label:command". commands[0] belongs to the left end (phase 0) and
	        // commands[1] to the right end (phase 2).
	        String[] button1 = commands[0].split(":");
	        
			final String slider_text1 = button1[0];
			final String command1 = button1[1];
			
	        String[] button2 = commands[1].split(":");
	        final String slider_text3 = button2[0];
			final String command3 = button2[1];
	        phasedSeekBar.setInteractionListener(new SliderInteractionListener() {
				// Per-listener gesture state: i counts MOVE events since the last DOWN, and start
				// and end hold the raw progress at DOWN and at the latest MOVE.
				public int i = 0;
				public int start = 0;
				public int end = 0;

				@Override
			    public void onInteracted(int rawProgress, int phaseProgress, int phase, MotionEvent motionEvent) {
			    	if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
		                i = 0;
		                start = rawProgress;
		            }
		            else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
		                i++;
		                end = rawProgress;
		            }
		            int distition = Math.abs(end-start);
		            // a long enough swipe to one of the ends
		            if ((phase == 0 || phase == 2) && i > 4 && distition > screenWidth / 4) {
		            	// Once an order's choice is sent, orderActive is false, so later move
		            	// events of the same gesture do nothing.
		            	if (!app.orderActive) {
		            		return;
		            	}
		            	String slider_text = "";
		            	String sliderCommand = "";
		            	if (phase == 0) {
		            		slider_text = slider_text1;
		            		sliderCommand = command1;
		            		// The left end also records a start time, read from the command by
		            		// readStartTime with the current time as fallback. It starts the shift
		            		// timer and stores the time as "timeStartDriver".
		            		long t = System.currentTimeMillis();
		            		t = readStartTime(sliderCommand, t);
		            		startShiftTimer(t);
		            		app.setPref("timeStartDriver", String.valueOf(t));
		            	} else if (phase == 2) {
		            		slider_text = slider_text3;
		            		sliderCommand = command3;
		            	}
		            	if (app.isOnLine()) {
		            		app.logEvent(app.getResString(R.string.pressed_button), slider_text);
		            		try {
		            			showOrderInfo();
		            			app.sendCommand("02:" + sliderCommand);
		            		} catch (Exception ex) {
		            			app.logError(ex);
		            		}
		            		PollingThread pollingThread = app.pollingThread;
		            		if (pollingThread != null) {
		            			// notify() needs the thread's monitor, hence the synchronized
		            			// block. Clearing message and interrupting makes the polling
		            			// thread wake with no pending message.
		            			synchronized (pollingThread) {
		            				app.pollingThread.message = "";
		            				app.pollingThread.interrupt();
		            				app.pollingThread.notify();
		            			}
		            		}
		            		app.orderActive = false;
		            		ldialog.dismiss();
		            		return;
		            	}
		            	// When offline, nothing is sent, orderActive stays true and the dialog
		            	// stays open, so the driver can swipe again.
		            	showAlert(app.getResString(R.string.error),
		            			app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost));
		            	// the rest of this gesture starts from here, so it shows no more alerts
		            	i = 0;
		            	start = rawProgress;
		            	return;
		            }
		            // A release that did not trigger an action snaps the slider back to the middle
		            // phase.
		            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
		            	phasedSeekBar.setPosition(1);
		            }
			    }
			});
			} catch(Exception ex) {
				app.logError(ex);
			}
	}
    
    public void showChoiceDialog(String [] commands, String button, String timeout, int countPlaySound) {
		try {
			// commands[0] is the title and the rest are "label:command" entries. A single-element
			// array gives an empty list.
			String [] tempArray = new String[commands.length-1];
			final String title = commands[0];
			for (int j = 1; j < commands.length; j++) {
				tempArray[j-1] = commands[j];
			}
			choices = tempArray;
			choiceLabels = choices.clone();
			for (int j = 0; j < choices.length; j++) {
				choiceLabels[j] = choices[j].split(":")[0];
			}

			// The literal string "null" disables the timeout. Otherwise a new polling thread is
			// created from it, and its part before ":" is the countdown in seconds.
			if (!timeout.equals("null")) {
				 app.pollingThread = new PollingThread(timeout, app);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setCancelable(false);
		    builder.setItems(choiceLabels, new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int item) {
					if (!app.isOnLine()) {
						finish();
					}
		    		try {
		    			showOrderInfo();
				        // The item position selects the same index in choices, whose part after
				        // ":" is sent with the "02:" prefix.
				        app.sendCommand("02:" + choices[item].split(":")[1]);
					} catch (Exception e) {
						logView.append("encrypt" + e.getMessage());
						app.logError(e);
					}
					PollingThread pollingThread = app.pollingThread;
					if (pollingThread != null) {
						synchronized (pollingThread) {
				            app.pollingThread.message = "";
				            app.pollingThread.interrupt();
				            app.pollingThread.notify();
					    }
					}
				    dialog.dismiss();
				}
		    });
		    
		    // button is "label:command" for the positive button; the Back key sends the same
		    // command.
		    final String [] parts = button.split(":");
		    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    	@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					// Back is consumed (returns true) after sending, so the dialog cannot be
					// dismissed without a choice. Other keys are passed on.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (!app.isOnLine()) {
							finish();
						}
						try {
							showOrderInfo();
					        app.sendCommand("02:" + parts[1]);
						} catch (Exception ex) {
							logView.append("encrypt" + ex.getMessage());
							app.logError(ex);
						}
						PollingThread pollingThread = app.pollingThread;
						if (pollingThread != null) {
							synchronized (pollingThread) {
					            app.pollingThread.message = "";
					            app.pollingThread.interrupt();
					            app.pollingThread.notify();
						    }
						}
						arg0.dismiss();
						return true;
					}
					return false;
				}
			    });

		    builder.setPositiveButton(parts[0], new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
					if (!app.isOnLine()) {
						finish();
					}
					try {
						showOrderInfo();
				        app.sendCommand("02:" + parts[1]);
					} catch (Exception ex) {
						logView.append("encrypt" + ex.getMessage());
						app.logError(ex);
					}
					PollingThread pollingThread = app.pollingThread;
					if (pollingThread != null) {
						synchronized (pollingThread) {
				            app.pollingThread.message = "";
				            app.pollingThread.interrupt();
				            app.pollingThread.notify();
					    }
					}
					dialog.dismiss();
				}
		    });
		    dismissDialog();
		    alertDialog = builder.create();
		    alertDialog.show();
		    if (!timeout.equals("null")) {
		    	// The countdown takes the seconds before ":" in timeout, along with the dialog,
		    	// the title and the sound count.
		    	new DialogCountdown(instance, alertDialog, -1, Integer.parseInt(timeout.split(":")[0]), title, title, countPlaySound);
			}
		    
		} catch(Exception e) {
			  app.logError(e);
		}
	}

    public void arrowOnClick(View v) {
        RelativeLayout visibletable = findViewById(R.id.RelativeLayout1);
        TableLayout linearLayout11Buttons = findViewById(R.id.TableLayout);
        RelativeLayout arrowLayout = findViewById(R.id.arrowLayout);
        visibletable.setVisibility(View.VISIBLE);
        arrowLayout.setVisibility(View.GONE);
        linearLayout11Buttons.setVisibility(View.VISIBLE);
    }

    public void arrowOnClickUp(View v) {
        RelativeLayout visibletable = findViewById(R.id.RelativeLayout1);
        TableLayout linearLayout11Buttons = findViewById(R.id.TableLayout);
        RelativeLayout arrowLayout = findViewById(R.id.arrowLayout);
        visibletable.setVisibility(View.GONE); // GONE
        arrowLayout.setVisibility(View.VISIBLE);
        linearLayout11Buttons.setVisibility(View.GONE);
    }

    public void sendPhoto() {

        try {
            String t_title, t_text;

            if (app.serverAddress != null) {
                String url = "http://" + app.serverAddress + "/driverService2/sendFoto2.php";
                String idPhoto = app.getSetting("id_foto");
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
                    if((serverResponse.contains("error") && !serverResponse.contains("connectionerror")) || serverResponse.contains("norecord")) t_text = app.getResString(R.string.database_error_when_sending);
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


                GeoPoint point = new GeoPoint(latitude, longitude);
                String coord_client = app.getSetting("client_coord");

                if ( latitude != 0) {
                    clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                    clientMarker.setTitle("Address"); }

                if ( app.orderState == 4) {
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
                            point = new GeoPoint(latitudeTO, longitudeTO);

                            clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
                            clientMarker.setTitle("Client");
                        }
                    }
                }

                clientMarker.setPosition(point);

                if ( !mapTouched) {
                    mapView.getController().setCenter(point);
                    mapView.getController().scrollBy(mapView.getScrollX(), mapView.getScrollY());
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
                        int seconds = elapsedTime / 1000;
                        int minutes = elapsedTime / 60000;


                        String minutesString, secondsString;

                        seconds = seconds - (minutes * 60);
                        minutesInt = Math.abs(minutes);

                        if ( minutes >= 0) {
                            secondsString = String.valueOf(seconds);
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

                        if (app.gpsFixed && app.orderActive && app.isOnLine() && (app.currentOrderId.length() > 0)) {

                                handler.post(new Runnable() {

                                    public void run() {

                                        try {
                                            if (app.orderActive && !app.currentOrderId.equals("") && app.orderState == 4) {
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
                        RelativeLayout photoLayout = findViewById(R.id.RelativeLayoutFoto);
                        photoLayout.setVisibility(View.GONE);
                    }

                    app.showMessage(title, text, instance);
                } catch (Exception e) {
                    StringUtils.logException(e, StringUtils.builder(" "), "toast");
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

                            int prostoi_to_pass_free = app.getIntSetting("prostoi_t_free") ;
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
                                            ";id_order=" + app.getSetting("id_order_tek") +
                                            ";cena_s_uchetom_bespl=" + app.calcPrice(true, true) +
                                            ";time_t=" + app.taximeter.tripTimeMs / 1000 +
                                            ";price_for_driver=" + extraCost_s_moyu_chast_int +
                                            ";" + app.priceInfo.format();

                            app.setPref("command_buffer", newdata);
                            smstext  = "итого: "+cenazakazza + "#OK:next zakaz;sound:0#60000:next zakaz";
                            app.setPref("taxometr_tochka", "true"); app.showResult(cenazakazza, smstext.split("#"));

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
                                            ";id_order=" + app.getSetting("id_order_tek") +
                                            ";cena_s_uchetom_bespl=" + app.calcPrice(true, true) +
                                            ";time_t=" + app.taximeter.tripTimeMs / 1000 +
                                            ";price_for_driver=" + extraCost_s_moyu_chast_int +
                                            ";" + app.priceInfo.format();

                            app.setPref("command_buffer", newdata);
                            smstext  = "итого: "+ cenazakazza + "#OK:next zakaz;sound:0#60000:next zakaz";
                            app.setPref("taxometr_tochka", "true"); app.showResult(cenazakazza, smstext.split("#"));
                        }
                        //</editor-fold>


                        addressText.setText("");
                        statusText.setText("");
                        statusText.setTextColor(Color.WHITE);
                        actionPanel.setVisibility(View.GONE);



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
        SidemenuSampleActivity activity = app.sidemenuActivity;
        if (activity != null) {
            activity.startNavigation(app.targetLat, app.targetLon);
        }
    }

    public void buttonOnOrderSoundClick (View V) {
        try {
            String soundUrl = app.getSetting("sound_url");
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
        takePhoto (photoRequestCode);
    }

    public void showOrderInfo () {
        app.showMessageDialog(expectMessage, app.sidemenuActivity);
    }

    public void setOrderText(String text) {
        try {
            logView.setText(text);
            int font_SizeFromSharedPref = Integer.valueOf(prefs.getString(getString(R.string.pref_fontOrderDialog), "20"));
            logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_SizeFromSharedPref);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_SizeFromSharedPref);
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
                        app.sendCommand(StringUtils.builder("bort_black_list_for_driver:").append(app.getSetting("id_order_tek")).toString());
                    } else {
                        String toastTitle = app.getResString(R.string.attention);
                        String toastText = app.getResString(R.string.connection_to_the_server_check_your_internet_connection);
                        try {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Worksheet.this);
                            String ok = app.getResString(R.string.ok);
                            alertBuilder.setTitle(toastTitle).setMessage(toastText).setCancelable(false).setPositiveButton(ok, new OkDialogListener(Worksheet.this));
                            alertBuilder.setInverseBackgroundForced(true);
                            alertBuilder.create().show();
                        } catch ( Exception e) {
                            app.logError(e);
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

    /**
     * The SMS reports are the app's own broadcasts: from Android 13 their receivers are registered
     * not exported, as Android 14 requires of receivers of other than system broadcasts.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return super.registerReceiver(receiver, filter);
    }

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
            PendingIntent sentPending = PendingIntent.getBroadcast(this, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent deliveredPending = PendingIntent.getBroadcast(this, 0, deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Each call registers a fresh receiver for SMS_SENT, which unregisters itself on the
            // first status it gets, an error code too.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    try {
                        unregisterReceiver(this);
                        Toast toast;
                        // Each known result code is logged to the server and shown as a short
                        // toast; an unrecognised code returns early with no log and no toast.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK: {
                                String smsTag = intent.getStringExtra("extra_key");
                                String sent = app.getResString(R.string.sent);
                                logSms(sent, smsTag);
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
            // Receives delivery reports, unregistering on the first; RESULT_OK is logged as
            // "DELIVRD", RESULT_CANCELED as "UNDELIV".
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    try {
                        unregisterReceiver(this);
                        Toast toast;
                        switch (getResultCode()) {
                            case Activity.RESULT_OK: {
                                String smsTag = intent.getStringExtra("extra_key");
                                logSms("DELIVRD", smsTag);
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
            app.logError(e);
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
            OverlayManager overlayManager;
            // Each step fetches the overlay manager in its own try, and a failure in either of the
            // first two returns at once, so the line colour, button tint and redraw are skipped.
            try {
                overlayManager = mapView.getOverlayManager();
                overlayManager.getTilesOverlay().setLoadingBackgroundColor(MapStyleColors.primaryColor);
                // the night map: the tiles' colours inverted (the day map clears the filter)
                overlayManager.getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
            } catch (Exception e) {
                app.logError(e);
                return;
            }
            try {
                overlayManager = mapView.getOverlayManager();
                overlayManager.getTilesOverlay().setLoadingBackgroundColor(Color.BLACK);
            } catch (Exception e) {
                app.logError(e);
                return;
            }
            try {
                overlayManager = mapView.getOverlayManager();
                overlayManager.getTilesOverlay().setLoadingLineColor(Color.argb(255, 0, 255, 0));
                if (!followBearing) {
                    ImageButton menuOrient = findViewById(R.id.ic_menu_orient);
                    menuOrient.setColorFilter(MapStyleColors.primaryColor);
                }
                // postInvalidate queues a redraw, so it can be called from any thread.
                mapView.postInvalidate();
            } catch (Exception e) {
                app.logError(e);
            }
        } catch (Exception e) {
            app.logError(e);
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
                app.logError(e);
                distance_to_last_point = 0.0d;
            }
            double latitude;
            try {
                latitude = app.getDoubleParam("dop_adres_lat");
            } catch (Exception e) {
                app.logError(e);
                latitude = 0.0d;
            }
            double longitude;
            try {
                longitude = app.getDoubleParam("dop_adres_lon");
            } catch (Exception e) {
                app.logError(e);
                longitude = 0.0d;
            }
            // app.distance takes both latitudes and then both longitudes, comparing the stored
            // extra-address point with the current position in app.now.
            double earth_distance = app.distance(latitude, app.now.latitude, longitude, app.now.longitude);
            if (latitude == 0.0d) return true;
            // A stored latitude of 0 (no previous extra address) is let through above;
            // otherwise, with a threshold of 100 and a distance of 150 the result is true, and at
            // 80 it is false.
            return latitude != 0.0d && earth_distance > distance_to_last_point;
        } catch (Exception e) {
            app.logError(e);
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
        if (app.getIntSetting("allow_press_dop_address_on_last_point") == 1 && !app.lastPointPassed && app.orderStatus.contains("taxometr tochka")) {
            return true;
        }
        try {
            double distance;
            try {
                distance = app.getDoubleParam("dist_no_dop_adres");
            } catch (Exception e) {
                app.logError(e);
                distance = 0.0d;
            }
            boolean result = true;
            // Each point stores longitude as "x" and latitude as "y"; an empty array leaves result
            // true.
            for (int i = 0; i < app.dopAddressPoints.length(); i++) {
                JSONObject point = app.dopAddressPoints.getJSONObject(i);
                double longitude = point.getDouble("x");
                double latitude = point.getDouble("y");
                double earth_distance = app.distance(latitude, app.now.latitude, longitude, app.now.longitude);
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
            app.logError(e);
        }
        // Any exception, such as a malformed point, is logged and the action is allowed.
        return true;
    }

    public String urlEncode(String str) {
        String encoded = "";
        try {
            // The one-argument URLEncoder.encode uses the platform default charset and turns
            // spaces into '+'; a null str throws, which is caught so an empty string is returned.
            encoded = URLEncoder.encode(str);
            if (encoded == null) {
                app.log("getValue=null");
                encoded = "";
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return encoded;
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
            app.logError(e);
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
            // the address layout and total follow landscape.
            if (app.additionService != null && (app.additionService.startCalcPrice == 1 || app.taximeterStarted) && !app.orderStatus.equals("") && app.orderState == 4) {
                if (extraAddressLayout != null) {
                    extraAddressLayout.setVisibility(RelativeLayout.VISIBLE);
                }
                if (layout != null) {
                    if (landscape) {
                        layout.setVisibility(RelativeLayout.VISIBLE);
                    } else {
                        layout.setVisibility(RelativeLayout.GONE);
                    }
                    // The total is only made visible here, never hidden, so once shown it stays
                    // until the other branch hides it.
                    if (landscape && textViewItogo != null) {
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
                    } else if (!app.orderStatus.contains("tochka") || ((app.additionService == null || app.additionService.startCalcPrice != 1) && !app.taximeterStarted) || app.orderState != 4) {
                        layout.setVisibility(RelativeLayout.GONE);
                    } else {
                        layout.setVisibility(RelativeLayout.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            app.logError(e);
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
                } else if (app.additionService.startCalcPrice == 1) {
                    if (app.additionService.isGPSFix) {
                        if (app.additionService.gpsEnable) {
                            app.additionService.startDowntimeCount();
                            // The start line carries the current position text; it is always
                            // written to the local log but sent only while the server is
                            // connected.
                            str = "01:prostoi_start;" + app.now.getPositionString();
                            app.log(str);
                            if (app.isOnLine()) {
                                app.sendCommand(str);
                            }
                            // The downtime start point is stored only when app.shouldSavePoint
                            // allows it, under the keys "last_point_prostoi_lat" and
                            // "last_point_prostoi_lot".
                            if (app.shouldSavePoint()) {
                                app.setPref("last_point_prostoi_lat", app.now.pointLatitude);
                                app.setPref("last_point_prostoi_lot", app.now.pointLongitude);
                            }
                            // the downtime dialog with its clock
                            showDowntimeDialog();
                        } else {
                            String title = app.getResString(R.string.gps_disable);
                            // The tag parameter is reused to hold message text from here on, so
                            // its original value is no longer available after this branch.
                            tag = app.getResString(R.string.calculation_of_downtime_possible_first_turn_on_gps);
                            app.showMessage(title, tag, instance);
                            app.log("!app.ads.gpsenable " + title + " " + tag);
                        }
                    } else {
                        str = app.getResString(R.string.calculation_of_downtime_possible_no_connection_with_satellites);
                        tag = app.getResString(R.string.key_no_gps);
                        app.showMessage(tag, str, instance);
                        app.log(" !app.ads.isGPSFix " + tag + " " + str);
                    }
                } else {
                    str = app.getResString(R.string.early);
                    tag = app.getResString(R.string.taximeter_is_not_running_try_later);
                    app.showMessage(str, tag, instance);
                    app.log(" app.ads.startcalcprice==0 " + str + " " + tag);
                }
            } else {
                String title = app.getResString(R.string.early);
                tag = app.getResString(R.string.calculation_of_downtime_is_not_running);
                app.showMessage(title, tag, instance);
                app.log(title + " " + tag);
            }
        } catch (Exception e) {
            app.logError(e);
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
                        app.logError(e);
                    }
                }
            });
        } catch (Exception e) {
            app.logError(e);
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
                    app.logError(e);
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
            final LinearLayout dopAddressLayout;
            // The extra-address row appears only when the "dop_adress" setting is non-zero.
            if (app.getDoubleParam("dop_adress") == 0.0d) {
                dopAddressLayout = dialog.findViewById(R.id.buttonLayoutDopAdress);
                dopAddressLayout.setVisibility(LinearLayout.GONE);
            } else {
                dopAddressLayout = dialog.findViewById(R.id.buttonLayoutDopAdress);
                dopAddressLayout.setVisibility(LinearLayout.VISIBLE);
                final Button dopAddressButton = dialog.findViewById(R.id.buttonDopAdress);
                dopAddressButton.setBackgroundResource(R.drawable.button_background);
                dopAddressButton.setTextColor(Color.WHITE);
                dopAddressButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // On either refusal the row is hidden for the rest of this dialog's
                            // life, so the driver cannot retry until a new dialog is built.
                            if (!isDopAddressAllowed()) {
                                String error = app.getResString(R.string.error);
                                String notAllowed = app.getResString(R.string.not_dop_adres_tochka);
                                app.showMessage(error, notAllowed, instance);
                                dopAddressLayout.setVisibility(LinearLayout.GONE);
                                app.log(notAllowed);
                                return;
                            } else if (app.checkDopAddressDistance && !isDopAddressFarEnough()) {
                                String tooClose = app.getResString(R.string.too_close_to_the_previous_extra_address);
                                String error = app.getResString(R.string.error);
                                app.showMessage(error, tooClose, instance);
                                dopAddressLayout.setVisibility(LinearLayout.GONE);
                                app.log(tooClose);
                                return;
                            } else {
                                if (app.isOnLine()) {
                                    // The request is sent with the current position, and the
                                    // address is also added locally only when the "dop_adres_new_"
                                    // setting is 0; without a server connection nothing is sent or
                                    // added.
                                    app.sendCommand("05:dop_adress;" + app.now.getPositionString());
                                    if (app.getIntSetting("dop_adres_new_") == 0) {
                                        app.addDopAddress();
                                    }
                                } else {
                                    String error = app.getResString(R.string.error);
                                    String noConnection = app.getResString(R.string.there_is_no_communication_with_the_server);
                                    app.showMessage(error, noConnection, instance);
                                }
                            }
                        } catch (Exception e) {
                            app.logError(e);
                        }
                    }
                });
            }
            final Button goButton = dialog.findViewById(R.id.buttonPoehali);
            goButton.setBackgroundResource(R.drawable.button_background);
            goButton.setTextColor(Color.WHITE);
            // 50 sp is converted to pixels with the current display metrics, so the button height
            // follows the user's font scale.
            int goButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics());
            goButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // This button stops the idle timer and clears alerts but leaves busy
                        // unchanged, so the next startDowntime goes through its normal checks
                        // again.
                        stopIdleTimer();
                        app.cancelAlerts();
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    dialog.dismiss();
                }
            });
            Button dismissButton = dialog.findViewById(R.id.buttonDissmis);
            dismissButton.setBackgroundResource(R.drawable.button_background);
            dismissButton.setTextColor(Color.WHITE);
            int dismissButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics());
            goButton.setHeight(goButtonHeight);
            dismissButton.setHeight(dismissButtonHeight);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // Marking busy makes later startDowntime calls re-show this dialog rather
                        // than start a new count.
                        busy = true;
                        app.cancelAlerts();
                    } catch (Exception e) {
                        app.logError(e);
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
            app.logError(e);
        }
    }

	/**
	 * Dispatches on the ids added in onCreateContextMenu, and any exception is logged rather than
	 * thrown. Returning false lets the platform carry on with its normal menu processing after
	 * this handler runs.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try
		{
	if (item.getItemId() == 1) {
		openAddressScreen();
	}else if (item.getItemId() == 2) {
			app.listenToOrder();			
		}else if (item.getItemId() == 3) {
			showDatePicker();			
		}else if (item.getItemId() == 4) {
			String title_msg = app.getResString(R.string.download_the_list_of_messages);
			app.showProgress(title_msg,app.sidemenuActivity);
			new MessageListLoader(app);
		}else if (item.getItemId() == 5) {
			app.taximeter.count();
			// Taxometer toggle: with state 0 and an active order it resumes, recording resumeTime
			// and setting state 1. Otherwise it pauses, but only while an order exists, so state 0
			// with no order does nothing. Each branch saves the service state and mirrors the
			// pause flag into the "taxometr_pausa" preference.
			if (app.additionService.taxometerState == 0 && !app.currentOrderId.equals("")) {
				app.additionService.resumeTime = System.currentTimeMillis();
				app.additionService.taxometerState = 1;
				item.setTitle(app.getResString(R.string.pause_str));
				app.taxometerPaused = false;
				app.setPref("taxometr_pausa","false");
				app.additionService.saveState();
			} else {
				// The inner check means the else branch is a no-op when currentOrderId is empty.
				if (!app.currentOrderId.equals("")) {
					item.setTitle(app.getResString(R.string.next));
					app.taxometerPaused = true;
					app.additionService.taxometerState = 0;
					app.setPref("taxometr_pausa","true");
					app.additionService.saveState();
				}
			}

		}else if (item.getItemId() == 6) {
			// The order-info request is sent only when the storage-write permission is held;
			// otherwise the selection is silently ignored.
			if (app.hasPermission(app.appContext,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String id_order_tek  = app.getSetting("id_order_tek");
				app.sendCommand("get_info_order:"+id_order_tek );
			}
			}else if (item.getItemId() == 7) {
				confirmBlacklist(app.getResString(R.string.attention), app.getResString(R.string.are_you_sure));				
			}else if (item.getItemId() == 8) {
				app.inviteClient(app.clientPhone,true);				
			}else if (item.getItemId() == 9) {
				/************ Redraw map **************/
				   	String mapview_mode = app.getSetting("map_view_mode");
				   	 if (mapview_mode.equals("") || mapview_mode.equals("day_map"))
					    {
						 refreshMapOverlays();
						 app.setPref("map_view_mode","night_map");
						 updateNavIcon();
						 mapView.postInvalidate();	 
					    }
				   	else 
				   	{
				   		resetOverlayColors();					   		
				   		app.setPref("map_view_mode","day_map");
				   		updateNavIcon();
				   		mapView.postInvalidate();	 
				   	}
			}else if (item.getItemId() == 10) {
				String mapview = app.getSetting("map_view_visible");
				String hidemap = app.getResString(R.string.hide_map);
				String view_map = app.getResString(R.string.view_map);
				RelativeLayout arrowLayout = findViewById(R.id.arrowLayout1);
				   	if (mapview.equals("") || mapview.equals("visible"))
					    {
					    	// INVISIBLE keeps the layout space of the map and its arrow panel.
					    	mapView.setVisibility(View.INVISIBLE);
					    	arrowLayout.setVisibility(View.INVISIBLE);
					    	 app.setPref("map_view_visible","hide");
					    	 mapView.postInvalidate();
					    	 final ImageButton ic_orient  =   findViewById(R.id.ic_menu_orient);
								ic_orient.setVisibility(View.INVISIBLE);

						 
					    }
				   	else				   		
				   	{
				   		 app.setPref("map_view_visible","visible");
				   		 mapView.setVisibility(View.VISIBLE);
				   		arrowLayout.setVisibility(View.VISIBLE);
				   		final ImageButton ic_orient  =   findViewById(R.id.ic_menu_orient);
						ic_orient.setVisibility(View.VISIBLE);
				   		 mapView.postInvalidate();
				   	}
				  
		}else if (item.getItemId() == 11) {
    		// Sends the "client already in car" command only with a live server connection;
    		// otherwise it shows an error dialog tied to this activity.
    		if (app.isOnLine()==false) {
    			String error = app.getResString(R.string.error);
     	   		String first_establish = app.getResString(R.string.first_establish_a_connection_with_the_server);
				app.showMessage(error, first_establish,this);
			} else {
	    		app.sendCommand("klient_v_mashine_srazu");
	    		String pressed_button = app.getResString(R.string.pressed_button);
				app.logEvent(pressed_button, "klient_v_mashine_srazu");
			}
		
		}
		}
		catch (Exception e)
		{
			app.logError(e);
		}
		return false;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try
		{
		String action_order = app.getResString(R.string.action_order);
		String nightmap =app.getResString(R.string.nigth_map);
		 String daymap = app.getResString(R.string.day_map);
		 String hidemap = app.getResString(R.string.hide_map);
		 String viewmap = app.getResString(R.string.view_map);
		 String change_the_time = app.getResString(R.string.change_the_time);
		 String edit_adress = app.getResString(R.string.edit_adress);
		 String menu_listen_to_the_order = app.getResString(R.string.menu_listen_to_the_order);
		 String message_operator = app.getResString(R.string.message_operator);		
		 String menu_pause_taxometr = app.getResString(R.string.pause_taxometr);
		 String add_client_to_black_list = app.getResString(R.string.add_client_to_black_list);
		 String invite_client_whatsapp = app.getResString(R.string.invite_client_whatsapp);
		 
        menu.setHeaderTitle(action_order);          
        // orderState 4 enables address editing; the same state value makes showClientPosition mark
        // the address instead of the client.
        if (app.orderState==4) {
        menu.add(0, 1, 1, edit_adress);
        }
        if (app.getIntSetting("proslushivat_zakaz")==1 && !app.getSetting("fname").equals("") && !app.currentOrderId.equals("")) {
               
              menu.add(0, 2, 3, menu_listen_to_the_order);
             }
        if (app.getIntSetting("show_button_change_time")==1) {
            
            menu.add(0, 3, 4, change_the_time);
           }
        menu.add(0, 4, 2, message_operator );			
		
		if (app.orderState==4 &&  app.getIntSetting("razreshit_ispolzovat_taxometr")==1) {
         // With state 0 the taxometer is paused, so the item offers to continue; any other state
         // offers a pause. The additionService null check here is not repeated in
         // onContextItemSelected.
         if (app.additionService != null && app.additionService.taxometerState == 0 && !app.currentOrderId.equals("")) {
	        	   String pause_str = app.getResString(R.string.next); 
	   	           menu.add(0, 5, 5, pause_str);
	        } else {
	               if (!app.currentOrderId.equals(""))
	               {
	            	   String pause_str = app.getResString(R.string.menu_pause_taxometr);               
	                   menu.add(0, 5, 5, pause_str);                   
	               }
	        	}
        }
		if (app.getPrefBool("show_button_info_order")) {
	         menu.add(0, 6, 6, app.getResString(R.string.info_order));              
		 }
		if (app.getPrefBool("show_button_black_list")) {
	         menu.add(0, 7, 7, add_client_to_black_list);              
		 }
		// A phone longer than 8 characters is treated as usable for the invitation; shorter values
		// hide the item.
		if (app.clientPhone.length()>8 && app.getPrefBool("otpravlyat_tel_klienta_driveru")) {
	         menu.add(0, 8, 8, invite_client_whatsapp);              
		 }
		
		String mapview_mode = app.getSetting("map_view_mode");

	   	 if (mapview_mode.equals("") || mapview_mode.equals("day_map"))
	    {
		 menu.add(0, 9, 9, nightmap);	    	 
	    }
	   	else 
	   	{
	   		menu.add(0, 9, 9, daymap); 
	   	}
	   	
	   	mapview_mode = app.getSetting("map_view_visible");

	   	 if (mapview_mode.equals("") || mapview_mode.equals("visible"))
	    {
		 menu.add(0, 10, 10, hidemap);	    	 
	    }
	   	else 
	   	{
	   		menu.add(0, 10, 10, viewmap); 
	   	}
	   	
	   	// Item 11 appears only when orderState is 2 and arrivalState is above zero.
	   	if(app.orderState==2 && app.arrivalState>0)
	   	{
	   		menu.add(0, 11, 11, "Клиент уже в машине"); 		
	   	}
		

		}
		catch (Exception e)
		{
			app.logError(e);
		}
	
   }

@Override
public void onBackPressed() {
	try {
		if (app.sidemenuActivity.sideMenu.isOpen()==true) {
			app.sidemenuActivity.sideMenu.close();
		} else {
			app.goBack();	
		}
	
	} catch (Exception e) {
		app.logError(e);
	}
	
}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        app.handleOptionsItem(item);
		return false;
	} 

    /**
     * Stops the driver timer, clears busy, and then either starts the free-shift timer from the
     * current time or just refreshes the display. In both cases it ends by asking the server for
     * the time with "gettime".
     */
    public void startShift() {
		try
		  {
			stopDriverTimer();
			 busy = false;
			 String word_predv = app.getResString(R.string.pre_order);
	 		  // The timer starts unless orderText contains both the localized pre-order word and
	 		  // the literal "предв "; if either one is missing, the first branch runs. The start
	 		  // time goes to the addition service and the "timeStartShift" preference.
	 		  if  ( !app.orderText.contains(word_predv) || !app.orderText.contains("предв ") )	{			 
		    	  long timeStartShift = System.currentTimeMillis();
		    	  startPreorderTimer(timeStartShift, app.shiftFreeTime);
		    	  app.log("endTimeDriver timeShiftFree:"+app.shiftFreeTime+"timeStartShift:"+timeStartShift);					
		    	  app.additionService.timeStartShift = timeStartShift;					
		  	      app.setPref("timeStartShift", String.valueOf(timeStartShift));
		      }
	 		  else
	 		  {
				  measureDisplay();
	 		  }
				  app.sendCommand("gettime");						
		  }
		  catch (Exception e) {
			  app.logError(e);
		  }
	}

	 /**
	  * Reads the text before the first ':' as a millisecond duration and schedules a
	  * once-per-second countdown that starts one second from now. For example "60000:..." gives 60
	  * seconds. The photo start time and the raw duration are saved for the deadline check in
	  * onActivityResult.
	  */
	 public void startPhotoTimer(String message) {
		  try
		  {
			   Timer photoTimer=new Timer();
			   photoSecondsPassed = 0;
			   String commandTime = message.split(":")[0];
			   // Integer division drops sub-second parts, so "1500" yields 1; a non-numeric field
			   // throws and is only logged.
			   int startingTime = Integer.parseInt(commandTime)/1000;
			   String timeFoto = String.valueOf(System.currentTimeMillis());
			   app.setPref("timeFoto",timeFoto);
			   app.setPref("timeFotoCommandTime",commandTime);
			   // The countdown is not scheduled when the quotient equals -1000, but the timestamps
			   // above are still saved.
			   if (startingTime!= -1000)   
			   {
			   photoTimer.schedule(
				          new CountdownTask(this, startingTime, photoTimer),
				          1000, 1000);  
			   }

		  }
		  catch (Exception e)
		  {
			  app.logError(e);
		  }
		 }

    /**
     * Needs both mapView and the addition service; if either is missing, no overlay is added and
     * the map shows no own position. The overlay follows location from the start and is appended
     * to the map's overlay list.
     */
    public void initOverlays()
	{
		try
		{
			if (mapView != null && app.additionService != null)
			{
				this.gpsController = new GpsMyLocationProvider(this);
				if (this.gpsController != null)
				{
					this.locationOverlay = new MyLocationNewOverlay(this.gpsController, this.mapView);
					updateNavIcon();
					if (this.locationOverlay != null)
					{
						this.locationOverlay.enableMyLocation();
						this.locationOverlay.enableFollowLocation();
						this.mapView.getOverlays().add(this.locationOverlay);
						this.mapView.postInvalidate();
					}
				}
			}
		}
		catch (Exception e)
		{
			app.logError(e);
		}
	}
    /**
     * Configures the MapView from the layout for multitouch zoom, DPI-scaled tiles and the app's
     * tile source. It then adds overlays, centres at zoom 15 on the last known location, applies
     * day or night colours and sets visibility. Finally it creates the compass, which starts
     * listening only when bearing-following is already on.
     */
    public void initMap() {
		try
		{
			Configuration.getInstance().setUserAgentValue("telsanix.driverpm");

			this.mapView = findViewById(R.id.mapview);
			this.mapView.setBuiltInZoomControls(false);
			this.mapView.setMultiTouchControls(true);
			this.mapView.setTilesScaledToDpi(true);
			this.mapView.setUseDataConnection(true);
			this.mapView.setTileSource(this.app.mapHelper.getTileSource());
			final RelativeLayout arrowLayout = findViewById(R.id.arrowLayout);
			final RelativeLayout relativeLayout1 = findViewById(R.id.RelativeLayout1);
			final TableLayout table = findViewById(R.id.TableLayout);

			initOverlays();

			// Hide the panels while the map is being touched
			this.mapView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					// Returning false lets the MapView still handle the pan and zoom gestures.
					switch (motionEvent.getActionMasked())
					{
						case MotionEvent.ACTION_DOWN:
						{
							relativeLayout1.setVisibility(View.GONE);

							table.setVisibility(View.GONE);
							Worksheet.this.mapTouched = true;
							break;
						}
						case MotionEvent.ACTION_UP:
						{
							Worksheet.this.mapTouched = false;
							// The panels come back only while the arrow layout is GONE, so a
							// visible arrow panel keeps them hidden after the touch ends.
							if (arrowLayout.getVisibility() == View.GONE)
							{
								relativeLayout1.setVisibility(View.VISIBLE);
								table.setVisibility(View.VISIBLE);
							}
						}
					}
					return false;
				}
			});

			this.mapType = this.app.getSetting("mapType");
			this.mapView.getController().setZoom(15.0D);
			Location location = this.app.getLastLocation();
			// With no last location the map keeps its default centre and no car marker is drawn.
			if (location != null)
			{
				this.mapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
				showCarMarker(location.getLatitude(), location.getLongitude());
			}
			String mapview_mode = this.app.getSetting("map_view_mode");
			if (mapview_mode.equals("") || mapview_mode.equals("day_map"))
			{
				resetOverlayColors();
			}
			else
			{
				refreshMapOverlays();
			}

			updateMapVisibility();
			this.listener = new InternalCompassOrientationProvider(this);
			if (this.followBearing) {
				this.listener.startOrientationProvider(this);
			}
			new CompassOverlay(this, this.listener, this.mapView).enableCompass();
		}
		catch (Exception e)
		{
			this.app.logError(e);
		}

    }

	// Shows the client marker and, when it is far from the pickup address, the address marker
	public void showClientPosition(String clientPosition) {
		      try
		      {
		    	  // The first call after the map exists only creates the markers and returns, so
		    	  // the client position takes effect from the next call onward.
		    	  if(mapView==null) return;
		    	  
		    	  if(clientMarker == null) 
		    	  {		    		  
		    		  updateMarkers();
		    		  return;
		    	  }
		    	  
		    	  if (app.orderState==4) {
		    			clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));		
		    			clientMarker.setTitle("Address");			
		    		}
		    	   else
		    	   {	    		  	    		   
	    	        // Expects text like "(37.6,55.7)" in longitude,latitude order. Brackets are
	    	        // stripped and the second number becomes the latitude, so that example gives
	    	        // latitude 55.7 and longitude 37.6. Empty, "null" or comma-less input leaves
	    	        // the markers unchanged.
	    	        if (clientPosition.equals("") || clientPosition.equals("null") || !clientPosition.contains(","))
		    	    {            
			    	    return;	    	  
		    	       }
			    		clientPosition = clientPosition.replace("(", "");
			    		clientPosition = clientPosition.replace(")", "");
			    		String marker[] = clientPosition.split(",");	    		
			        	final double mClientLatitude = Double.parseDouble(marker[1]);
			        	final double mClientLongitude = Double.parseDouble(marker[0]);	        	
			        	
			        	// Either coordinate equal to zero is treated as missing, and the method
			        	// returns before the marker is moved.
			        	if(mClientLatitude==0 || mClientLongitude==0) return;
		    	    	GeoPoint mClientPoint = new GeoPoint(mClientLatitude, mClientLongitude);						        	
		    	    	clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
		    	    	clientMarker.setPosition(mClientPoint);
						clientMarker.setTitle("Client");
					

						// The address marker is placed only when an address latitude is known and
						// the distance from the client exceeds 100. It is created once and moved
						// on later calls.
						if (app.addressLat!=0)
		    	    	{
		    	    		
		    	    		double mAddreslatitude = app.addressLat;
		    	    		double mAddresLongitude = app.addressLon;
		    	    		
		    	    		 double orderDistance = app.distance(mAddreslatitude, mClientLatitude, mAddresLongitude, mClientLongitude);
		    	    		 
			    	    	 if(orderDistance>100) 
							    {			    		
		    	    		 
		    	    		 GeoPoint mAddressPoint = new GeoPoint(mAddreslatitude, mAddresLongitude);		
		    	    		 		    	    	        	
		    		    	    	if(addressMarker == null) 
		    		    	    	{			    		    	    		    	
		    			    	    		if (mapView != null && mapView.getRepository() != null) 
		    			    	    		{
		    			    	    			addressMarker = new Marker(mapView);
		    			    	    		    addressMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
		    			    	    		    addressMarker.setPosition(mAddressPoint);		    			    	    		   
		    			    	    		    addressMarker.setTitle("Address");
		    			    	    		}
					    	    			addressMarker.setAnchor(0.5f, 1.0f);
					    	    			mapView.getOverlays().add(addressMarker);          
		    		    	    	}
		    		    	    	else
		    		    	    	{
		    		    	    		addressMarker.setPosition(mAddressPoint);
		    		    	    	}					        	
							    }
		    	    	} 					    
	    	        
		    	    if (mapTouched == false) 
		    		   { 
		    		    mapView.getController().animateTo(mClientPoint);          
		    	        mapView.getController().scrollBy(mapView.getScrollX(), mapView.getScrollY());	      
		    		   }
			   
		            // Wraps refreshView for this activity; it is only stored in the field here,
		            // not posted.
		            delayedTask500 = new Runnable() {         
		                @Override
		                public void run() {
		                	refreshView(Worksheet.this);           
		                }
		            };
		         }
		    	    mapView.postInvalidate();		        		       
		      }
		      catch (Exception e)
		      {
		    	  app.logError(e);
		     }
		 }
	
	public void dismissDialog() {
	     try {
	         // The dialog is dismissed only if it exists and is showing, also while the screen
	         // finishes, so that its window goes with the screen.
	         if (alertDialog != null) {
	             if (alertDialog.isShowing()) {
	                 alertDialog.dismiss();
	              }
	         }
	    } catch (Exception e) {
	        app.logError(e);
	    }
	}
    
	/**
	 * Strips a trailing ".00" or ".0" alone, not the same text earlier in the address, so
	 * "Lenina 10.0" becomes "Lenina 10". The button is updated through the handler so the change
	 * lands on the UI thread.
	 */
	public void setAddressText(final String adress) {
	        try
		    {
	        	 String address=adress;
	        	 if (address.endsWith(".00") || address.endsWith(".0")) { 
	        	     address  = address.substring(0, address.lastIndexOf("."));
	        	 }
	     if (handler!=null) {	
	    	 final String text = address; 
		        handler.post( new Runnable() {

					@Override
					public void run() {
						try {
							// getLineCount reflects the text already shown, so if that wrapped,
							// the size shrinks by 20 pixels before the new text is
							// set. The shrink repeats on every such call.
							if (addressButton.getLineCount()>1)
							{
								addressButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressButton.getTextSize()-20); 						
								addressButton.setText(text);
							}
							 else  addressButton.setText(text);
						} catch (Exception e) {
							app.logError(e);
						}
						 
							
					}
		        	
		        	 
		         } );
	     }

		    }
		    catch (Exception e) {
				  app.logError(e);
			  }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Any returning result clears the flag marking an external activity as open.
		app.externalActivityOpen = false;
		 // Request 3000 carries speech results: the first match is stored in lastError and copied
		 // into the input dialog's edit field, which is shown again.
		 if (requestCode == 3000 && resultCode == Activity.RESULT_OK){
			try         { 
			      ArrayList<String> matches = 
			               intent.getStringArrayListExtra(
			                     RecognizerIntent.EXTRA_RESULTS);
			      lastError = matches.get(0);
			 if (app.inputDialog != null) {
				app.inputDialog.show();
				TextView comment_field = app.inputDialog.findViewById(R.id.editInput);
				comment_field.setText(lastError);
			}

			   }
			   catch (Exception ex)
			   { 
				   Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
				   app.logError(ex);
			   }	 
		 }
		 
		
		try { 
		 if (requestCode == photoRequestCode) {
			 Toast.makeText(getApplicationContext(), "onActivityResult", Toast.LENGTH_SHORT).show();
		        if (resultCode == RESULT_OK) {
		        	Toast.makeText(getApplicationContext(), "RESULT_OK", Toast.LENGTH_SHORT).show();
			 		long timeFoto = app.getLongSetting("timeFoto");
					long timeFotoCommandTime = app.getLongSetting("timeFotoCommandTime");
					
		        	// Late-photo check: with timeFoto at t and a 60000 ms window, a result at
		        	// t+70000 gives 70000 > 60000 and shows the alert. The photo is still accepted
		        	// when the "photoset" preference is non-empty.
		        	if ( (System.currentTimeMillis()-timeFoto)>timeFotoCommandTime && app.getSetting("photoset").equals("")) {
		        		String attention = app.getResString(R.string.attention);
					    String ou_do_not_have_time_to_send_photos_in_the_allotted_time = app.getResString(R.string.you_do_not_have_time_to_send_photos_in_the_allotted_time);
		        		showAlert(attention, ou_do_not_have_time_to_send_photos_in_the_allotted_time );
		        	} else {
		        	    encodePhoto();
						String sending_photos = app.getResString(R.string.sending_photos);
		        	     showProgress(sending_photos+"...");
			    		 // Sending runs on a new thread so the upload stays off the UI thread;
			    		 // failures are only logged.
			    		 new Thread(new Runnable(){
						@Override
						public void run() {
							 try
							 {
								 sendPhoto();	
							 }
							 catch (Exception e) { 
				                   app.logError(e);
				   			    }
						}        	
			             }).start();
		        	}
		        }
		    }
		} catch (Exception ex) { 
			   Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
			   app.logError(ex);
		   }	 
	}

    @Override
    public void onLocationChanged(Location location) {
        // Without a map nothing is recorded, so the stored position fields keep their previous
        // values.
        if(mapView == null)
			return;           
        currentBearing = location.getBearing();       
        speed = location.getSpeed(); 
        currentLatitude =  (float) location.getLatitude();
        currentLongitude =  (float) location.getLongitude();        
        currentAltitude =  (float) location.getAltitude();                
        currentFixTime = location.getTime();
        // The map turns opposite to the travel bearing. Bearing 93 with offset 0 gives 267, which
        // wraps into 0–360 and rounds down to 265. Rotation is applied only while moving at 0.01
        // or more and with followBearing on, so a stopped car keeps its last orientation.
        float mOrientation = 360 - currentBearing  - compassOffset; 
        if(mOrientation<0) mOrientation+= 360;
        if(mOrientation>360) mOrientation-= 360;
        // Round the map orientation down to a multiple of 5 degrees
        int steps=(int) (mOrientation/5);
        mOrientation = (float)(steps*5) ;
        if(speed >=0.01 && followBearing   )
        	 mapView.setMapOrientation(mOrientation);
        // the car marker follows the fix
        updateLocation(location);
    }
    
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the clocks end with the screen; a new one restores them from the settings
		if (elapsedTimer != null) elapsedTimer.cancel();
		if (pollTimer != null) pollTimer.cancel();
		if (refreshTimer != null) refreshTimer.cancel();
		if (clockTimer != null) clockTimer.cancel();
		dismissDialog();
		app.onWorksheetDestroyed();
		mapView=null;
		locationOverlay=null;
		listener = null;
	}

	/**
	 * Toggles bearing-following and saves it as the "orient" preference. Turning it off resets the
	 * map to north-up (0°) and tints the icon in night mode, while turning it on clears any tint.
	 */
	public void onClickOrient(View view)
	{
		final ImageButton ic_orient = findViewById(R.id.ic_menu_orient);
		if (this.followBearing == false)
		{
			this.followBearing = true;
			this.app.setPref("orient", "true");
			ic_orient.setColorFilter(null);
			ic_orient.setImageResource(R.drawable.compass1);
		}
		else
		{
			this.followBearing = false;
			this.app.setPref("orient", "false");
			ic_orient.setImageResource(R.drawable.compass2);
			if (this.app.getSetting("map_view_mode").equals("night_map"))
			{
				ic_orient.setColorFilter(MapStyleColors.primaryColor);
			}
			this.mapView.setMapOrientation(0.0f);

		}
	}

	/**
	 * Opens the taxometer price screen with a "back" extra set to true; a failure to start it is
	 * only logged.
	 */
	public void onClickTaxometrPrice(View view) {
		try
		{
			Intent intent = new Intent(this, TaxometrActivity.class);    
			intent.putExtra("back", true); 
		 	 startActivity(intent);
		}
		catch (Exception e)
		{
			app.logError(e);
		}

	}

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
        listener.stopOrientationProvider();
        // so are the location updates
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);

        // The overlay is disabled and removed only when both it and the map exist, so the paused
        // map keeps no live location overlay.
        if (locationOverlay != null && mapView != null) {
            locationOverlay.disableMyLocation();
            locationOverlay.onDetach(mapView);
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
            if (mapView != null && delayedTask300 != null) {
                mapView.postDelayed(delayedTask300, 300);
                delayedTask300 = null;
            }

            if (mapView != null && delayedTask500 != null) {
                mapView.postDelayed(delayedTask500, 500);
                delayedTask500 = null;
            }
        } catch (Exception e) {
            app.logError(e);
        }

        // On Android-x86 builds the rotation lookup is skipped, so compassOffset and orientation keep
        // their earlier values.
        if (Build.BRAND.equalsIgnoreCase("Android-x86"))
            ;
        else {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            // Each while ends in break, so it runs at most once and acts as an if. The rotation is
            // read again for every check; for example, ROTATION_90 sets compassOffset to 90 and leaves
            // the other loops unentered.
            while (display.getRotation() == Surface.ROTATION_0)
            {
                compassOffset = 0;
                orientation = "ROTATION_0 SCREEN_ORIENTATION_PORTRAIT";
                break;
            }
            while (display.getRotation() ==    Surface.ROTATION_90)
            {
                compassOffset = 90;
                orientation = "ROTATION_90 SCREEN_ORIENTATION_LANDSCAPE";
                break;
            }

            while (display.getRotation() ==   Surface.ROTATION_180)
            {
                compassOffset = 180;
                orientation = "ROTATION_180 SCREEN_ORIENTATION_REVERSE_PORTRAIT";
                break;
            }
            while (display.getRotation() ==   Surface.ROTATION_270)
            {
                compassOffset = 270;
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
        if (listener == null)
            listener = new InternalCompassOrientationProvider(this);
        listener.startOrientationProvider(this);
    }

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
     * Builds the markers once. It returns with no map or when clientMarker is already set. The address
     * from app.addressLat and app.addressLon goes into clientMarker first. If the order state is not 4
     * and client_coord holds a pair, a client marker replaces it, and the address moves to
     * addressMarker when the two are far apart.
     */
    public void updateMarkers() {
        try {
            if (mapView == null)
                return;
            if (clientMarker != null)
                return;

            if (locationOverlay != null)
                locationOverlay.enableMyLocation();
            updateMapSource();

            // client_coord is read as "(lon,lat)": for example "(37.6,55.7)" gives lat 55.7 and
            // lon 37.6, since the first value is longitude.
            String clientCoord = app.getSetting("client_coord");

            double lat;
            double lon;

            lat = app.addressLat;
            lon = app.addressLon;
            // A latitude of 0 is taken to mean no address is known.
            if (lat != 0) {
                GeoPoint p = new GeoPoint(lat, lon);
                if (mapView != null) {
                    if (mapView.getRepository() != null) {
                        clientMarker = new Marker(mapView);
                        clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                        clientMarker.setPosition(p);
                        clientMarker.setTitle("Address");
                    }
                }
            }

            // The nested checks need order state other than 4 and a setting that is not empty, not
            // "null" and contains a comma before any parsing.
            if (app.orderState != 4) if (!clientCoord.equals(""))
                if (!clientCoord.equals("null"))
                    if (clientCoord.contains(",")) {
                        clientCoord = clientCoord.replace("(", "");
                        clientCoord = clientCoord.replace(")", "");
                        String[] data = clientCoord.split("\\,");
                        lat = Double.parseDouble(data[1]);
                        lon = Double.parseDouble(data[0]);

                        // A zero coordinate means no client marker, so clientMarker keeps the address
                        // marker set above.
                        if (lat != 0 && lon != 0) {
                            GeoPoint p = new GeoPoint(lat, lon);
                            clientMarker = new Marker(mapView);
                            clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
                            clientMarker.setTitle("Client");
                            clientMarker.setPosition(p);
                        }

                        // The address becomes a separate marker only when it is more than 100 from
                        // the client; closer points show just the client marker.
                        if (app.addressLat != 0)
                            if (app.distance(app.addressLat, lat, app.addressLon, lon) > 100) {
                                GeoPoint p = new GeoPoint(app.addressLat, app.addressLon);
                                if (mapView != null) {
                                    if (mapView.getRepository() != null) {
                                        addressMarker = new Marker(mapView);
                                        addressMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                                        addressMarker.setPosition(p);
                                        addressMarker.setTitle("Address");
                                    }
                                }
                                addressMarker.setAnchor(0.5f, 1.0f);
                                mapView.getOverlays().add(addressMarker);
                            }
                    }

            // clientMarker is added to the overlays last, then the view is fitted to the markers and
            // redrawn.
            if (clientMarker != null) {
                // Anchor (0.5, 1) places the bottom centre of the icon on the point.
                clientMarker.setAnchor(0.5f, 1.0f);
                mapView.getOverlays().add(clientMarker);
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
            String dateTime = String.format("%d-%02d-%02d %02d:%02d",
                    datePicker.getDatePicker().getYear(), month, day,
                    hourOfDay, minute);
            // The command moves the current order, whose id is stored under id_order_tek, to a
            // pre-order at that time.
            String command = "05:order_to_preorder=" + app.getSetting("id_order_tek") + ";dt_pre_order="
                    + dateTime;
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
            RelativeLayout arrowLayout = findViewById(R.id.arrowLayout1);
            ImageButton orientButton = findViewById(R.id.ic_menu_orient);
            if (visibility.equals("") || visibility.equals("visible")) {
                if (!app.mapSource.equals("")) {
                    mapView.setVisibility(View.VISIBLE);
                    arrowLayout.setVisibility(View.VISIBLE);
                    orientButton.setVisibility(View.VISIBLE);
                } else {
                    mapView.setVisibility(View.INVISIBLE);
                    arrowLayout.setVisibility(View.INVISIBLE);
                    orientButton.setVisibility(View.INVISIBLE);
                }
            } else {
                mapView.setVisibility(View.INVISIBLE);
                arrowLayout.setVisibility(View.INVISIBLE);
                orientButton.setVisibility(View.INVISIBLE);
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
            app.log("05:dist_pod" + "=" + app.pickupDistance);
            String actionString = "05:dist_pod" + "=" + app.pickupDistance;
            app.sendCommand(actionString);
            app.setPref("taxometr_tochka", "false");
            String m_time_client_driver_start = String.valueOf(System.currentTimeMillis());
            app.setPref("time_client_v_mashine", m_time_client_driver_start);
            app.setPref("last_point_prostoi_lat", "0");
            app.setPref("last_point_prostoi_lot", "0");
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
            app.taximeter.stopWaiting(true, freeTime);
            if (pollTask != null) pollTask.cancel();
            busy = false;
            String command = "01:prostoi_stop;"
                    + app.now.getPositionString();
            app.log(command);
            if (app.isOnLine()) {
                app.sendCommand(command);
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
            TableRow tableLayout = findViewById(R.id.TableLayout_view);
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
            mapView.getOverlayManager().getTilesOverlay().setColorFilter(null);
            mapView.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(getResources().getColor(android.R.color.darker_gray));
            mapView.getOverlayManager().getTilesOverlay().setLoadingLineColor(Color.argb(255, 0, 255, 0));
            ImageButton orientButton = findViewById(R.id.ic_menu_orient);
            orientButton.setColorFilter(null);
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
            if (clientMarker != null) {
                mapView.getOverlays().remove(clientMarker);
                clientMarker = null;
            }
            if (addressMarker != null) {
                mapView.getOverlays().remove(addressMarker);
                addressMarker = null;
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
            if (app.pendingMessage.length() > 0 && app.pendingMessageType.length() > 0)
                try {
                    handleMessage(app.pendingMessage, app.pendingMessageType, app.pendingMessageData, "",
                            "");
                } catch (Exception e) {
                    app.logError(e);
                }
            // a kept dialog is shown once (a kept order message, with no actions, goes to refreshState)
            if (app.pendingMessageType.length() > 0) {
                app.pendingMessage = "";
                app.pendingMessageType = "";
                app.pendingMessageData = "";
            }
            if (app.taximeter != null)
                if (app.taximeter.idleTime != 0) {
                    showDowntimeDialog();
                }
            photoSet = app.getSetting("photoset");
            if (!photoSet.equals("") && app.isOnLine()) {
                // The stored photo set is parsed as JSON; bad JSON throws, so it is logged and the
                // photo layout is left as it was.
                JSONObject json = new JSONObject(photoSet);
                app.showPhotoSet(json);
            } else {
                RelativeLayout photoLayout = findViewById(R.id.RelativeLayoutFoto);
                photoLayout.setVisibility(View.GONE);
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

    /**
     * Takes a cancelled order off the screen: its buttons and map, its markers and its clocks.
     */
    public void cancelOrderView() {
        createButtons("");
        // the cancelled order's buttons are not brought back on the next resume
        app.buttonNaEkrane = "";
        removeMarkers();
        stopShiftTimer();
        stopDriverTimer();
    }

    /**
     * Back on the downtime dialog: its alerts stop and it closes.
     */
    public void cancelDowntime() {
        app.cancelAlerts();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
