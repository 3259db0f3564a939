package telsanix.driver;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import telsanix.activity.InfoOrderActivityOSM;
import telsanix.activity.MapInfoListOrderActivityOSM;
import telsanix.activity.myPredzakazActivity;
import telsanix.driverpm.R;
import unnamed.OrderDatabase;

/**
 * The shared object of every screen: settings, driver details, strings and the log.
 */
public class OsmandApplication extends Application {

	public static final String TAG = "telsanix";

	public SharedPreferences prefs;

	// "host:port" of the dispatch server (setting "server")
	public String serverAddress = "";
	public String firmId = "1";
	public String bortId = "";
	public String callsign = "";
	public String phone = "";

	// the link to the dispatch server: goOnLine opens it, disconnect closes it
	public ConnectionThread connectionThread;
	// connected to the dispatch server (set by the link and by the main screen)
	public boolean connected;
	// the foreground service that keeps the link running
	public AdditionService additionService;
	public OrderDatabase database;

	@Override
	public void onCreate() {
		super.onCreate();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		for (String key : new String[] {"server", "numfirm", "id_bort", "poz", "phone"})
			readSetting(key);
		prefs.registerOnSharedPreferenceChangeListener(settingsListener);
		mapTypeNames = new String[] {getResString(R.string.scheme), getResString(R.string.satellite), getResString(R.string.people)};
	}

	// a changed connection setting is taken at once
	public SharedPreferences.OnSharedPreferenceChangeListener settingsListener = (settings, key) -> readSetting(key);

	/** Takes the connection setting of the key into its field. */
	public void readSetting(String key) {
		if ("server".equals(key))
			serverAddress = getSetting(key);
		else if ("numfirm".equals(key))
			firmId = getSetting(key).equals("") ? "1" : getSetting(key);
		else if ("id_bort".equals(key))
			bortId = getSetting(key);
		else if ("poz".equals(key))
			callsign = getSetting(key);
		else if ("phone".equals(key))
			phone = getSetting(key);
	}

	/** A string setting, "" when unset. */
	public String getSetting(String key) {
		return prefs.getString(key, "");
	}

	public String getResString(int resId) {
		return getResources().getString(resId);
	}

	public void log(String text) {
		Log.i(TAG, text);
	}

	public void logError(Exception e) {
		Log.e(TAG, String.valueOf(e), e);
	}

