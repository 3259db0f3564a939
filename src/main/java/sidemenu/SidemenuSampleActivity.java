/*
 * Drives the driver's main screen: a tab host with a worksheet tab, an orders tab, an optional map
 * tab and a pre-order tab, behind which sits a side menu whose items open other screens. The
 * screen mirrors connection, status, balance, rating and satellite state kept on the shared
 * application object, and registers itself there as sidemenuActivity so that the public setters
 * can be reached from elsewhere. Control runs from onCreate (layout, font sizes, tab specs,
 * initTabs, restoreState) to onResume, which calls connect when the driver is not on line. The
 * action menu maps numeric item ids to status changes, navigation, taxometer actions and custom
 * server commands. The tab counter setters address tabs by fixed indexes, so they depend on the
 * order in which initTabs adds the tabs.
 */
package sidemenu;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.PowerWhitelistState;
import unnamed.ServiceStarter;
import unnamed.ClientUpdater;
import unnamed.MarketOpener;
import unnamed.ActionMenu;
import unnamed.ServerCallThread;
import unnamed.MessageListLoader;
import unnamed.InfoDialog;
import unnamed.OptionsDialog;
import unnamed.BatteryOptimizationHelper;
import unnamed.RouteLauncher;

import telsanix.activity.ChatActivity;
import telsanix.activity.FeedbackActivity;
import telsanix.activity.HistoryActivity;
import telsanix.activity.MapInfoListOrderActivityOSM;
import telsanix.activity.MapInfoOrderActivity;
import telsanix.activity.OrdersSquareActivity2;
import telsanix.activity.SettingsActivity;
import telsanix.activity.SquareActivity;
import telsanix.activity.WebViewActivity;
import telsanix.activity.Worksheet;
import telsanix.activity.myPredzakazActivity;
import telsanix.driver.AdditionService;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;
import telsanix.spectehnika.CreateOrderActivity;
import telsanix.spectehnika.ListOrderActivity;

public class SidemenuSampleActivity extends SidemenuTabActivity {

    public TextView listOrderText;
    public TextView chatText;
    public Resources resources;
    public TextView sputnikText;
    public TextView balanceText;
    public TextView satelliteText;
    public TextView secondLineText;
    public LinearLayout mainMenuContent;
    public LinearLayout mapItem;
    public LinearLayout chatItem;
    public LinearLayout listOrderItem;
    public LinearLayout createOrderItem;
    public LinearLayout informationItem;
    public LinearLayout marketItem;
    public LinearLayout registrationItem;
    public LinearLayout optionsAutoItem;
    public LinearLayout balanceItem;
    /**
     * Timer and task that call app.refreshOrders every ten seconds; startRefreshTimer replaces
     * both on each call and onDestroy cancels the timer.
     */
    public Timer refreshTimer;
    public TimerTask refreshTask;

	public OsmandApplication app;
	/**
	 * Copied from the base class's mainTabHost in onCreate; every tab setter reads it, so tab
	 * updates made before onCreate find it null and end in their catch blocks.
	 */
	public volatile TabHost tabHost = null;
	public TabHost.TabSpec gprsTab = null;
	public TabHost.TabSpec mapTab = null;
	/**
	 * Drawable resource id of the pre-order tab icon; 0 means no icon has been chosen yet, which
	 * onCreate uses to pick one from the pre-order state held on app.
	 */
	public int predzakazIcon = 0;
	public TabHost.TabSpec myPredzakazTab = null;
	/**
	 * Message of the connecting progress dialog; showProgressDialog compares a dialog's title with
	 * this text to decide what the Back key does.
	 */
	public String connectingText = "";
	/**
	 * Dialog id of the action menu. showActionMenu increments it before each build because
	 * Activity.showDialog caches a dialog per id and calls onCreateDialog only the first time an
	 * id is used, so a fresh id makes the newly built menu appear.
	 */
	public int menuId = 1;
	public ActionMenu popupMenu = null;
	public Handler handler = new Handler();
	public ImageView statusIcon = null;
	public TextView idText = null;
	public TextView statusText = null;
	public ImageView actionMenuButton = null;
	public ImageView switchButton;
	public boolean paused = false;
	/**
	 * Last state given to setPingState; a call repeating it skips the UI changes. It starts empty,
	 * so the first "yes ping" or "no ping" always takes effect.
	 */
	public String lastPingState = "";
	/**
	 * Message of the progress dialog shown while the position is being determined; Back on that
	 * dialog leads to showNotOnLine.
	 */
	public String determineCoordsMessage = "";
	public TextView ratingText = null;
    /**
     * Flipped by every toggleSwitch call to alternate between the two switch images; it is not
     * tied to the status the server reports.
     */
    public boolean switchState = false;
    /**
     * Request code of the battery-whitelist request; onActivityResult matches it to reshow the
     * power dialog when the user cancels.
     */
    public int requestCode = 3456;
    /**
     * True when the setting firm_type equals "ambulance"; it hides several side menu items and
     * action menu entries and blanks the balance line in setBalance.
     */
    public boolean ambulanceFirm = false;

	public SidemenuSampleActivity() {
		// Слушатель долгого нажатия создаётся, но нигде не назначается
		new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				showDialog(menuId);
				return true;
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Landscape picks the _h layout; every other orientation, including undefined, uses the
        // portrait layout.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.setContentView(R.layout.mainsmslayout3_h);
        }
        else
        {
            this.setContentView(R.layout.mainsmslayout3);
        }

		// Any exception below stops the rest of the setup and is only printed, so later fields
		// such as the tab specs may stay null.
		try {
            // tabHost has to be set before the tab specs are built, because each indicator is
            // inflated with the tab host's context.
            tabHost = mainTabHost;
			setBehindContentView(getLayoutInflater().inflate(R.layout.main2, null));
			app = (OsmandApplication) getApplication();
            // Registers this instance on the shared application object, through which dialogs and
            // messages below name their owning activity.
            app.sidemenuActivity = this;
            resources = getResources();

            secondLineText = findViewById(R.id.textViewidTopLeft2);
            ratingText = findViewById(R.id.TextViewRating);
            satelliteText = findViewById(R.id.TextViewSputnik);

            // Default size is 22; a preference that is not a whole number, such as "22.5", makes
            // parseInt throw, the error is logged, and 22 stays.
            int fontSize = 22;

            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                String fontSizeString = sp.getString(getString(R.string.pref_fontSizeMenu), "22");

                fontSize = Integer.parseInt(fontSizeString);
            }
            catch (Exception e) {
                app.logError(e);
            }

            // The three top-line texts use the chosen size and the smaller labels below use four
            // less, so 22 gives 18.
            ratingText.setTextSize(fontSize);
            secondLineText.setTextSize(fontSize);
            satelliteText.setTextSize(fontSize);

            TextView tv = findViewById(R.id.ratingDriverTextView);
            tv.setTextSize(fontSize - 4);

            sputnikText = findViewById(R.id.sputnikTextView);
            balanceText = findViewById(R.id.balanceDriverTextView);

            balanceText.setTextSize(fontSize - 4);
            sputnikText.setTextSize(fontSize - 4);

            idText = findViewById(R.id.idbort);
            idText.setSelected(true);
            idText.setTextSize(fontSize);
			statusIcon = findViewById(R.id.textViewidTopRight2);