	/** The device's push token, kept by the push library's instance-id service; "" before it comes. */
	public String getFirebaseToken() {
		return unnamed.InstanceIdService.token(this);
	}

	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			logError(e);
			return "";
		}
	}

	public void onScreenClosed() {
		log("web screen closed");
	}

	/** Opens the link to the dispatch server at serverAddress, unless it is open or opening. */
	public void goOnLine() {
		if (connectionThread == null || connectionThread.closed) {
			// started once it is app.connectionThread, which its first report is checked against
			connectionThread = new ConnectionThread(this);
			connectionThread.start();
		}
	}

	public void disconnect() {
		if (connectionThread != null)
			connectionThread.close();
		setConnected(false);
	}

	public boolean isOnLine() {
		return connectionThread != null && connectionThread.isConnected();
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
		// the main screen's ping state follows the link, unless a new link has replaced it since
		final sidemenu.SidemenuSampleActivity main = sidemenuActivity;
		final ConnectionThread link = connectionThread;
		if (main != null)
			main.handler.post(new Runnable() {
				public void run() {
					if (link == connectionThread)
						main.setPingState(isOnLine() ? "yes ping" : "no ping");
				}
			});
	}

	/** Sends a line to the dispatch server; false when it could not go (no link). */
	public boolean sendCommand(String line) {
		log("send " + line);
		return connectionThread != null && connectionThread.send(line);
	}

	/**
	 * Hands a line from the dispatch server to the screen it is for (called on the UI thread). The
	 * key is the part before the first ':'; README.md lists the lines.
	 */
	public void handleLine(String line) {
		String[] parts = line.split(":", 2);
		String data = parts.length > 1 ? parts[1] : "";
		try {
			switch (parts[0]) {
			case "predz":
				getDatabase().saveOrder(data.split(";", 5));
				if (myPredzakazActivity.instance != null)
					myPredzakazActivity.instance.loadItems();
				break;
			case "info_order":
				startActivity(new Intent(this, InfoOrderActivityOSM.class).putExtra("info_order_json", data)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case "adres_coord":
				String[] address = data.replaceAll("[()]", "").split(",");
				addressLon = Double.parseDouble(address[0]);
				addressLat = Double.parseDouble(address[1]);
				// the navigator's target
				targetLat = addressLat;
				targetLon = addressLon;
				if (workActivity != null) {
					workActivity.removeMarkers();
					workActivity.updateMarkers();
				}
				break;
			case "client_coord":
				setPref("client_coord", data);
				if (workActivity != null)
					workActivity.showClientPosition(data);
				break;
			case "chat_s_klientom":
				addClientChat(getResString(R.string.chat_client), data);
				break;
			case "status":
				statusLine = data;
				if (sidemenuActivity != null)
					sidemenuActivity.updateStatusLine(data);
				break;
			case "balance":
				balanceValue = data;
				if (sidemenuActivity != null)
					sidemenuActivity.setBalance(data, true);
				break;
			case "id":
				driverId = data;
				if (sidemenuActivity != null)
					sidemenuActivity.setDriverId(data);
				break;
			case "rating":
				rating = data;
				if (sidemenuActivity != null)
					sidemenuActivity.setRating(data);
				break;
			case "chat":
				if (sidemenuActivity != null)
					sidemenuActivity.setChatCount(data);
				break;
			case "list_orders":
				if (sidemenuActivity != null)
					sidemenuActivity.setListOrderCount(data);
				break;
			case "square":
				squareOrderCount = Integer.parseInt(data);
				if (sidemenuActivity != null)
					sidemenuActivity.setSquareCount(squareOrderCount);
				if (telsanix.activity.SquareActivity.instance != null)
					telsanix.activity.SquareActivity.instance.showOrders();
				break;
			case "menu":
				setCustomMenu(data);
				break;
			case "square_mode":
				squareMode = Integer.parseInt(data.trim());
				break;
			case "predz_count":
				String[] count = data.split(";", 2);
				myPreOrderCount = count[0];
				myPreOrderStatus = count.length > 1 ? count[1] : "";
				if (sidemenuActivity != null)
					sidemenuActivity.updateMyPreOrderTab(myPreOrderStatus);
				break;
			case "buttons":
				buttonNaEkrane = data;
				if (workActivity != null)
					workActivity.createButtons(data);
				break;
			case "message":
				if (workActivity != null)
					workActivity.showMessage(data);
				else {
					pendingMessage = data;
					pendingMessageType = "";  // an order message, not a dialog (restoreState)
				}
				break;
			case "dialog":
				// the app's own dialog form (askFinishOrder): text#actions#timeout, then the offer id and size
				String[] form = (data + "####").split("#", -1);
				if (workActivity != null) {
					workActivity.handleMessage(form[0], form[1], form[2], form[3], form[4]);
				} else {
					pendingMessage = form[0];
					pendingMessageType = form[1];
					pendingMessageData = form[2];
				}
				break;
			case "map_orders":
				orders.clear();
				org.json.JSONArray list = new org.json.JSONArray(data);
				for (int i = 0; i < list.length(); i++)
					orders.put(list.getJSONObject(i).getString("id_order"), list.getJSONObject(i));
				if (MapInfoListOrderActivityOSM.instance != null)
					MapInfoListOrderActivityOSM.instance.reloadOrders();
				else if (sidemenuActivity != null)
					sidemenuActivity.setMapOrderCount(orders.size());
				if (telsanix.activity.SquareActivity.instance != null)
					telsanix.activity.SquareActivity.instance.showOrders();
				break;
			case "order":
				// the current order: id;state;arrival;driver status;status command text ("" id: none)
				String[] order = data.split(";", 5);
				currentOrderId = order[0];
				setPref("id_order_tek", order[0]);
				hasOrder = !order[0].equals("");
				orderState = Integer.parseInt(order[1].trim());
				arrivalState = Integer.parseInt(order[2].trim());
				driverStatus = Integer.parseInt(order[3].trim());
				orderStatus = order[4];
				refreshState();
				break;
			case "settings":
				// the firm's settings, key=value&key=value...
				for (String pair : data.split("&")) {
					String[] setting = pair.split("=", 2);
					if (setting.length == 2)
						setPref(setting[0], setting[1]);
				}
				break;
			case "info_order2":
				if (MapInfoListOrderActivityOSM.instance != null)
					MapInfoListOrderActivityOSM.instance.showOrderInfo(data);
				break;
			default:
				log("not handled: " + line);
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	public OrderDatabase getDatabase() {
		if (database == null)
			database = new OrderDatabase(this);
		return database;
	}

	/** Back in a tab screen is the main screen's back; without it the app goes to the background. */
	public void goBack() {
		if (sidemenuActivity != null)
			sidemenuActivity.onBackPressed();
		else
			startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The shared options menu: no items of its own yet. */
	public void handleOptionsItem(MenuItem item) {
		log("options item " + item.getItemId());
	}

	/** The shared context menu, after a screen has handled its item. */
	public void handleContextItem(MenuItem item) {
		log("context item " + item.getItemId());
	}

	// the server dialog's timeout thread
	public unnamed.PollingThread pollingThread;

	// ---- connection state of the main screen
	public boolean connectRequested;
	public boolean onLineRequested;
	public boolean offLineRequested;
	public int connectionState;
	public String serverName = "";
	public boolean startInProgress;
	public boolean serviceStarted;
	public interface OrderService { void stop(); }
	public OrderService orderService;

	public boolean isInternetAvailable() {
		android.net.NetworkInfo info = ((android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The firm has blocked the driver (setting "locked" = 1): the app does not go on line. */
	public boolean isLocked(boolean check) {
		return getIntSetting("locked") == 1;
	}

	public void showLockedMessage(android.app.Activity owner) {
		showMessage(getResString(R.string.attention), getResString(R.string.access_is_blocked), owner);
	}

	/** Before a command whose answer the main screen shows: the side menu makes way for it. */
	public void prepareCommand() {
		closeMenus();
	}

	/** A parameter of the app's state for the server, kept as a setting. */
	public void putParam(String key, String value) {
		setPref(key, value);
	}

	/** The driver's status: "04:free" or "04:busy". */
	public void setFree(boolean free) {
		sendCommand(free ? "04:free" : "04:busy");
	}

	// the orders the driver created (spectehnika), as the server last listed them
	public org.json.JSONArray createdOrders = new org.json.JSONArray();

	/**
	 * Fetches the orders the driver created (called every 10 s on a timer thread):
	 * GET <host>/driverService2/driver/list_orders.php?id_bort=<id>, a JSON array of
	 * {"id_order", "description"}; the count goes to the side menu, the list to its screen.
	 */
	public void refreshOrders() {
		try {
			java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://" + serverAddress
					+ "/driverService2/driver/list_orders.php?id_bort=" + java.net.URLEncoder.encode(bortId, "UTF-8"))
					.openStream(), "UTF-8").useDelimiter("\\A");
			final org.json.JSONArray list = new org.json.JSONArray(in.hasNext() ? in.next() : "[]");
			in.close();
			new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					createdOrders = list;
					if (sidemenuActivity != null)
						sidemenuActivity.setListOrderCount(String.valueOf(list.length()));
					if (telsanix.spectehnika.ListOrderActivity.instance != null)
						telsanix.spectehnika.ListOrderActivity.instance.showOrders();
				}
			});
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * SOS, or its cancel, after the driver confirms: "04:sos", then "04:sos_cancel". The setting
	 * "sosCommand" holds the next one (the action menu names its item after it).
	 */
	public void sendSos(android.app.Activity owner) {
		final String command = getSetting("sosCommand").equals("") ? "sos" : getSetting("sosCommand");
		new android.app.AlertDialog.Builder(owner).setTitle(command.equals("sos") ? "SOS" : "Отменить SOS")
				.setMessage(getResString(R.string.are_you_sure))
				.setPositiveButton(getResString(R.string.yes), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						if (sendCommand("04:" + command))
							setPref("sosCommand", command.equals("sos") ? "sos_cancel" : "sos");
					}
				}).setNegativeButton(getResString(R.string.no), null).show();
	}
	// ---- end of connection state of the main screen

	// ---- map tab
	public MapHelper mapHelper = new MapHelper(this);
	// the layers of the Yandex map: [0] scheme ("map"), [1] satellite ("sat"), [2] people's map ("pmap")
	public String[] mapTypeNames;
	// the last order map opened (InfoOrderActivityOSM)
	public InfoOrderActivityOSM infoOrderActivity;
	public sidemenu.SidemenuSampleActivity sidemenuActivity;  // main screen
	public telsanix.activity.Worksheet workActivity;          // the "GPRS" tab
	// Foreground screen; also the listener of the work screen's time dialog
	public telsanix.activity.Worksheet currentActivity;
	// Context of the map screens' GPS provider; null = no location overlay
	public android.content.Context locationProvider = this;
	// Orders shown on the map tab, by id
	public java.util.Map<String, org.json.JSONObject> orders = new java.util.concurrent.ConcurrentHashMap<>();
	public String statusText = "";  // driver status text as shown
	public boolean orderActive;  // an order dialog awaits the driver's answer
	public android.app.ProgressDialog progressDialog;

	public void setPref(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/** An int setting, 0 when unset or not a number. */
	public int getIntSetting(String key) {
		try {
			return Integer.parseInt(getSetting(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A user action: what was done and on what. */
	public void logEvent(String what, String detail) {
		log(what + " " + detail);
	}

	/** The field as text, "" when missing. */
	public String getJsonString(org.json.JSONObject object, String key) {
		return object.optString(key, "");
	}

	public void showMessage(String title, String text, android.app.Activity owner) {
		try {
			new android.app.AlertDialog.Builder(owner).setTitle(title).setMessage(text)
					.setPositiveButton(android.R.string.ok, null).show();
		} catch (Exception e) {
			logError(e);
		}
	}

	public void showProgress(String text, android.app.Activity owner) {
		try {
			closeProgress();
			progressDialog = new android.app.ProgressDialog(owner);
			progressDialog.setMessage(text);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
			logError(e);
		}
	}

	public void closeProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		} catch (Exception e) {
			logError(e);
		}
	}

	/** The newest last-known fix of the GPS or network provider; null when none. */
	public android.location.Location getLastLocation() {
		android.location.Location best = null;
		try {
			android.location.LocationManager lm = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				android.location.Location fix = lm.getLastKnownLocation(provider);
				if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
			}
		} catch (Exception e) {  // no location permission
			logError(e);
		}
		return best;
	}

	/** Centres mapView on (lat, lon), turned by orientation degrees, and with setZoom at zoom. */
	public void centerMapOn(double lat, double lon, boolean setZoom, double orientation,
			org.osmdroid.views.MapView mapView, int zoom) {
		mapView.setMapOrientation((float) orientation);
		if (setZoom)
			mapView.getController().setZoom((double) zoom);
		mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(lat, lon));
	}
	// ---- end of map tab

	// ---- main screen
	public android.app.AlertDialog updateDialog;
	public android.os.PowerManager.WakeLock wakeLock;
	public android.graphics.drawable.Drawable myPreOrderIcon;
	public String myPreOrderCount = "0";  // my pre-orders, a number
	public String myPreOrderStatus = "";  // "red" = pre-order alert
	public int squareOrderCount;  // orders in the "square" tab
	public int squareMode;  // 0 squares, 1 list
	public String statusCaption = "";
	public String statusColor = "";  // "#RRGGBB"
	public String statusLine = "";  // last status line "text:RRGGBB:x"
	public String balanceValue = "";
	public double balance;
	public String driverId = "";
	public String rating = "";
	public boolean hasOrder;
	public boolean testMode;
	public boolean soundMuted;
	public int soundOnAtConnect;
	public boolean notifyGpsMissing;
	public int defaultNavigator;  // 1 = Google, else Yandex
	public String currentTab = "";
	public double targetLat;  // navigation target
	public double targetLon;
	public String clientPhone = "";  // the client's phone as the work screen's button shows it
	public String taxometerStatus = "";  // non-empty while a taximeter run exists
	// menu items defined by the server: id (0 = unused) and {label, command}
	public int[] customMenuIds = new int[5];
	public String[][] customMenuItems = new String[5][2];

	public void showNotice(String text) {
		android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_LONG).show();
	}

	public void showExitDialog(String title, String text, android.app.Activity owner) {
		new android.app.AlertDialog.Builder(owner).setTitle(title).setMessage(text)
				.setPositiveButton(getResString(R.string.yes), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						exit();
					}
				}).setNegativeButton(getResString(R.string.no), null).show();
	}

	/** Quits: drops the link, stops the service, lets the screen sleep and closes the main screen. */
	public void exit() {
		disconnect();
		setPref("setServiceRun", "false");
		stopService(new Intent(this, AdditionService.class));
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		if (sidemenuActivity != null) sidemenuActivity.finish();
	}

	/** Whether the permission is granted; if not, it is asked for when an activity is given. */
	public boolean hasPermission(android.content.Context context, String permission) {
		// From API 29 the app's own files need no storage permission, which can't be granted any more.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			return true;
		if (checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == android.content.pm.PackageManager.PERMISSION_GRANTED)
			return true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context instanceof android.app.Activity) {
			android.app.Activity activity = (android.app.Activity) context;
			// a tab's screen asks through the main screen that holds it
			if (activity.getParent() != null) activity = activity.getParent();
			activity.requestPermissions(new String[] {permission}, 0);
		}
		return false;
	}

	public android.util.DisplayMetrics getDisplayMetrics(android.content.Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public void closeSideMenu() {
		if (sidemenuActivity != null && sidemenuActivity.sideMenu != null) sidemenuActivity.sideMenu.close();
	}

	public void closeMenus() {
		closeSideMenu();
	}

	public void closeDialogs() {
		if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();
	}

	/** Forgets the driver's status, order and balance. */
	public void resetState() {
		hasOrder = false;
		statusText = "";
		statusCaption = "";
		statusLine = "";
		balanceValue = "";
		taxometerStatus = "";
	}

	public void uninstallPackage(String packageName) {
		startActivity(new Intent(Intent.ACTION_DELETE, android.net.Uri.parse("package:" + packageName))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The last fix that requestLocation got, "lon,lat"; "" when none. */
	public String getLastCoordinates() {
		return getSetting("last_coordinates");
	}

	/** Asks for one GPS fix, kept for getLastCoordinates. */
	public void requestLocation() {
		try {
			((android.location.LocationManager) getSystemService(LOCATION_SERVICE)).requestSingleUpdate(
					android.location.LocationManager.GPS_PROVIDER, new android.location.LocationListener() {
						public void onLocationChanged(android.location.Location fix) {
							setPref("last_coordinates", fix.getLongitude() + "," + fix.getLatitude());
						}

						public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
						}

						public void onProviderEnabled(String provider) {
						}

						public void onProviderDisabled(String provider) {
						}
					}, android.os.Looper.getMainLooper());
		} catch (Exception e) {  // no location permission
			logError(e);
		}
	}

	/**
	 * The driver registration ("анкета"): the form description is fetched from the server (method
	 * driver_form_info), then the wizard starts with it and the driver's phone and password.
	 */
	public void openDriverRegistration() {
		java.util.HashMap<String, String> params = new java.util.HashMap<>();
		params.put("method_name", "driver_form_info");
		params.put("phone", phone);
		new unnamed.ApiClient(this).sendRequest(params, new com.android.volley.Response.Listener<org.json.JSONObject>() {
			@Override
			public void onResponse(org.json.JSONObject response) {
				startActivity(new Intent(OsmandApplication.this, telsanix.stepper.StepperActivity.class).putExtra("response", response.toString())
						.putExtra("phone", phone).putExtra("pass", getSetting("pass")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(com.android.volley.VolleyError error) {
				showNotice(getResString(R.string.there_is_no_communication_with_the_server));
			}
		});
	}

	/** Shares the invitation link for drivers (setting "driver_link"). */
	public void openDriverLink() {
		shareText(getSetting("driver_link"));
	}

	/** Shares the invitation link for clients (setting "client_link"). */
	public void openClientLink() {
		shareText(getSetting("client_link"));
	}

	public void shareText(String text) {
		startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Opens a WhatsApp chat with the number. */
	public void openWhatsApp(String phone, boolean withText) {
		startActivity(new Intent(Intent.ACTION_VIEW,
				android.net.Uri.parse("https://wa.me/" + phone.replaceAll("[^0-9]", "")))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Before the settings screen: the values the main screen falls back to are written, so it shows them. */
	public void prepareSettings() {
		String fontSize = getResString(R.string.pref_fontSizeMenu);
		if (!prefs.contains(fontSize)) setPref(fontSize, "22");
		if (!prefs.contains("pref_navi")) setPref("pref_navi", defaultNavigator == 1 ? "Google" : "Yandex");
	}

	/** Action menu "start calculation": as the work screen's start button. */
	public void startTaxometer() {
		if (workActivity != null) workActivity.onMenuPressed();
	}

	/** Action menu "stop calculation": the work screen's finish-and-calculate dialog. */
	public void stopTaxometer() {
		if (workActivity != null)
			workActivity.askFinishOrder(getResString(R.string.attention),
					getResString(R.string.complete_the_order_and_calculate_the_cost), "taxometr tochka");
	}

	public String getUpdateUrl() {
		return getMarketUrl(getPackageName());
	}

	public void showUpdateDialog(final String url, android.app.Activity owner) {
		closeDialogs();
		updateDialog = new android.app.AlertDialog.Builder(owner).setMessage(statusCaption)
				.setPositiveButton(getResString(R.string.download), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}).setNegativeButton(getResString(R.string.no), null).show();
	}

	/** The build flavor: "telsanix.driver" downloads navigators from the firm's server (/updclient/). */
	public String getFlavor() {
		return "telsanix.driver";
	}

	public String getMarketUrl(String packageName) {
		return "market://details?id=" + packageName;
	}

	/** Installs a downloaded update. */
	public void openDownloadedFile(java.io.File file, android.app.Activity owner) {
		if (file == null) return;
		owner.startActivity(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(android.net.Uri.fromFile(file), "application/vnd.android.package-archive"));
	}

	/** The app's ongoing notification (the link's state). */
	public void updateNotification(String text, int iconRes) {
		try {
			android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			android.app.Notification.Builder builder;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new android.app.NotificationChannel("state",
						getResString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_LOW));
				builder = new android.app.Notification.Builder(this, "state");
			} else {
				builder = new android.app.Notification.Builder(this);
			}
			manager.notify(1, builder.setSmallIcon(iconRes).setContentTitle(getResString(R.string.app_name))
					.setContentText(text).setOngoing(true).setContentIntent(android.app.PendingIntent.getActivity(this, 0,
							new Intent(this, sidemenu.SidemenuSampleActivity.class), android.app.PendingIntent.FLAG_IMMUTABLE))
					.build());
		} catch (Exception e) {
			logError(e);
		}
	}

	/** An event for the driver's attention, e.g. "gpsmissing": logged, with the notification sound. */
	public void notifyEvent(String event) {
		log("event " + event);
		try {
			android.media.RingtoneManager.getRingtone(this,
					android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)).play();
		} catch (Exception e) {
			logError(e);
		}
	}

	/** Action menu "pause" / "next": the taximeter stops counting, or counts on (state 0 = paused). */
	public void toggleTaxometerPause() {
		if (additionService == null)
			return;
		boolean resume = additionService.taxometerState == 0;
		if (resume)
			additionService.resumeTime = System.currentTimeMillis();
		additionService.taxometerState = resume ? 1 : 0;
		taxometerPaused = !resume;
		setPref("taxometr_pausa", String.valueOf(!resume));
		additionService.saveState();
	}

	public boolean watchingSatellites;

	/** The main screen's satellites: used in the fix / seen, from the GPS status (API 24+). */
	public void watchSatellites() {
		if (watchingSatellites || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N)
			return;
		try {
			((android.location.LocationManager) getSystemService(LOCATION_SERVICE)).registerGnssStatusCallback(
					new android.location.GnssStatus.Callback() {
						@Override
						public void onSatelliteStatusChanged(android.location.GnssStatus status) {
							int used = 0;
							for (int i = 0; i < status.getSatelliteCount(); i++)
								if (status.usedInFix(i))
									used++;
							if (sidemenuActivity != null)
								sidemenuActivity.setSatellites(String.valueOf(used), String.valueOf(status.getSatelliteCount()));
						}
					}, new android.os.Handler(android.os.Looper.getMainLooper()));
			watchingSatellites = true;
		} catch (Exception e) {  // no location permission
			logError(e);
		}
	}

	/** The server's action-menu items, "<id>:<label>:<command>;..." (at least 5 slots, 0 = unused). */
	public void setCustomMenu(String data) {
		String[] items = data.equals("") ? new String[0] : data.split(";");
		customMenuIds = new int[Math.max(5, items.length)];
		customMenuItems = new String[customMenuIds.length][2];
		for (int i = 0; i < customMenuIds.length; i++) {
			String[] item = i < items.length ? items[i].split(":", 3) : new String[] {"0", "", ""};
			customMenuIds[i] = Integer.parseInt(item[0].trim());
			customMenuItems[i][0] = item[1];
			customMenuItems[i][1] = item[2];
		}
	}
	// ---- end of main screen

	// ---- registration wizard (StepperActivity): its photo fields, by the field's index
	public java.util.List<Boolean> photoActive = new java.util.ArrayList<>();  // shown (so sent)
	public java.util.List<org.json.JSONObject> photoFilters = new java.util.ArrayList<>();
	public java.util.List<String> photoValueKeys = new java.util.ArrayList<>();
	public java.util.List<String> photoNameKeys = new java.util.ArrayList<>();
	public java.util.List<String> photoTitles = new java.util.ArrayList<>();
	public java.util.List<android.widget.Button> photoButtons = new java.util.ArrayList<>();
	public java.util.List<String> photoPaths = new java.util.ArrayList<>();  // the camera's file
	public java.util.List<Boolean> photoReady = new java.util.ArrayList<>();  // taken, or not required
	public java.util.Map<String, String> photoBase64 = new java.util.HashMap<>();  // by name_key
	// the phone of the driver who brought this one ("предок"); "" when none
	public String parentPhone = "";

	/** The login the server accepted: the phone and password settings (the flag is not used). */
	public void saveLogin(String phone, String pass, boolean flag) {
		this.phone = phone;
		setPref("phone", phone);
		setPref("pass", pass);
	}

	public void openActivity(Class<?> activityClass) {
		startActivity(new Intent(this, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	// ---- end of registration wizard

	// ---- push messages (MyFirebaseMessagingService)
	// the sound playing, kept until it ends
	public android.media.MediaPlayer player;

	/** Adds a push message to the history (setting "push_messages", a JSON array of {"title", "text"}). */
	public void saveMessage(String title, String text) {
		try {
			org.json.JSONArray messages = new org.json.JSONArray(getSetting("push_messages").equals("") ? "[]" : getSetting("push_messages"));
			messages.put(new org.json.JSONObject().put("title", title == null ? "" : title).put("text", text));
			setPref("push_messages", messages.toString());
		} catch (Exception e) {
			logError(e);
		}
	}

	/** Plays a sound of res/raw. */
	public void playSound(int resId) {
		try {
			player = android.media.MediaPlayer.create(this, resId);
			player.setOnCompletionListener(android.media.MediaPlayer::release);
			player.start();
		} catch (Exception e) {
			logError(e);
		}
	}
	// ---- end of push messages

	// ---- work screen
	public android.content.Context appContext = this;
	public unnamed.LocationTracker locationTracker = new unnamed.LocationTracker();
	public Position now = new Position();  // the position the order commands carry
	public Order currentOrder = new Order(this);
	public Taximeter taximeter = new Taximeter(this);
	public PriceInfo priceInfo = new PriceInfo();
	public android.app.Dialog messageDialog;  // the server dialog on screen
	public android.app.Dialog inputDialog;  // the text input dialog (editInput)
	public unnamed.OfferCountdown offerCountdown;
	public boolean requestRunning;  // a server dialog's countdown runs
	public String pendingMessage = "";  // a server dialog kept while the work screen was away
	public String pendingMessageType = "";
	public String pendingMessageData = "";
	public String pendingCommand = "";  // a command kept to be sent later
	public boolean priceConfirmEnabled;
	public String priceConfirmText = "";
	public boolean externalActivityOpen;
	public int driverStatus;
	public String currentOrderId = "";  // "" = no order
	public int orderState;  // 2, 3, 4 = on the trip
	public String orderStatus = "";  // the order's status command text
	public int arrivalState;  // > 0 = arrived
	public String orderText = "";
	public boolean orderStarted;
	public boolean orderPending;
	public boolean preorder;
	public boolean buttonsShown;
	public String buttonNaEkrane = "";  // the order buttons "caption:action;..." waiting for the screen
	public String screenText = "";
	public boolean taximeterStarted;
	public boolean taxometerPaused;
	public int tariffModel;
	// the finish report's figures: S_, t_ (ms), ps, pt, pp, p_sms, pn, r, za_zonu
	public double totalDistance, totalTime, distancePrice, timePrice, waitingPrice, smsPrice, extraPrice, roundingValue, zonePrice;
	public double pickupPrice, pickupDistance;
	public int shiftFreeTime;
	public int idleTimeMs, freeIdleSeconds, idleNoFreePeriod, subtractFreeIdle;
	public double idleMinutePrice;
	public boolean lastPointPassed;
	public boolean checkDopAddressDistance;
	public org.json.JSONArray dopAddressPoints = new org.json.JSONArray();  // {x: lon, y: lat}
	public double pricePN, extraAddressPrice, routePrice, podachaPrice, currentRoutePrice;
	public String currentZoneIds = "";
	public String zoneIds = "";
	public boolean pointPriceCalculated;
	public org.json.JSONArray zones, zonesMg;
	public String scanPhoto = "";  // the photo, base64
	public String scanPhotoMini = "";
	public android.net.Uri photoUri;
	public boolean takingPhoto;
	public boolean speechInputActive;
	public boolean gpsFixed;
	public double addressLat, addressLon;  // the pickup address
	public String mapSource = org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK.name();  // "" = no map
	public String clientChat = "";  // the chat with the client, a line a message
	public String remoteAddr = "";
	public String dbPort = "";
	public String dbName = "";

	public void setPref(String key, double value) {
		setPref(key, String.valueOf(value));
	}

	public long getLongSetting(String key) {
		try {
			return Long.parseLong(getSetting(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public double getDoubleParam(String key) {
		try {
			return Double.parseDouble(getSetting(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** "true" or "1". */
	public boolean getPrefBool(String key) {
		String value = getSetting(key).trim();
		return value.equalsIgnoreCase("true") || value.equals("1");
	}

	/** A setting of the named settings file. */
	public boolean getFileBool(String key, String file) {
		String value = getSharedPreferences(file, MODE_PRIVATE).getString(key, "");
		return value.equalsIgnoreCase("true") || value.equals("1");
	}

	public void setFilePref(String key, String value, String file) {
		getSharedPreferences(file, MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/** Metres between two points. */
	public double distance(double lat1, double lat2, double lon1, double lon2) {
		float[] meters = new float[1];
		android.location.Location.distanceBetween(lat1, lon1, lat2, lon2, meters);
		return meters[0];
	}

	/** The order's price from the report's figures, brought up to now; with the waiting price when withWaiting. */
	public double calcPrice(boolean withFree, boolean withWaiting) {
		taximeter.count();
		double price = distancePrice + timePrice + extraPrice + zonePrice + smsPrice + pricePN;
		return withWaiting ? price + waitingPrice : price;
	}

	public long roundPrice(double price) {
		return Math.round(price);
	}

	public double round(double value, int digits) {
		double scale = Math.pow(10, digits);
		return Math.round(value * scale) / scale;
	}

	public double getPodachaPrice() {
		return pickupPrice;
	}

	/** Posts the form to the URL; the reply's text, "connectionerror" when there is none. */
	public String postRequest(String url, android.net.Uri.Builder form) {
		try {
			java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			java.io.OutputStream out = connection.getOutputStream();
			out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
			out.close();
			java.util.Scanner in = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			String reply = in.hasNext() ? in.next() : "";
			in.close();
			return reply;
		} catch (Exception e) {
			logError(e);
			return "connectionerror";
		}
	}

	/** The client button calls the client through the dispatcher (the firm's setting "dial_via_server" = 1). */
	public boolean dialViaServer() {
		return getIntSetting("dial_via_server") == 1;
	}

	/** Before a new server dialog: the one on screen closes, unless a countdown holds it; the new one awaits an answer. */
	public void prepareDialog() {
		if (!requestRunning && messageDialog != null && messageDialog.isShowing()) messageDialog.dismiss();
		orderActive = true;
	}

	/** The server dialog was answered while it was being built: it closes. */
	public void onDialogFinished() {
		if (!requestRunning && messageDialog != null && messageDialog.isShowing()) messageDialog.dismiss();
		orderActive = false;
	}

	/** Sends the kept command once on line. */
	public void processCommand(String command) {
		if (isOnLine()) {
			pendingCommand = "";
			sendCommand(command);
		}
	}

	/**
	 * The label before the phone number in a server text ("тел: +7..." gives "тел: "), so that the
	 * text after it is the number; a string absent from the text when it holds no number. The
	 * "call us" number after key_pozvonite is not the client's: the dialogs show it on a row of its own.
	 */
	public String extractPhone(String text) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\p{L}+[.:]?\\s*(?=\\+?\\d{5,})").matcher(text);
		while (m.find()) {
			if (!m.group().trim().equals(getResString(R.string.key_pozvonite)))
				return m.group();
		}
		return "\u0000";
	}

	/** A server text for the screen: "\n" written as text becomes a line break. */
	public String prepareText(String text) {
		return text.replace("\\n", "\n");
	}

	/** Takes the app's notifications off, but the ongoing one. */
	public void clearNotifications() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return;
		try {
			android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
				if (!n.isOngoing()) manager.cancel(n.getTag(), n.getId());
			}
		} catch (Exception e) {
			logError(e);
		}
	}

	public void cancelAlerts() {
		clearNotifications();
	}

	/** A short notice, e.g. that the server's answer is awaited. */
	public void showMessageDialog(String text, sidemenu.SidemenuSampleActivity owner) {
		if (!text.equals("")) android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_SHORT).show();
	}

	/** Lets the driver pick one of the numbers and calls it. */
	public void showCallDialog(String title, final String[] numbers, final android.app.Activity owner) {
		new android.app.AlertDialog.Builder(owner).setTitle(title).setItems(numbers, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				boolean call = hasPermission(owner, android.Manifest.permission.CALL_PHONE);
				owner.startActivity(new Intent(call ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
						android.net.Uri.parse("tel:" + numbers[which].trim())));
			}
		}).show();
	}

	/** A dialog of "label:command" buttons; a choice sends "02:" and its command. The timeout "N:command" counts down. */
	public void showButtonsDialog(android.app.Activity owner, String text, String[] buttons, String timeout, int sound, String a, String b, String c) {
		final String[] commands = new String[buttons.length];
		String[] labels = new String[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			labels[i] = buttons[i].split(":")[0];
			commands[i] = buttons[i].split(":")[1];
		}
		android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(owner).setTitle(text)
				.setItems(labels, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						sendCommand("02:" + commands[which]);
					}
				}).show();
		new unnamed.DialogCountdown(owner, dialog, -1, Integer.parseInt(timeout.split(":")[0]), text, text, sound);
	}

	/** The local result of an order, given in the server's dialog form {text, actions, timeout}. */
	public void showResult(String price, String[] dialog) {
		taxometerStatus = "";  // the calculation stops with its result
		if (workActivity != null) workActivity.handleMessage(dialog[0], dialog[1], dialog[2], "", "");
	}

	/** The photos the server asks for: the work screen's photo button. */
	public void showPhotoSet(org.json.JSONObject photoSet) {
		if (workActivity != null) workActivity.showPhotoButton(getResString(R.string.to_make_a_photo));
	}

	/** An offer whose price the driver confirms: its dialog, with the price and distance under the address. */
	public void showPriceConfirm(telsanix.activity.Worksheet worksheet, String address, String[] actions, String note, int sound,
			String price, String distance, String size) {
		priceConfirmText = (price + " " + distance).trim();
		saveOffer(address);
		worksheet.showDialog(priceConfirmText.equals("") ? address : address + "\n" + priceConfirmText, actions, note, sound, "", "", size);
	}

	public void saveOffer(String text) {
		setPref("last_offer", text);
	}

	public void onWorksheetDestroyed() {
		workActivity = null;
	}

	/** Plays the recording of the order (setting "fname"). */
	public void listenToOrder() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW)
					.setDataAndType(android.net.Uri.parse(getSetting("fname")), "audio/*")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			logError(e);
		}
	}

	/** Invites the client: a WhatsApp chat, or an SMS when not whatsApp. */
	public void inviteClient(String phone, boolean whatsApp) {
		if (whatsApp) {
			openWhatsApp(phone, true);
		} else {
			startActivity(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:" + phone))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/** The preorder's wait is counted from its start (setting "timeStartShift"). */
	public boolean isPreorderTime() {
		return getLongSetting("timeStartShift") != 0;
	}

	public void clearOrder() {
		currentOrderId = "";
		setPref("id_order_tek", "");
		hasOrder = false;
		taxometerStatus = "";
		orderText = "";
		clientPhone = "";
		currentOrder = new Order(this);
	}

	public void resetOrderState() {
		orderState = 0;
		orderStatus = "";
		arrivalState = 0;
		orderStarted = false;
		preorder = false;
	}

	/** The work screen's order buttons are built anew. */
	public void resetActionPanel() {
		if (workActivity != null) workActivity.clearButtons();
	}

	public void refreshState() {
		if (workActivity != null) workActivity.refreshState();
	}

	/** The taximeter starts counting the order. */
	public void startCalculation() {
		taximeter.reset();
		taximeterStarted = true;
		taxometerStatus = "start";
		orderStarted = true;
		if (additionService != null) additionService.startCalcPrice = 1;
		taximeter.resume();
	}

	/** Downtime may be counted while there is an order. */
	public boolean isDowntimeAvailable() {
		return !currentOrderId.equals("");
	}

	/** Only the first downtime point of an order is kept (resetTaxometer clears it to "0"). */
	public boolean shouldSavePoint() {
		return getDoubleParam("last_point_prostoi_lat") == 0;
	}

	/** Keeps the driver's position as the order's newest extra address. */
	public void addDopAddress() {
		try {
			dopAddressPoints.put(new org.json.JSONObject().put("x", now.longitude).put("y", now.latitude));
			setPref("dop_adres_lat", now.latitude);
			setPref("dop_adres_lon", now.longitude);
		} catch (Exception e) {
			logError(e);
		}
	}

	/** The zones of the route tariff, a JSON array. */
	public void loadZones(String text) {
		try {
			zones = new org.json.JSONArray(text);
		} catch (Exception e) {
			logError(e);
		}
	}

	public void loadZonesMg(String text) {
		try {
			zonesMg = new org.json.JSONArray(text);
		} catch (Exception e) {
			logError(e);
		}
	}

	public android.location.Location getPosition(boolean allowStale, boolean gpsOnly) {
		return locationTracker.getPosition(allowStale, gpsOnly);
	}

	/** Sends the line; without the link the owner tells that there is none. */
	public boolean sendOrTell(String line, android.app.Activity owner) {
		if (sendCommand(line))
			return true;
		showMessage(getResString(R.string.error), getResString(R.string.there_is_no_communication_with_the_server), owner);
		return false;
	}

	/** A message of the chat with the client, from whom; shown on the chat screen when open. */
	public void addClientChat(String from, String text) {
		clientChat += from + ": " + text + "\n";
		if (telsanix.activity.ChatClientActivity.instance != null)
			telsanix.activity.ChatClientActivity.instance.showChat();
	}

	/** A position as text, "lat, lon"; "" when there is none. */
	public String formatPosition(android.location.Location location) {
		if (location == null) return "";
		return String.format(java.util.Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
	}
	// ---- end of work screen
}