            // Two power-save checks run one after the other: the manufacturer-aware check adds "
            // new" to its notice, then the platform check from Lollipop on shows the plain notice,
            // so both notices appear when both checks report power saving.
            if(isPowerSaveMode(this))
            {
                app.log("isPowerSaveMode new");
                String notice = app.getResString(R.string.power_saving_mode_notification);
                app.showNotice(notice + " new");
            }

            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(powerManager.isPowerSaveMode())
                {
                    app.log("isPowerSaveMode");
                    String notice = app.getResString(R.string.power_saving_mode_notification);
                    app.showNotice(notice);
                }
            }

			// Shows the power-save dialog when the package is not on the battery-optimization
			// whitelist.
			checkBatteryOptimization();

            // firm_type "ambulance" switches off side menu items below, entries in the action menu
            // and the balance line.
            String firmType = app.getSetting("firm_type");
            ambulanceFirm = firmType.equals("ambulance");

            // Shows or hides the second info row from the show_second_line setting before any
            // balance or satellite text is written.
            updateSecondLine();

            ImageView backMenu = findViewById(R.id.backMenu);

            // Setting on Click Listener for the image button
            backMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    app.closeSideMenu();
                }
            });

			statusText = findViewById(R.id.textViewStatus);
            statusText.setTextSize(fontSize);
			actionMenuButton = findViewById(R.id.ImageButtonActionMenu);

            switchButton = findViewById(R.id.ImageButtonSwitch);
			statusText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStatusClick();
				}
			});
			determineCoordsMessage = getResources().getString(R.string.determine_the_coordinates);

			mainMenuContent = findViewById(R.id.main_menu_content);
			mapItem = findViewById(R.id.sidemenuMaptItem);
			chatItem = findViewById(R.id.sidemenuChatItem);
			listOrderItem = findViewById(R.id.sidemenuListOrderItem);
			balanceItem = findViewById(R.id.sidemenuBalance);
			createOrderItem = findViewById(R.id.sidemenuCreateOrderItem);
            // All four optional side menu items start hidden; updateMenuItems, reached through
            // initTabs, shows them again according to the settings.
            mapItem.setVisibility(View.GONE);
            chatItem.setVisibility(View.GONE);
            listOrderItem.setVisibility(View.GONE);
            createOrderItem.setVisibility(View.GONE);

            listOrderText = findViewById(R.id.sidemenuListOrderTextView);

            // Ambulance firms also hide the information, market, registration and options items;
            // the four fields are looked up only here, so they stay null for other firms.
            if (ambulanceFirm) {
                informationItem = findViewById(R.id.sidemenuInformation);
                marketItem = findViewById(R.id.sidemenuMarket);
                registrationItem = findViewById(R.id.sidemenuDriverRegistration);
                optionsAutoItem = findViewById(R.id.sidemenuOptionsAuto);
                informationItem.setVisibility(View.GONE);
                marketItem.setVisibility(View.GONE);
                registrationItem.setVisibility(View.GONE);
                optionsAutoItem.setVisibility(View.GONE);
            }

            // Same view as statusIcon: on line a tap toggles the side menu, off line it opens the
            // action menu, which then offers connect.
            ImageView pingButton = findViewById(R.id.textViewidTopRight2);

            // Setting on Click Listener for the image button
            pingButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (app.isOnLine()) {
                        if (sideMenu.isOpen())
                        {
                            sideMenu.close();
                        } else {
                            sideMenu.open();
                        }
                    } else {
                        SidemenuSampleActivity.this.showActionMenu();
                    }
                }
            });

            chatText = findViewById(R.id.sidemenuChatTextView);

            // The side menu width is one fifth of the screen width in pixels, so a 1080 px wide
            // screen gives 216.
            setMenuWidth(Math.round((app.getDisplayMetrics(this).widthPixels * 1) / 5));
			setMenuScale(0.5f);

			Intent intent; // Intent  для каждой вкладки

			intent = new Intent().setClass(this, myPredzakazActivity.class);

			// The pre-order tab spec is built here but added to the host only by initTabs.
			myPredzakazTab = tabHost.newTabSpec("myPredz").setContent(intent);

			// An icon chosen earlier wins; otherwise status "red" gives the red icon, a count
			// above zero the normal icon and a count of zero or less the black one.
			// myPreOrderCount has to parse as an integer, or the outer catch ends onCreate.
			if (predzakazIcon != 0) {
				View tab = createTabIndicator(tabHost.getContext(), predzakazIcon, app.myPreOrderCount);
				myPredzakazTab.setIndicator(tab);
			} else {
				if (app.myPreOrderStatus.equals("red")) {
					predzakazIcon = R.drawable.icon_mypredzakaz_config_red;
					View tab = createTabIndicator(tabHost.getContext(), predzakazIcon, app.myPreOrderCount);
					myPredzakazTab.setIndicator(tab);
				}
				else {
					if (Integer.parseInt(app.myPreOrderCount) > 0) {
						predzakazIcon = R.drawable.icon_mypredzakaz_config;
						View tab = createTabIndicator(tabHost.getContext(), predzakazIcon, app.myPreOrderCount);
						myPredzakazTab.setIndicator(tab);
					} else {
                        try {
                            predzakazIcon = R.drawable.icon_mypredzakaz_config_black;
                            View tab = createTabIndicator(tabHost.getContext(), predzakazIcon, app.myPreOrderCount);
                            myPredzakazTab.setIndicator(tab);
                        }
                        catch (Exception e) {
                            app.logError(e);
                        }
					}
				}
			}

			// GPRS
			View view = createTabIndicator(tabHost.getContext(), R.drawable.icon_gprs_config, "");
			// The first tab shows Worksheet; its label starts empty and later carries the driver
			// id.
			intent = new Intent().setClass(this, Worksheet.class);
			gprsTab = tabHost.newTabSpec("GPRS").setIndicator(view)
					.setContent(intent);

			// Карты
			view = createTabIndicator(tabHost.getContext(), R.drawable.maps, "0");
			// The map tab starts with the label "0"; it is added only when show_tab_map_orders is
			// 1.
			intent = new Intent().setClass(this, MapInfoListOrderActivityOSM.class);
			mapTab = tabHost.newTabSpec("map").setIndicator(view)
					.setContent(intent);

            // Installs an empty VM policy, which replaces any earlier one, so no VM-level
            // violation is detected from here on.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A screen-bright wake lock is taken with no timeout and kept on the application
            // object; onDestroy releases it if it is still held.
            app.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "telsanix.driver:MyTag");
            app.wakeLock.acquire();
			// initTabs needs gprsTab, mapTab and myPredzakazTab built above; restoreState then
			// reapplies the state kept on app to this new instance.
			initTabs();
			restoreState();

            // Показать фотку
			loadDriverPhoto(app.getSetting("photo_driver"));

			// Satellite counts show 0/0 until app.watchSatellites reports values.
			setSatellites("0", "0");
			app.watchSatellites();

            // A start from a notification carries text_notification; when its title extra is
            // missing, the app_name2 string is used as the title.
            String textNotification = getIntent().getStringExtra("text_notification");

            if (textNotification != null) {
                String titleNotification = getIntent().getStringExtra("title_notification");
                if (titleNotification == null) {
                    titleNotification = getResources().getString(R.string.app_name2);
                    app.showMessage(titleNotification, textNotification, app.sidemenuActivity);
                }
                else {
                    app.showMessage(titleNotification, textNotification, app.sidemenuActivity);
                }
            }

            // Tab counters are refreshed from app only after initTabs has added the tabs, since
            // the setters find tab views by index.
            setSquareCount(app.squareOrderCount);
            updateMyPreOrderTab(app.myPreOrderStatus);
            setMapOrderCount(app.orders.size());
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	/**
	 * On the first manufacturer checked, a system setting value of 4 counts as power saving and a
	 * missing setting falls through to the platform check at the end; other manufacturers go
	 * straight to that check.
	 */
	public Boolean isPowerSaveMode(Context context) {
		// Check the applicable condition for aggressive running system such as Huawei
		if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
			try {
				return Settings.System.getInt(context.getContentResolver(), "SmartModeStatus") == 4;
			} catch (Settings.SettingNotFoundException ignored) {

			}
		} else if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			try{
				Settings.System.getInt(context.getContentResolver(),
						"com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
			} catch (Settings.SettingNotFoundException ignored) {
				isPowerSaveModeInternal(context);
			}
			return false;
		}
		return isPowerSaveModeInternal(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final Boolean isPowerSaveModeInternal(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				final PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

				return powermanager != null && powermanager.isPowerSaveMode();
			}
		} catch (Exception e) {
			app.logError(e);
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;

		// Проверка стека главного потока на вызовы через reflection
		try {
			StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
			JSONArray array = new JSONArray();
			int index = 0;
			int reflectionCount = 0;
			for (StackTraceElement element : stackTrace) {
				index++;
				if (element.getClassName().equals("java.lang.reflect.Method")) {
					reflectionCount++;
				}
				JSONObject object = new JSONObject();
				object.put("ClassName", element.getClassName());
				object.put("Method Name", element.getMethodName());
				object.put("i", index);
				array.put(object);
			}
			app.putParam("getStackTrace", array.toString());
			app.putParam("gst", reflectionCount == 2 ? "true" : "false");
		} catch (Exception e) {
			app.logError(e);
		}

        // Off line on every resume calls connect(-1): it starts the service when missing, but with
        // the service present it does not go on line.
        if (!app.isOnLine()) {
            connect(-1);
        }
	}

    @Override
	public void onPause() {
		// Marks the screen paused and closes the shared progress dialog before the base class
		// pauses.
		paused = true;
        app.closeProgress();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// the orders' refresh and the screen's wake lock end with the screen; a new one starts both again
		if (refreshTimer != null) refreshTimer.cancel();
		if (app.wakeLock != null && app.wakeLock.isHeld()) app.wakeLock.release();
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        try
        {
			String reserveStatus = app.getResString(R.string.key_reserve);

			if(!app.statusText.equals(reserveStatus) && app.hasOrder == false) {
				String title = app.getResString(R.string.exit);
				String text = app.getResString(R.string.exit_from_the_program);

				app.showExitDialog(title, text, app.sidemenuActivity);
			}
			else {
				if (app.hasOrder) {
					String title = app.getResString(R.string.error);
					String text = app.getResString(R.string.you_have_an_order);

					app.showMessage(title, text, app.sidemenuActivity);
				}
				else if (app.statusText.equals(reserveStatus)) {
					String title = app.getResString(R.string.error);
					String text = app.getResString(R.string.you_are_in_reserve);

					app.showMessage(title, text, app.sidemenuActivity);
				}
			}
        }
        catch (Exception e) {
            app.logError(e);
        }
    }

	/**
	 * Inflates tab_header without a parent and fills its image and text only when those views
	 * exist; the text size is fixed at 15 dip whatever the menu font setting is.
	 */
	public static View createTabIndicator(Context context, int icon,
			String text) {
		View indicator = LayoutInflater.from(context).inflate(R.layout.tab_header, null);

		ImageView iv = indicator.findViewById(R.id.tabsImage);
		if (iv != null) {
			iv.setImageResource(icon);
		}
		TextView tv = indicator.findViewById(R.id.tabsText);
		if (tv != null) {
			tv.setText(text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		}
		return indicator;
	}

	/**
	 * Applies the visibility settings: hide_rating_button 0 shows the rating, a nonzero
	 * show_chat_tab shows chat, show_tap_order 1 shows the order items and starts polling,
	 * show_button_balance 1 shows balance, and tabmap "1" shows the map item.
	 */
	public void updateMenuItems()
	{
        // findViewById returns null when the current layout has no such view, hence the null
        // checks on this label.
        TextView tv = findViewById(R.id.ratingDriverTextView);

		int hideButtonRating = app.getIntSetting("hide_rating_button");
		if (hideButtonRating == 0 ) {
			ratingText.setVisibility(View.VISIBLE);

            int showSecondLine = app.getIntSetting("show_second_line");

            // With the rating shown, the small rating label appears only when show_second_line is
            // 0; with the rating hidden it becomes invisible but keeps its space.
            if (showSecondLine == 0 && tv != null) {
                tv.setVisibility(View.VISIBLE);
            }
		}
		else {
			ratingText.setVisibility(View.GONE);

            if (tv != null) {
                tv.setVisibility(View.INVISIBLE);
            }
		}

		int showTabChat = app.getIntSetting("show_chat_tab");

		if (showTabChat == 0) {
			chatItem.setVisibility(View.GONE);
		}
		else {
			chatItem.setVisibility(View.VISIBLE);
		}

		int showListOrder = app.getIntSetting("show_tap_order");

		if (showListOrder == 1) {
			listOrderItem.setVisibility(View.VISIBLE);
			createOrderItem.setVisibility(View.VISIBLE);
			// Every call restarts the polling, and startRefreshTimer cancels the previous timer
			// first, so repeated calls still leave one poller.
			startRefreshTimer();
		}
		else {
			listOrderItem.setVisibility(View.GONE);
			createOrderItem.setVisibility(View.GONE);
		}

		/* Баланс */
		int showBalance = app.getIntSetting("show_button_balance");

		if (showBalance == 1) {
			balanceItem.setVisibility(View.VISIBLE);
		}
		else {
			balanceItem.setVisibility(View.GONE);
		}

		String tabMap = app.getSetting("tabmap");

		if (tabMap.equals("1")) {
			mapItem.setVisibility(View.VISIBLE);
		}
		else {
			mapItem.setVisibility(View.GONE);
		}
	}

	public void mapOnClick(View v) {
		// Each side menu handler acts only while sideMenu.isOpen() is true; the map screen also
		// needs storage permission, checked against app.workActivity.
		if(sideMenu.isOpen())
		{
			if (app.hasPermission(app.workActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				startActivity(new Intent().setClass(this, MapInfoOrderActivity.class));
			}
		}
	}

	public void chatOnClick(View v) {
		if(sideMenu.isOpen())
		{
			startActivity(new Intent().setClass(this, ChatActivity.class));
		}
	}

	public void listOrderOnClick(View v) {
		if(sideMenu.isOpen())
		{
			startActivity(new Intent().setClass(this, ListOrderActivity.class));
		}
	}

	public void createOrderOnClick(View v) {
		if(sideMenu.isOpen())
		{
			startActivity(new Intent().setClass(this, CreateOrderActivity.class));
		}
	}

	public void historyOnClick(View v) {
		if(sideMenu.isOpen())
		{
			startActivity(new Intent().setClass(this, HistoryActivity.class));
		}
	}

	public void infoOnClick(View v) {
		if(sideMenu.isOpen())
		{
			startActivity(new Intent(this, WebViewActivity.class));
		}
	}

	public void marketOnClick(View v) {
		if(sideMenu.isOpen())
		{
			// The market needs an established connection (app.connected); otherwise an attention
			// message asks the driver to connect first.
			if (app.connected) {
				new MarketOpener(app);
			} else {
				String title = app.getResString(R.string.attention);
				String text = app.getResString(R.string.first_you_need_to_connect);

				app.showMessage(title, text, app.sidemenuActivity);
			}
		}
	}

	public void balanceOnClick(View v) {
		if(sideMenu.isOpen())
		{
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("action", "balance");
			startActivity(intent);
		}
	}

    /**
     * Unlike the side menu items, this and the rating handler are not gated on the menu being
     * open; each passes its own action to WebViewActivity.
     */
    public void balanceDriverOnClick(View v) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("action", "pay");
        startActivity(intent);
    }

    public void ratingDriverOnClick(View v) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("action", "rating_history");
        startActivity(intent);
    }

	public void registrationOnClick(View v) {
		if(sideMenu.isOpen())
		{
			app.openDriverRegistration();
		}
	}

	public void settingsOnClick(View v) {
		if(sideMenu.isOpen())
		{
			Intent intent = new Intent();
			intent.setClass(app.sidemenuActivity, SettingsActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * On line, squareMode 0 gives SquareActivity and 1 gives OrdersSquareActivity2, and any other
	 * mode keeps the SquareActivity default. Off line, show_list_orders_instead_squares picks the
	 * same way, with other values or an exception also leaving SquareActivity.
	 */
	public final Class getSquareActivityClass() {
		Class squareClass = SquareActivity.class;
		try {
            if (app.isOnLine()) {
                if (app.squareMode == 0) {
					return SquareActivity.class;
				} else if (app.squareMode == 1) {
					return OrdersSquareActivity2.class;
				}
            }
            else {
				int listInsteadOfSquares = app.getIntSetting("show_list_orders_instead_squares");
				if (listInsteadOfSquares == 0) {
					squareClass = SquareActivity.class;
				}
				if (listInsteadOfSquares == 1) {
					squareClass = OrdersSquareActivity2.class;
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
		return squareClass;
	}

	/**
	 * Insertion order fixes the tab indexes the setters use: 0 GPRS, 1 TabSquare, 2 map when
	 * show_tab_map_orders is 1, then pre-orders at 2 or 3. Changing the order needs matching index
	 * changes in setGprsIcon, setSquareCount, setMapOrderCount and updateMyPreOrderTab.
	 */
	public void initTabs()
	{
		try {
			if (tabHost != null) {
				tabHost.addTab(gprsTab);
				View view = createTabIndicator(tabHost.getContext(), R.drawable.icon_predzakaz_config_black, "0");
				// The orders activity class is chosen once, when the tab is created; later changes
				// to squareMode do not swap the tab's content.
				Intent intent = new Intent().setClass(this, getSquareActivityClass());
				tabHost.addTab(tabHost.newTabSpec("TabSquare").setIndicator(view)
						.setContent(intent));
				int tabMap = app.getIntSetting("show_tab_map_orders");
				if (tabMap == 1) {
					tabHost.addTab(mapTab);
				}
				tabHost.addTab(myPredzakazTab);
				// Runs after all tabs are added, because updateMyPreOrderTab locates the pre-order
				// tab by its index.
				updateMyPreOrderTab(app.myPreOrderStatus);
				updateMenuItems();
				showOnlineControls();

				// When already on line, "yes ping" reapplies the connected look; because
				// lastPingState starts empty, this first call is never skipped.
				if (app.isOnLine()) {
					setPingState("yes ping");
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Reapplies state kept on app to a newly created instance, such as after a rotation recreates
	 * the screen.
	 */
	public void restoreState() {
		try {
            // A requested connection with no thread, or with a thread not yet connected, shows the
            // connecting dialog.
            if (app.connectRequested && ((app.connectionThread != null && app.connectionThread.isConnected() == false) || app.connectionThread == null)) {
                showConnecting();
            }

			// Empty balance, driver id or status line are skipped; setBalance gets checkPackages
			// false, so no package scan runs during a restore.
			if (app.balanceValue.length() > 0) {
				setBalance(app.balanceValue, false);
			}

			if (app.driverId.length() > 0) {
				setDriverId(app.driverId);
			}

			if (app.statusLine.length() > 0) {
				updateStatusLine(app.statusLine);
			}

            // Without a connection thread there is no connection state left to restore.
            if (app.connectionThread == null) {
                return;
            }

			// Connected on both app and thread restores the online controls and the rating.
			if (app.connected && app.connectionThread.isConnected()) {
				setConnectedState(true);
				setRating(app.rating);
			} else {
				String stateText = "";

				if (app.isOnLine()) {
					// Вы на линии
					stateText = getResources().getString(R.string.go_on_line);
				} else if (app.connectionThread.isConnected() == false && app.connectionThread.isAlive() == false) {
					// Нажмите "подключить"
					stateText = getResources().getString(R.string.con_nect);
				} else {
					// A thread that is alive but not connected reopens the connecting dialog; a
					// started, connected thread with a pending on-line request shows the
					// coordinates dialog.
					if (app.connectionThread.isConnected() == false && app.connectionThread.isAlive()) {
						// Подключение
						showProgressDialog(connectingText);
						stateText = getResources().getString(R.string.connecting);
					}
					else {
						if (app.connectionThread.isStarted() && app.connectionThread.isConnected() && app.onLineRequested) {
							// Определение координат
							showProgressDialog(determineCoordsMessage);
							stateText = getResources().getString(R.string.go_on_line);
						}
					}
				}

			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Cancels any previous task and timer first; a cancelled Timer cannot schedule again, so a
	 * fresh one is created each time.
	 */
	public final void startRefreshTimer() {
		try {
			if (refreshTask != null) {
				refreshTask.cancel();
			}

			if (refreshTimer != null) {
				refreshTimer.cancel();
			}
		}
		catch (Exception e) {
            e.printStackTrace();
        }

		try {

			refreshTimer = new Timer();

			refreshTask = new TimerTask() {
				public void run() {
					try {
                        app.refreshOrders();
                    } catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// The timer's own thread runs app.refreshOrders at once and then every 10 000 ms, off
			// the main thread; a failing refresh is printed and the schedule goes on.
			refreshTimer.schedule(refreshTask, 0, 10 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Count "0" shows the bare label; any other string, such as "3", gives "label (3)". The count
	 * is not parsed, so any text is shown as given.
	 */
	public void setChatCount(String count) {
		try {
			String chatSWiditelItem = app.getResString(R.string.chat_s_voditelem);
			if (count.equals("0")) {
				chatText.setText(chatSWiditelItem);
			}
			else {
				chatText.setText(chatSWiditelItem + " (" + count + ")");
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Does nothing unless show_tap_order is 1, matching when updateMenuItems shows the item; the
	 * label is built like the chat label.
	 */
	public void setListOrderCount(String count) {
		try {
			if (app.getIntSetting("show_tap_order") == 1) {
				String createdOrderItem = app.getResString(R.string.created_order);
				if (count.equals("0")) {
					listOrderText.setText(createdOrderItem);
				}
				else {
					listOrderText.setText(createdOrderItem + " (" + count + ")");
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Status "red" gives the red icon; otherwise a count above zero gives the normal icon and zero
	 * or less the black one. The drawable goes to app.myPreOrderIcon and the id to predzakazIcon;
	 * a count that does not parse is logged and leaves the tab unchanged.
	 */
	public void updateMyPreOrderTab(String predzakazStatus) {
		try{
			int icon = 0;

			if(predzakazStatus.equals("red")) {
				app.myPreOrderIcon = resources.getDrawable(R.drawable.icon_mypredzakaz_config_red);
				icon = R.drawable.icon_mypredzakaz_config_red;
			}

			else if (app.myPreOrderCount.equals("red")) {
				if (Integer.parseInt(app.myPreOrderCount) > 0) {
					app.myPreOrderIcon = resources.getDrawable(R.drawable.icon_mypredzakaz_config);
					icon = R.drawable.icon_mypredzakaz_config;
				} else {
					app.myPreOrderIcon = resources.getDrawable(R.drawable.icon_mypredzakaz_config_black);
					icon = R.drawable.icon_mypredzakaz_config_black;
				}
			} else {
				if (Integer.parseInt(app.myPreOrderCount) > 0) {
					app.myPreOrderIcon = resources.getDrawable(R.drawable.icon_mypredzakaz_config);
					icon = R.drawable.icon_mypredzakaz_config;
				} else {
					app.myPreOrderIcon = resources.getDrawable(R.drawable.icon_mypredzakaz_config_black);
					icon = R.drawable.icon_mypredzakaz_config_black;
				}
			}

            predzakazIcon = icon;

            // The pre-order tab sits at index 2, or at 3 when the map tab was added before it,
            // matching initTabs.
            int index = 2;
            int tabMap = app.getIntSetting("show_tab_map_orders");
            if (tabMap == 1) {
                index = 3;
            }
            setTabTextAndIcon(tabHost, index, String.valueOf(app.myPreOrderCount), predzakazIcon);
		}catch(Exception e){
			app.logError(e);
		}
	}

	/**
	 * Status "star" gives the starred icon on tab 0; any other status gives the plain one, and the
	 * label is always the driver id.
	 */
	public void setGprsIcon(String gprsStatus) {
		try {
			if(gprsStatus.equals("star")) {
				setTabTextAndIcon(tabHost, 0, app.driverId, R.drawable.icon_gprs_config_star);
			}
			else
			{
				setTabTextAndIcon(tabHost, 0, app.driverId, R.drawable.icon_gprs_config);
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * A count above zero gives the coloured icon on tab 1; zero or a negative count gives the
	 * black one, and the number is shown in either case.
	 */
	public synchronized void setSquareCount(int count) {
		try {
			if (count > 0) {
				setTabTextAndIcon(tabHost, 1, String.valueOf(count),
						R.drawable.icon_predzakaz_config);
			} else {
				setTabTextAndIcon(tabHost, 1, String.valueOf(count),
						R.drawable.icon_predzakaz_config_black);
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

    /**
     * Does nothing unless the map tab exists; tab 2 then gets the count, with maps2 for a count
     * above zero and maps otherwise.
     */
    public synchronized void setMapOrderCount(int count) {
        try {
            int tabMap = app.getIntSetting("show_tab_map_orders");
            if (tabMap == 1) {
                if (count > 0) {
                    setTabTextAndIcon(tabHost, 2, String.valueOf(count), R.drawable.maps2);
                } else {
                    setTabTextAndIcon(tabHost, 2, String.valueOf(count), R.drawable.maps);
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

	/**
	 * getChildTabViewAt returns null for an index past the last tab, so a wrong index ends in a
	 * caught NullPointerException and a log entry.
	 */
	public synchronized void setTabText(final TabHost th, final int index, final String text) {
		try {
			((TextView) th.getTabWidget().getChildTabViewAt(index).findViewById(R.id.tabsText)).setText(text);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Same lookup as setTabText but also swaps the icon; when the tab view lacks either child, the
	 * call fails before the text is set and is logged.
	 */
	public synchronized void setTabTextAndIcon(final TabHost th, final int index, final String text, int resourceId) {
		try {
			View tab = th.getTabWidget().getChildTabViewAt(index);
			TextView tv = tab.findViewById(R.id.tabsText);
			ImageView iv = tab.findViewById(R.id.tabsImage);
			iv.setImageResource(resourceId);
			tv.setText(text);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void setBalance(String balanceValue, boolean checkPackages) {
		String foundPackages = "";

		try {
			// Ambulance firms hide the second line and return before the balance is parsed or any
			// package scan runs.
			if (ambulanceFirm) {
				secondLineText.setVisibility(View.GONE);
				return;
			}

			// show_second_line 0 puts "title:value" on the second line; other values write the
			// bare value into balanceText below instead.
			int showSecondLine = app.getIntSetting("show_second_line");
			String balanceTitle = app.getResString(R.string.schet);

			if (showSecondLine == 0) {
				secondLineText.setVisibility(View.VISIBLE);
				secondLineText.setText(balanceTitle + ":" + balanceValue);
			}

			// An empty string counts as 0.0; a non-numeric value throws, is logged, and skips the
			// colouring, but the package scan below still runs.
			if (balanceValue.equals("")) {
				app.balance = 0.0;
			}
			else {
				app.balance = Double.parseDouble(balanceValue);
			}

			// A negative balance is red wherever it is shown; otherwise the second line gets a
			// fixed light colour and balanceText white.
			if (app.balance < 0.0) {
				if (showSecondLine == 0) {
					secondLineText.setTextColor(Color.RED);
				}
				else {
					balanceText.setTextColor(Color.RED);
					balanceText.setText(balanceValue);
				}
			}
			else if (showSecondLine == 0) {
				secondLineText.setTextColor(Color.parseColor("#FFE87C"));
			}
			else {
				balanceText.setTextColor(Color.WHITE);
				balanceText.setText(balanceValue);
			}
		} catch (Exception e) {
			app.logError(e);
		}

		// Поиск запрещённых программ по списку "пакет=флаг[=название]"
		if (checkPackages && !app.testMode) {
			// Rules come from the setting forbidden_package as ';'-separated "package=flag[=name]"
			// entries, matched as substrings of each installed package name. For example
			// "abc=1=Tool" matches "com.abc.x", records it and marks it for removal under the name
			// Tool; a flag other than 1 only records it.
			final PackageManager packageManager = app.getPackageManager();
			HashMap<String, String> forbiddenPackages = new HashMap<>();

			try {
				for (ApplicationInfo packageInfo : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
					String[] rules = app.getSetting("forbidden_package").split(";");
					for (int i = 0; i < rules.length; i++) {
						String[] rule = rules[i].split("=");
						if (rule.length >= 2 && packageInfo.packageName.contains(rule[0])) {
							if (rule[1].equals("1")) {
								// The key is the given name or, for two-part rules, the package
								// name, so two packages under one name keep only the last one
								// matched.
								forbiddenPackages.put(rule.length == 3 ? rule[2] : packageInfo.packageName, packageInfo.packageName);
							}
							foundPackages = foundPackages + packageInfo.packageName + ";";
						}
					}
				}

				// Every match, marked or not, is joined with ';' and saved as
				// send_forbidden_package; with no match the preference is left as it was.
				if (foundPackages.length() > 0) {
					app.setPref("send_forbidden_package", foundPackages);
				}
			} catch (Exception e) {
				app.logError(e);
			}

			if (forbiddenPackages.size() > 0) {
				try {
					// Each marked package disconnects the driver, marks the screen disconnected,
					// closes dialogs, resets state and then shows an uninstall dialog naming that
					// package.
					for (Map.Entry<String, String> entry : forbiddenPackages.entrySet()) {
						String titleText = getResources().getString(R.string.prohibited_software);
						String messageText = getResources().getString(R.string.to_continue_you_must_uninstall_the_program);

						try {
							app.disconnect();
							app.setConnected(false);
							setConnectedState(false);
						} catch (Exception e1) {
							app.logError(e1);
						}

						app.closeDialogs();
						app.resetState();
						showUninstallDialog(titleText, messageText + " " + entry.getKey(), entry.getValue());
					}
				} catch (Exception e) {
					app.logError(e);
				}
			}
		}
	}

	/**
	 * Clears the app's progress, dialogs and menus before showing a dialog that Back cannot
	 * dismiss; Delete asks app.uninstallPackage to remove the package and Cancel only closes.
	 */
	public void showUninstallDialog(String title, String text, final String packageName) {
		try {
            app.closeProgress();
            app.closeDialogs();
            app.closeMenus();

			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			String deleteText = getResources().getString(R.string.delete);
			String cancelText = getResources().getString(R.string.cancel);

			adb.setTitle(title).setMessage(text)
					.setCancelable(false).setPositiveButton(deleteText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try
							{
								app.uninstallPackage(packageName);
							}
							catch (Exception e)
							{
								app.logError(e);
							}
						}
					})
					.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			AlertDialog ad = adb.create();
			ad.show();
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Needs app.connected; shows a progress dialog and lets MessageListLoader fetch the list for
	 * the given type, which is "" from action menu item 98.
	 */
	public void loadMessages(final String type) {
		if (app.connected) {
			String downMessage = app.getResString(R.string.download_the_list_of_messages);
			app.showProgress(downMessage, app.sidemenuActivity);
			new MessageListLoader(app, type);
		} else {
			String title = app.getResString(R.string.attention);
			String text = app.getResString(R.string.first_you_need_to_connect);

			app.showMessage(title, text, this);
		}
	}

	/**
	 * Expects exactly three ':'-separated parts, text then colour then a third value, so
	 * "X:FF0000:1" sets status X in red; any other part count leaves the status untouched.
	 */
	public void updateStatusLine(String line) {
		try {
			String[] parts = line.split(":");
			// Read before setStatus overwrites app.statusText, so the check below compares the old
			// status with the new one.
			String previousStatus = app.statusText;

			if (parts.length == 3) {
				setStatus(parts[0], parts[1]);
				String noGpsText = getResources().getString(R.string.key_no_gps);

				// The gps-missing event fires only when the new text is the no-GPS key, the old
				// status differed, was not empty, was not the connection text with "...", and
				// notifyGpsMissing is set.
				if (!previousStatus.equals(app.getResString(R.string.connection) + "...") && parts[0].equals(noGpsText)
						&& !previousStatus.equals(parts[0]) && !previousStatus.equals("")) {
					try {
						if (app.notifyGpsMissing) {
							app.notifyEvent("gpsmissing");
						}
					} catch (Exception e) {
						app.logError(e);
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
	 * Запуск навигатора, выбранного в настройках
	 */
	public void startNavigation(double lat, double lon) {
		// The default preference depends on app.defaultNavigator: 1 gives one navigator name and
		// every other value another. The stored name picks a branch below; a name no branch knows
		// does nothing.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		String gpsProgram;

		if(app.defaultNavigator == 1) {
			gpsProgram = sp.getString("pref_navi", "Google");
		}
		else {
			gpsProgram = sp.getString("pref_navi", "Yandex");
		}

		if (gpsProgram.equals("Yandex")) {
			startYandexNavigator(lat, lon);
		} else if (gpsProgram.equals("Osmand")) {
			startOsmand(lat, lon);
		} else if(gpsProgram.equals("CityGuide")) {
			try
			{
				String packname = "cityguide.probki.net";
				Intent myIntent = new Intent();
				myIntent.setPackage(packname);
				// The installed check resolves activities for the package alone, before the action
				// and type are set on the intent.
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(myIntent, 0);
				myIntent.setAction(Intent.ACTION_SEND);
				myIntent.putExtra(Intent.EXTRA_TEXT, "cgcmd delroute setroute 1 "+lat+" "+lon+" view "+lat+" "+lon+" 361 -1 100000");
				myIntent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");

					// With no activity found, the download dialog offers the package name plus
					// ".apk" as the file and the bare package for the store page.
					if(list==null || list.size()==0){
						String text = getResources().getString(R.string.download_cityguide);
						String title = app.getResString(R.string.download_yandex_navigator);
						String packageName = packname + ".apk";

						showDownloadDialog(title, text, packageName, this, packname);
					}
					else
					{
						startActivity(myIntent);
					}
			}
			catch (Exception e)
			{
				app.logError(e);
			}
		}
		else if(gpsProgram.equals("Google")) {
			String myPackageName = "com.google.android.apps.maps";

			// The navigation URI carries lat,lon and mode d; with no matching activity in the
			// named package, a download dialog is offered instead.
			Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lon + "&mode=d");
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			mapIntent.setPackage(myPackageName);

			List<ResolveInfo> list = getPackageManager().queryIntentActivities(mapIntent, 0);

			if(list == null || list.size() == 0) {
				String text = getResources().getString(R.string.download_google);
				String title = app.getResString(R.string.download_yandex_navigator);
				String packageName = "com.google.android.apps.maps.apk";

				showDownloadDialog(title, text, packageName, this, myPackageName);
			}
			else {
				startActivity(mapIntent);
			}
		}
		else if(gpsProgram.equals("Navitel")) {
			Uri gmmIntentUri = Uri.parse("google.navigation:ll=" + lat + "," + lon);

			// Both coordinates zero mean no target; the last known location is shown instead when
			// one exists, otherwise the zero target is sent.
			if(lat == 0 && lon == 0)
			{
				Location currentLocation = app.getLastLocation();
				if (currentLocation != null) {
					gmmIntentUri = Uri.parse("geo:" + currentLocation.getLatitude() + "," + currentLocation.getLongitude());
				}
			}

			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			mapIntent.setPackage("com.navitel");

			List<ResolveInfo> list = getPackageManager().queryIntentActivities(mapIntent, 0);

			if(list == null || list.size() == 0) {

				String text = getResources().getString(R.string.download_navitel);
				String title = app.getResString(R.string.download_yandex_navigator);
				String packageName = "com.navitel.apk";

				showDownloadDialog(title, text, packageName, this, "com.navitel");
			}
			else {
				startActivity(mapIntent);
			}
		}
		else if(gpsProgram.equals("MAPS.ME")) {
			startMapsMe(lat, lon);
		}
        else if(gpsProgram.equals("Яндекс.Карты")) {
            // The map URI takes longitude first and zoom 16; the installed check is done on this
            // URI before any fallback replaces it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("yandexmaps://maps.yandex.ru/?pt="+lon+","+lat+"&z=16"));
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            boolean isIntentSafe = activities.size() > 0;

            if (isIntentSafe) {
                // With no target and a known location, the intent switches to a route request from
                // that location; without a location the zero point is opened.
                if (lat == 0 && lon == 0) {
                    Location currentLocation = app.getLastLocation();

                    if (currentLocation != null) {
                        lat = currentLocation.getLatitude();
                        lon = currentLocation.getLongitude();

                        Uri u = Uri.parse("yandexmaps://maps.yandex.ru/?rtext=" + lon + "~" + lat + "&rtt=auto");
                        intent = new Intent(Intent.ACTION_VIEW, u);
                    }
                }
                startActivity(intent);
            }
            else {
                // Открываем страничку Яндекс.Карты в Play Маркете
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=ru.yandex.yandexmaps"));
                startActivity(intent);
            }
        }
        else if(gpsProgram.toUpperCase().equals("2GIS")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dgis://"));
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            boolean isIntentSafe = activities.size() > 0;

            // Without a target the app is only opened; otherwise a car route to lon,lat is
            // requested. When nothing handles the scheme, the store page opens.
            if (isIntentSafe) {
                if (lat == 0 && lon == 0) {
                    startActivity(intent);
                }
                else {
                    Uri u = Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/to/" + lon + "," + lat);
                    intent = new Intent(Intent.ACTION_VIEW, u);
                    startActivity(intent);
                }
            }
            else {
                // Открываем страничку 2Гис в Play Маркете
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=ru.dublgis.dgismobile"));
                startActivity(intent);
            }
        }
        else if(gpsProgram.equals("Waze")) {
            // A missing navigator surfaces as ActivityNotFoundException, which sends the driver to
            // its store page.
            try {
                String url = "waze://?ll=" + lat + "," + lon + "&navigate=yes";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ex) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.waze")));
            }
        }
	}

	/**
	 * Shows the point when the app is installed; otherwise an InfoDialog appears and no navigation
	 * happens.
	 */
	public final void startMapsMe(double lat, double lon) {
		if (BatteryOptimizationHelper.isMapsMeInstalled(this)) {
			BatteryOptimizationHelper.showPointOnMap(this, lat, lon, "");
		}
		else {
			new InfoDialog(this).show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			// Ids 1 and 2 match the free and busy ids of the action menu; returning false lets the
			// default context handling go on.
			if (item.getItemId() == 1) {
				sendFree();
			} else if (item.getItemId() == 2) {
				sendBusy();
			}
		} catch (Exception e) {
			app.logError(e);
		}

		return false;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Only the current menuId builds from popupMenu, so showActionMenu sets popupMenu before
		// calling showDialog with the new id.
		if (id == menuId) {
			return popupMenu.createDialog();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Окно "Actionmenu"
	 */
	public void showActionMenu() {
		// Off line the menu offers connect 3, settings 4 and, except for ambulance firms, profile
		// 94. On line it offers free 1, busy 2, sound 5, navigator 6, SOS 93, support 98, go home
		// 91, links 90 and 89, taxometer 83, 81 and 84, and custom ids. Exit 500 comes last in
		// both.
		try {
			Resources res = getResources();
			menuId = menuId + 1;
			if (app.isOnLine() == false) {
				popupMenu = new ActionMenu(this, menuId);

				String connectMenuItem = app.getResString(R.string.connect);
				String settingsMenuItem = app.getResString(R.string.settings);
				popupMenu.addItem(res, connectMenuItem,
						R.drawable.connect, 3);
				popupMenu.addItem(res, settingsMenuItem,
						R.drawable.tools, 4);
                if (!ambulanceFirm) {
                    String addDriverProfileMenuItem = app.getResString(R.string.add_the_driver_profile);
                    popupMenu.addItem(res, addDriverProfileMenuItem,
                            R.drawable.brainstorming, 94);
                }
            } else {
				popupMenu = new ActionMenu(this, menuId);
				String freeMenuItem = app.getResString(R.string.free);
				String busyMenuItem = app.getResString(R.string.busy);
				popupMenu.addItem(res, freeMenuItem,
						R.drawable.chauffer_green, 1);
				popupMenu.addItem(res, busyMenuItem, R.drawable.chauffer_red, 2);
				// The sound entry names the opposite of the current soundstate; choosing it flips
				// both app.soundMuted and the preference.
				if (app.getSetting("soundstate").equals("mute")) {
					String soundItem = app.getResString(R.string.enable_sound_in_square);
					popupMenu.addItem(res, soundItem, R.drawable.mute, 5);
				}
				else {
					String soundItem = app.getResString(R.string.disable_sound_in_square);
					popupMenu.addItem(res, soundItem, R.drawable.sound, 5);
				}
				String navigatorItem = app.getResString(R.string.navigator);
				popupMenu.addItem(res, navigatorItem, R.drawable.navigation, 6);


				int hideSos = app.getIntSetting("hide_sos");
                int showGoHome = app.getIntSetting("show_button_go_home");

                // The SOS item is added unless "hide_sos" equals 1.
                if (hideSos != 1) {
					/* Кнопка SOS */
					String sosString = app.getSetting("sosCommand");

					String sos = "SOS";

					if (!sosString.equals("") && !sosString.equals("sos")) {
						sos = "Отменить SOS";
					}

					popupMenu.addItem(res, sos,
							R.drawable.sos, 93);
				}

                //Настройки
                String optionsItem = app.getResString(R.string.options);
                //Написать директору
                String messageDirectorItem = app.getResString(R.string.write_to_the_director);

                // With a support phone set the entry opens a messenger chat to it; otherwise it
                // loads the operator message list. Both use id 98.
                if (!app.getSetting("phone_whatsap_support").equals("")) {
                    String writeToWhatsapItem = app.getResString(R.string.whatsap_support);
                    popupMenu.addItem(res, writeToWhatsapItem, R.drawable.whatsapp, 98);
                }
                else {
                    String writeMessageOperatorItem = app.getResString(R.string.message_operator);
                    popupMenu.addItem(res, writeMessageOperatorItem, R.drawable.chat32, 98);
                }

                String goHomeItem = app.getResString(R.string.go_home);

                if (showGoHome == 1) {
                    popupMenu.addItem(res, goHomeItem, R.drawable.maps, 91);
                }

                if (!ambulanceFirm) {
                    String linkDriverItem = app.getResString(R.string.driver_link);
                    popupMenu.addItem(res, linkDriverItem, R.drawable.driver, 90);
                    String linkClientItem = app.getResString(R.string.client_link);
                    popupMenu.addItem(res, linkClientItem, R.drawable.user_gray, 89);
                }

				int razreshitIspolzovatTaxometr = app.getIntSetting("razreshit_ispolzovat_taxometr");
				// Taxometer entries appear only when allowed: start 83 and stop 84 always, and 81
				// labelled next when the service exists with taxometerState 0 and a status is set,
				// pause when only a status is set, and absent when the status is empty.
				if (razreshitIspolzovatTaxometr == 1) {
					String menuStartCalculation = app.getResString(R.string.menu_start_calculation);
					popupMenu.addItem(res, menuStartCalculation, R.drawable.play, 83);
					if (app.additionService != null && app.additionService.taxometerState == 0 && !app.taxometerStatus.equals("")) {
						String next = app.getResString(R.string.next);
						popupMenu.addItem(res, next, R.drawable.play, 81);
					}
					else if (!app.taxometerStatus.equals(""))
					{
						String pauseCalculation = app.getResString(R.string.menu_pause_taxometr);
						popupMenu.addItem(res, pauseCalculation, R.drawable.pause, 81);
					}
					String menuStopCalculation = app.getResString(R.string.menu_stop_calculation);
					popupMenu.addItem(res, menuStopCalculation, R.drawable.stop, 84);
				}

                if (!ambulanceFirm) {
                    // customMenuIds and customMenuItems are parallel arrays: [i][0] is the label
                    // and [i][1] the command payload. An id of 0 or an empty label is not added.
                    for (int i = 0; i < app.customMenuIds.length; i++) {
                        if (app.customMenuIds[i] != 0) {
                            if (!app.customMenuItems[i][0].equals("")) {
                                popupMenu.addItem(res, app.customMenuItems[i][0], R.drawable.info, app.customMenuIds[i]);
                            }
                        }
                    }
                }
			}

			String exitItem = app.getResString(R.string.exit);

			popupMenu.addItem(res, exitItem, R.drawable.exit, 500);
			popupMenu.setListener(new ActionMenu.ActionMenuListener() {
				@Override
				public void onItemClick(int itemId) {
					SidemenuSampleActivity sa = SidemenuSampleActivity.this;

					if (itemId == 1) {
						sa.sendFree();
					}
					else if (itemId == 2) {
						sa.sendBusy();
					}
					else if (itemId == 3) {
						sa.connect(itemId);
					}
					else if (itemId == 4) {
						Intent intent = new Intent();
						intent.setClass(sa, SettingsActivity.class);
						sa.startActivity(intent);
					}
					else if (itemId == 5) {
						try {
							if (app.getSetting("soundstate").equals("mute")) {
								app.soundMuted = false;
								app.setPref("soundstate", "on");
							}
							else {
								app.soundMuted = true;
								app.setPref("soundstate", "mute");
							}
						} catch (Exception e) {
							app.logError(e);
						}
					}
					else if (itemId == 6) {
						// Uses app.targetLat and app.targetLon; zeros mean no target, which
						// several navigator branches handle by showing the current position.
						sa.startNavigation(app.targetLat, app.targetLon);
					}
                    else if (itemId == 94) {
                        app.openDriverRegistration();
                    }
					else if (itemId == 90) {
						if (sa.app.isOnLine()) {
                            sa.app.openDriverLink();
                        }
						else {
							String title = sa.app.getResString(R.string.attention);
							String text = sa.app.getResString(R.string.first_you_need_to_connect);
                            sa.app.showMessage(title, text, app.sidemenuActivity);
						}
					}
					else if (itemId == 91) {
						if (app.hasPermission(app.workActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Go home needs storage permission, the go-home setting and being on
                            // line; prepareCommand runs before the ServerCallThread starts,
                            // otherwise an error message is shown.
                            if (app.getIntSetting("show_button_go_home") == 1 && app.isOnLine()) {
                                app.prepareCommand();
                                ServerCallThread serverCallThread = new ServerCallThread(sa);
                                serverCallThread.start();
                            }
                            else {
                                String error = sa.app.getResString(R.string.error);
                                app.showMessage(error, error, app.sidemenuActivity);
                            }
                        }
                    }
					else if (itemId == 89) {
                        if (sa.app.isOnLine()) {
                            sa.app.openClientLink();
                        }
						else {
							String title = sa.app.getResString(R.string.attention);
							String text = sa.app.getResString(R.string.first_you_need_to_connect);
                            sa.app.showMessage(title, text, app.sidemenuActivity);
						}
					}
					else if (itemId == 93) {
						// SOS is sent only on line and only while app.sidemenuActivity is set; off
						// line the tap does nothing.
						if (app.isOnLine()) {
                            if (app.sidemenuActivity != null) {
                                app.sendSos(app.sidemenuActivity);
                            }
						}
					}
					else if (itemId == 70) {
						Intent intentMessageDirector = new Intent(app.sidemenuActivity, FeedbackActivity.class);
						intentMessageDirector.putExtra("namePHP", "sendMessageDirector");
						sa.startActivity(intentMessageDirector);
					}
                    else if (itemId == 96) {
						if(app.connected) {
							new MarketOpener(app);
						} else {
							String title = app.getResString(R.string.attention);
							String text = app.getResString(R.string.first_you_need_to_connect);
							app.showMessage(title, text, app.sidemenuActivity);
						}
					}
					else if (itemId == 97) {
						if(app.connected) {
							new OptionsDialog(app, null);
						} else {
							String title = app.getResString(R.string.attention);
							String text = app.getResString(R.string.first_you_need_to_connect);
							app.showMessage(title, text, app.sidemenuActivity);
						}
					}
					else if (itemId == 98) {
                        if (!app.getSetting("phone_whatsap_support").equals("")) {
                            app.openWhatsApp(app.getSetting("phone_whatsap_support"), false);
                        }
                        else {
                            sa.loadMessages("");
                        }
                    }
					else if (itemId == 99) {
						Intent intent = new Intent();
						app.prepareSettings();
						intent.setClass(sa, SettingsActivity.class);
						sa.startActivity(intent);
					}
					else if (itemId == 83) {
						// Start, stop and pause of the taxometer are left to the application
						// object; the menu only picks which one to call.
						app.startTaxometer();
					}
					else if (itemId == 84) {
						app.stopTaxometer();
					}
					else if (itemId == 500) {
						app.exit();
					}
					else if (itemId == 81) {
						app.toggleTaxometerPause();
					}
					else {
						// Every custom id is matched here. A custom id equal to one of the fixed ids
						// above is handled by that fixed branch instead.
						for (int i = 0; i < app.customMenuIds.length; i++) {
							// Sends "03:" plus the payload only when on line, so payload "7" sends
							// "03:7"; off line the tap is silently ignored.
							if (itemId == app.customMenuIds[i]) {
								try {
									if (app.isOnLine()) {
                                        sa.app.prepareCommand();
                                        sa.app.sendCommand("03:" + sa.app.customMenuItems[i][1]);
                                    }
								} catch (Exception e) {
									sa.app.logError(e);
								}
							}
						}
					}
				}

			});

			// The id is new, so showDialog calls onCreateDialog, which returns the menu just
			// built.
			showDialog(menuId);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void OnClickExit(View v) {
		if(sideMenu.isOpen())
		{
			app.exit();
		}
	}

	public void onClickBackSideMenu(View v) {
		app.closeSideMenu();
	}

	public void onClickStatus(View v) {
		// Compares the status text with the schet label ignoring case, and opens the balance page
		// only on a match.
		if (app.statusText.toUpperCase().equals(app.getResString(R.string.schet).toUpperCase())) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("action", "balance");
			startActivity(intent);
		}
	}

	public void OnClickOptions(View v) {
		if(sideMenu.isOpen() && app.isOnLine())
		{
			new OptionsDialog(app, null);
		}
	}

	public final void onStatusClick() {
		// The caption is compared ignoring case with two fixed words each: the update words open
		// the update dialog for app.getUpdateUrl(), the balance words open the balance page when
		// show_button_balance is 1.
		if ((app.statusCaption.toUpperCase().equals("ОБНОВИТЕСЬ")) || (app.statusCaption.toUpperCase().equals("UPGRADE")))
		{
			app.showUpdateDialog(app.getUpdateUrl(), app.sidemenuActivity);
		}
		else if (app.statusCaption.toUpperCase().equals("БАЛАНС") || (app.statusCaption.toUpperCase().equals("BALANCE"))) {
			int showBalance = app.getIntSetting("show_button_balance");

			if (showBalance == 1) {
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("action", "balance");
				startActivity(intent);
			}
		}
	}

	public void forceCrash(View view) {
		// Throws an unchecked exception from the click handler, which ends the process unless an
		// uncaught-exception handler takes it.
		throw new RuntimeException("This is a crash");
	}

	public void pingButtonOnClick(View v) {
		// Installs the same toggle listener that onCreate sets on the top-right icon; it replaces
		// the existing one and acts on later taps.
		ImageView pingButton = findViewById(R.id.textViewidTopRight2);

		pingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (app.isOnLine()) {
					if (sideMenu.isOpen())
					{
						sideMenu.close();
					} else {
						sideMenu.open();
					}
				} else {
					SidemenuSampleActivity.this.showActionMenu();
				}
			}
		});
	}

	public void buttonActionMenuOnClick(View v) {
		showActionMenu();
	}

	// Отправить статус
	public void buttonBusy(View v) {
		sendBusy();
	}

	// Отправить статус
	public void buttonFree(View v) {
		sendFree();
	}

	public void OnClickButtonSwitch(View v) {
		// A status colour of "#00FF00", as setStatus stores it with the '#' prefix, counts as
		// free, so a tap sends busy; any other colour sends free.
		if (app.statusColor.toUpperCase().equals("#00FF00")) {
			sendBusy();
		} else {
			sendFree();
		}
	}

	public void showConnecting() {
		ProgressDialog pd = app.progressDialog;
		// && binds tighter than ||: the dialog shows when none exists, or when the existing one is
		// not showing and connectionState is not 4.
		if (pd == null || !pd.isShowing() && app.connectionState != 4) {
			connectingText = getResources().getString(R.string.connecting_to_a) + " " + app.serverName;
			showProgressDialog(connectingText);
		}
	}

	/*Функция сообщяет о том,что воодитель не на линии */
	public void showNotOnLine() {
		try {
			// Does nothing while app.connected; otherwise it clears the on-line request, shows the
			// yellow icon and text, and hides the online controls.
			if (app.connected) {
				return;
			}

			app.onLineRequested = false;
			String notOnLineText = getResources().getString(R.string.not_on_the_line);
			statusIcon.setImageResource(R.drawable.yellow);
			hideOnlineControls();
			statusText.setText(notOnLineText);
			statusText.setTextColor(Color.YELLOW);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/*Функция сообщяет состояние системы */
	public synchronized void setPingState(String state) {
		try {
			// Acts only on a change: a repeated "no ping" or "yes ping" does nothing, and any
			// other string only updates lastPingState.
			if (state.equals("no ping") && !lastPingState.equals(state)) {
				hideOnlineControls();
				System.out.println("tcSet st.equals(no ping)");

				setConnectedState(false);

				String notConnectText = getResources().getString(R.string.not_connect);

				setStatus(notConnectText, "00FF00");
				// Cleared after setStatus stored the not-connected text, so updateStatusLine sees
				// an empty previous status and does not fire the gps-missing event on the next
				// line.
				app.statusText = "";
				statusIcon.setImageResource(R.drawable.circlered2);
				app.updateNotification(notConnectText, R.drawable.circlered2);
				// Off line the client phone is shown in full on the work screen's map button.
				if (app.clientPhone.length() > 0 && app.workActivity != null && app.workActivity.mapButton != null) {
					app.workActivity.mapButton.setText(app.clientPhone);
				}
			} else if (state.equals("yes ping") && !lastPingState.equals(state)) {
				showOnlineControls();

				statusIcon.setImageResource(R.drawable.circlegreen2);
				String connectedText = getResources().getString(R.string.connection_is_established);
				String showText = getResources().getString(R.string.key_show);
				app.updateNotification(connectedText, R.drawable.logo);
				// On line the phone is masked unless it contains the key_show text, so "12345678"
				// shows as "12345......".
				if (app.clientPhone.length() > 0 && app.workActivity != null && app.workActivity.mapButton != null
						&& !app.clientPhone.contains(showText)) {
					// At most the first five characters are shown.
					String shownPhone = app.clientPhone.substring(0, Math.min(5, app.clientPhone.length())) + "......";
					app.workActivity.mapButton.setText(shownPhone);
				}
			}

			lastPingState = state;
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Функция устанавливает пропадание индикатора пинга и кнопок
	 */
	public void hideOnlineControls() {
		// Hides the driver id, the action menu and switch buttons and the whole second info row,
		// whatever show_second_line says.
		try {
            idText.setVisibility(View.GONE);
            actionMenuButton.setVisibility(View.GONE);
			switchButton.setVisibility(View.GONE);
			View secondLineLinearLayout = findViewById(R.id.secondLineLinearLayout);
			secondLineLinearLayout.setVisibility(View.GONE); // Скрываем строку баланса
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Функция устанавливает появление индикатора пинга и кнопок
	 */
	public void showOnlineControls() {
		try {
			// No-op unless app.connected. When soundOnAtConnect is 1, connecting also unmutes
			// sound and saves soundstate "on".
			if (!app.connected) {
				return;
			}
            actionMenuButton.setVisibility(View.VISIBLE);
			switchButton.setVisibility(View.VISIBLE);
            idText.setVisibility(View.VISIBLE);

			updateSecondLine();

            if (app.soundOnAtConnect == 1) {
                app.soundMuted = false;
                app.setPref("soundstate", "on");
            }
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public final void updateSecondLine() {
		int showSecondLine = app.getIntSetting("show_second_line");
		View secondLineLinearLayout = findViewById(R.id.secondLineLinearLayout);

		// Value 1 shows the second info row and any other value hides it.
		if (showSecondLine == 1) {
			secondLineLinearLayout.setVisibility(View.VISIBLE);
		}
		else {
			secondLineLinearLayout.setVisibility(View.GONE);
		}
	}

	public void setConnectedState(boolean connected) {
		try {
			// app.setConnected runs first, so showOnlineControls, which checks app.connected, sees
			// the new value.
			app.setConnected(connected);
			if (connected) {
				showOnlineControls();
			} else {
				actionMenuButton.setVisibility(View.GONE);
				switchButton.setVisibility(View.GONE);
				idText.setVisibility(View.GONE);
				statusText.setText("");

				statusIcon.setImageResource(R.drawable.circlered2);
				// Disconnecting stops orderService when it exists and otherwise asks app to
				// disconnect; hideOnlineControls then also hides the second info row.
				if (app.orderService != null) {
                    app.orderService.stop();
				}
				else
				{
					app.disconnect();
				}

				hideOnlineControls();
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void setDriverId(String driverId) {
        String idLabel = app.getResString(R.string.id);

		// Shown as "label:id" in the top line, while the first tab's label gets the bare id.
		idText.setText(idLabel + ":" + driverId);
		setTabText(tabHost, 0, driverId);
	}

    public void setRating(String rating) {
        TextView tv = findViewById(R.id.ratingDriverTextView);
        int ratingStatus = app.getIntSetting("hide_rating_button");

        // hide_rating_button 0 shows the rating in both views; any other value hides only the main
        // one, still updating its text and leaving the small label as it was.
        if (ratingStatus == 0 ) {
            if (ratingText != null) {
                ratingText.setVisibility(View.VISIBLE);
                ratingText.setText(rating);
            }
            if (tv == null) {
                return;
            }
            tv.setVisibility(View.VISIBLE);
            tv.setText(rating);
        }
        else {
            if (ratingText == null) {
                return;
            }
            ratingText.setVisibility(View.GONE);
            ratingText.setText(rating);
        }
    }

	public void selectTab(String tag) {
		try {
			tabHost.setCurrentTabByTag(tag);
			// The tag is recorded in app.currentTab after the host switches, so a failing switch
			// leaves the recorded tab unchanged.
			app.currentTab = tag;
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void setFontSize(String size) {
		try {
			// Same scheme as onCreate: full size for the top texts, four less for the small
			// labels, plus the work screen's address text; a non-numeric size is logged and
			// changes nothing.
			int fontSize = Integer.parseInt(size);

			ratingText.setTextSize(fontSize);
			secondLineText.setTextSize(fontSize);
			satelliteText.setTextSize(fontSize);

			TextView tv = findViewById(R.id.ratingDriverTextView);
			tv.setTextSize(fontSize - 4);
			balanceText.setTextSize(fontSize - 4);
			sputnikText.setTextSize(fontSize - 4);

			idText.setTextSize(fontSize);
			statusText.setTextSize(fontSize);

			if (app.workActivity != null && app.workActivity.addressText != null) {
				app.workActivity.addressText.setTextSize(fontSize);
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void showDownloadDialog(String title, String text, final String packageName, final Activity activity, final String softwarePackageName) {
		try {
            app.log("CreateDialogUpdateYandex1 ");
			// The dialog is built on the given activity and cannot be dismissed with Back; "No"
			// only closes it.
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			final String downloadText = app.getResString(R.string.download);
			final String noText = app.getResString(R.string.no);
			// The "telsanix.driver" flavor offers a direct download, which needs storage permission,
			// and also the Play Market. Other flavors offer the Play Market only.
			if (app.getFlavor().equals("telsanix.driver")) {
				adb.setTitle(title)
					.setMessage(text)
					.setCancelable(false)
					.setPositiveButton(downloadText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (app.getFlavor().equals("telsanix.driver")) {
								if (app.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
									new ClientUpdater(app, packageName, activity);
								}
							}
							else {
								String activityPackage = getPackageName();
								String updateUrl = app.getMarketUrl(activityPackage);

								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
								startActivity(intent);
							}
						}
					})
					.setNeutralButton("Play Market",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getMarketUrl(softwarePackageName)));
								startActivity(intent);
							}
						});
				}
				else {
					adb.setTitle(title)
						.setMessage(text)
						.setCancelable(false)
						.setPositiveButton("Play Market",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getMarketUrl(softwarePackageName)));
									startActivity(intent);
								}
							});
			}

			adb.setNegativeButton(noText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			// Other app dialogs are closed first and the new one is kept in app.updateDialog.
			app.closeDialogs();

			app.log("CreateDialogUpdateYandex2 ");

			app.updateDialog = adb.create();
			app.updateDialog.show();
		} catch (Exception e) {
			app.logError(e);
			app.log("CreateDialogUpdateYandex Exception ");
		}
	}

	public void loadDriverPhoto(String url) {
		final String photoUrl = url;

		// An empty URL means no photo and skips the download.
		if (photoUrl.equals("")) {
			return;
		}

		// The download and decode run on a new thread; the view is updated through handler, which
		// was created with this activity on the main thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(photoUrl);
					URLConnection connection = url.openConnection();
					connection.connect();
					InputStream input = connection.getInputStream();
					BufferedInputStream bufferedInputStream = new BufferedInputStream(input);

					// decode to bitmap
					final Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);
					bufferedInputStream.close();
					input.close();

					handler.post(new Runnable() {
						@Override
						public void run() {
							try
							{
								int n = bitmap.getHeight();
								ImageView image = findViewById(R.id.ImageViewPhotoDriver);
								int width = image.getWidth();
								int height = image.getHeight();
								image.setImageBitmap(bitmap);
								// Fixing the layout params at the view's current size keeps the
								// downloaded bitmap from resizing the photo area.
								image.setLayoutParams(new LinearLayout.LayoutParams(width, height));
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});

				} catch (IOException e) {
					try {
						e.printStackTrace();
					}
					catch (Exception ex)
					{
                        app.logError(ex);
					}
				}
				catch (Exception e) {
					try {
						e.printStackTrace();
					}
					catch (Exception ex)
					{
                        app.logError(ex);
					}
				}
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A cancelled whitelist request with this activity's requestCode shows the power-save
		// dialog again and returns.
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_CANCELED) {
			showPowerSaveDialog();
			return;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void checkBatteryOptimization() {
		// Only NOT_WHITE_LISTED triggers the dialog; any other whitelist state passes silently.
		if (BatteryOptimizationHelper.getWhitelistState(this, getPackageName()) == PowerWhitelistState.NOT_WHITE_LISTED) {
			showPowerSaveDialog();
		}
	}


	public void showPowerSaveDialog() {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The state is read again at tap time; when still not whitelisted, the system
				// whitelist request starts, and the state name is shown as a notice in every case.
				PowerWhitelistState powerSaver = BatteryOptimizationHelper.getWhitelistState(SidemenuSampleActivity.this, getPackageName());

				if (powerSaver == PowerWhitelistState.NOT_WHITE_LISTED) {
					startActivityForResult(BatteryOptimizationHelper.createWhitelistIntent(SidemenuSampleActivity.this, getPackageName(), false), requestCode);
				}

				app.showNotice(powerSaver.toString());
			}
		};

		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(SidemenuSampleActivity.this);

		builder.setMessage("Для правильной работы таксометра при свернутом приложении необходимо отключить режим энергосбережения")
					.setPositiveButton("\u041e\u041a", ok)
					.setNegativeButton(app.getResString(R.string.cancel), cancel)
					.show();

	}

    //метод для запуска Yandex navigator
    public void startYandexNavigator(double lat, double lon) {
        try {
            // Builds a route intent for the navigator package; with no activity for it a download
            // dialog is offered instead.
            Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
            intent.setPackage("ru.yandex.yandexnavi");

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            boolean isIntentSafe = activities != null && activities.size() != 0;
            if (isIntentSafe) {
                // Coordinates are added only when both are nonzero, so a target on the equator or
                // the prime meridian opens the map without a destination.
                if (lat != 0 && lon != 0) {
                    intent.putExtra("lat_to", lat);
                    intent.putExtra("lon_to", lon);
                }
                startActivity(intent);
            }
            else {
                String text = getResources().getString(R.string.download_yandex);
                String title = app.getResString(R.string.download_yandex_navigator);

                String packageName = "yandexnavi.apk";

                showDownloadDialog(title, text, packageName, this, "ru.yandex.yandexnavi");
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void startOsmand(final double lat, final double lon) {
		try {
			app.log("startOsmand");

			// Resolves a web link carrying lat, lon and zoom 16, and counts the navigator as
			// installed only when one resolving activity belongs to its package.
			String uri = String.format("http://download.osmand.net/go?lat=%s&lon=%s&z=16", lat, lon);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
			boolean isInstall = false;

			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					ResolveInfo resolveInfo = list.get(i);

					if (resolveInfo.activityInfo.packageName.equals("net.osmand")) {
						isInstall = true;
					}
				}
			}

			if (isInstall == false) {
                app.log("startOsmand1 " + list.toString());
				String text = getResources().getString(R.string.download_osmand);
				String title = app.getResString(R.string.download_yandex_navigator);

				showDownloadDialog(title, text, "net.osmand.apk", this, "net.osmand");
                app.log("startOsmand1_2 " + list.toString());
			} else {
                // Installed: RouteLauncher builds a car route to the target with no start point
                // given.
                RouteLauncher routeLauncher = new RouteLauncher(this, 0, null);
                routeLauncher.navigate(null, 0, 0, null, lat, lon, "car", true);
			}
		} catch (Exception e) {
			app.logError(e);
			app.log("startOsmand Exception ");
		}
	}

    /**
     * itemId is 3 only from the action menu's connect item; onResume passes -1.
     */
    public void connect(int itemId) {
        try {
            // The on-line request is set before the lock and network checks, so it stays set even
            // when those checks stop the connection.
            app.offLineRequested = false;
            app.onLineRequested = true;

            if (app.isLocked(true)) {
                app.showLockedMessage(this);
            } else {
                try {
                    if (app.isInternetAvailable()) {
                        // Nothing is started while app.startInProgress is true; otherwise
                        // serviceStarted is set after either branch below.
                        if (!app.startInProgress) {
                            if (app.additionService != null) {
                                if (!app.isOnLine()) {
                                    // When the service already exists, only an explicit connect (itemId
                                    // == 3) goes on line. When it is missing, it is started and
                                    // goes on line for any itemId.
                                    if (itemId == 3) {
                                        app.goOnLine();
                                    }
                                }
                            } else {
                                //Start AdditionService class
                                try {
                                    // setServiceRun is saved as "true" before the service starts;
                                    // a failure to save is logged and the start goes ahead.
                                    app.setPref("setServiceRun", "true");
                                } catch (Exception e) {
                                    app.logError(e);
                                }
                                ServiceStarter.start(this, new Intent(getApplicationContext(), AdditionService.class));
                                if (!app.isOnLine()) {
                                    app.goOnLine();
                                }
                            }
                            app.serviceStarted = true;
                        }
                    } else {
                        String title = getResources().getString(R.string.internet_connection_is_disabled);
                        String text = getResources().getString(R.string.program_must_enable_internet);
                        app.showMessage(title, text, this);
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

	public void showProgressDialog(final String titleText) {
		try {
			app.closeProgress();
			// Replaces the app's shared progress dialog; Back cannot cancel it by default, so the
			// key listener below decides what Back does.
			app.progressDialog = new ProgressDialog(SidemenuSampleActivity.this);
			app.progressDialog.setMessage(titleText);
			app.progressDialog.setCancelable(false);//при нажатие нахазад не исчезает

            app.progressDialog.onBackPressed();
			app.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back on the connecting dialog shows a stop message, disconnects and marks
					// the screen disconnected; on the coordinates dialog it shows the not-on-line
					// state; any other title just cancels. Back is always consumed.
					if (keyCode == KeyEvent.KEYCODE_BACK) {

						try {
							if(titleText.equals(connectingText)) {
								app.showProgress(getResources().getString(R.string.stop_the_connection), app.sidemenuActivity);
								app.disconnect();
								app.closeProgress();
								setConnectedState(false);
							} else if (titleText.equals(determineCoordsMessage)) {
								showNotOnLine();
							}

							dialog.cancel();
						} catch (Exception e) {
							app.logError(e);
						}
						return true;
					}

					return false;
				}
			});
			app.progressDialog.show();
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Вывод текста статуса
	 */
    public synchronized void setStatus(String valueText, String color) {
		try {
			statusText.setText(valueText);
			app.statusCaption = valueText;
			app.statusText = valueText;

			app.statusColor = "#" + color;

			if (!color.equals("")) {
				statusText.setTextColor(Color.parseColor("#" + color));
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void setSatellites(String used, String seen) {
		try {
            int showSecondLine = app.getIntSetting("show_second_line");
            String satelliteTitle = app.getResString(R.string.satellite);

            // The values are joined as "used/seen", for example "7" and "12" give "7/12".
            String satellites = used + "/" + seen;

            // show_second_line 0 shows "title:used/seen" on the second line; sputnikText always
            // gets the bare pair when it exists.
            if (showSecondLine == 0) {
                satelliteText.setVisibility(View.VISIBLE);
                satelliteText.setText(satelliteTitle + ":" + satellites);
            }

			if (sputnikText != null) {
                sputnikText.setText(satellites);
            }
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void sendBusy() {
		try {
			// On line, marks the driver not free through app.setFree(false) and flips the switch;
			// off line, an error asks the driver to check the internet connection.
			if (app.isOnLine()) {
				// Отправить статус
				app.setFree(false);
				toggleSwitch(app.getResString(R.string.busy));
			} else {
				String title = getResources().getString(R.string.error);
				String text = getResources().getString(R.string.connection_to_the_server_check_your_internet_connection);

				app.showMessage(title, text, this);
			}

		} catch (Exception e) {
			app.logError(e);

		}
	}

	public void sendFree() {
		try {
			// A whitelist request starts first when the package is not whitelisted; it does not
			// wait for the result, and sending goes on at once.
			PowerWhitelistState powerSaver = BatteryOptimizationHelper.getWhitelistState(this, getPackageName());

			if (powerSaver == PowerWhitelistState.NOT_WHITE_LISTED) {
				startActivityForResult(BatteryOptimizationHelper.createWhitelistIntent(this, getPackageName(), false), requestCode);
			}

			if (app.isOnLine()) {
				try {
					// On line it sends "04:free" and flips the switch; off line it shows the same
					// error as sendBusy.
					app.sendCommand("04:free");
					toggleSwitch(app.getResString(R.string.free));
				} catch (Exception e) {
					app.logError(e);
				}

			} else {
				String title = getResources().getString(R.string.error);
				String text = getResources().getString(R.string.connection_to_the_server_check_your_internet_connection);
				app.showMessage(title, text, this);
			}

			// In test mode a position message "00;(lon,lat);0;1" is also sent, taking the current
			// location, else the last stored coordinates, else the fixed default pair; a missing
			// location also triggers a location request.
			if (app.testMode) {
				Location currentLocation = app.getLastLocation();

				String coords = String.valueOf(39) + "," + String.valueOf(45);

				if (currentLocation == null) {
					String lastCoordinates = app.getLastCoordinates();
					if (!lastCoordinates.equals("")) {
						coords = lastCoordinates;
					}

					app.requestLocation();
				} else {
					coords = String.valueOf(currentLocation.getLongitude()) + "," + String.valueOf(currentLocation.getLatitude());
				}

                String message = "00;(" + coords + ");0;1";
                app.sendCommand(message);
            }
		} catch (Exception e) {
			app.logError(e);
		}
	}

    /**
     * Flips the switch image whatever the server answers, then shows a long toast with the
     * upper-cased send_status text followed by the option name.
     */
    public void toggleSwitch(String optionText) {
        if (switchState) {
			switchState = false;
			switchButton.setImageDrawable(getResources().getDrawable(R.drawable.switch48));
		} else {
			switchState = true;
			switchButton.setImageDrawable(getResources().getDrawable(R.drawable.switch482));
		}

        String sendStatus = app.getResString(R.string.send_status).toUpperCase();
        String notice = sendStatus + " " + optionText;

		Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
    }
}
