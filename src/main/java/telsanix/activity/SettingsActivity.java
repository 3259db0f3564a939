package telsanix.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * The driver's settings, in the default preferences the main screen reads: the menu's font size
 * (applied to the main screen at once), the navigator that the action menu starts, and the
 * connection and the driver's details (which the app takes at once); the last entry opens the
 * driver screen, where the car model is picked.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	// the settings of the connection and the driver, with their titles
	public static final String[] DRIVER_KEYS = {"server", "numfirm", "id_bort", "poz", "phone", "pass", "language"};
	public static final int[] DRIVER_TITLES = {R.string.server_address, R.string.firm_number, R.string.bort,
			R.string.callsign, R.string.phone, R.string.password, R.string.language};
	// the navigators that SidemenuSampleActivity.startNavigation knows
	public static final String[] NAVIGATORS = {"Yandex", "Osmand", "CityGuide", "Google", "Navitel", "MAPS.ME",
			"Яндекс.Карты", "2GIS", "Waze"};

	public OsmandApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (OsmandApplication) getApplication();
		setTitle(R.string.settings);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);
		EditTextPreference fontSize = new EditTextPreference(this);
		fontSize.setKey(getString(R.string.pref_fontSizeMenu));
		fontSize.setTitle(R.string.font_size);
		fontSize.setDefaultValue("22");
		fontSize.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		screen.addPreference(fontSize);
		ListPreference navigator = new ListPreference(this);
		navigator.setKey("pref_navi");
		navigator.setTitle(R.string.navigator);
		navigator.setSummary("%s");
		navigator.setEntries(NAVIGATORS);
		navigator.setEntryValues(NAVIGATORS);
		navigator.setDefaultValue(app.defaultNavigator == 1 ? "Google" : "Yandex");
		screen.addPreference(navigator);
		for (int i = 0; i < DRIVER_KEYS.length; i++) {
			EditTextPreference setting = new EditTextPreference(this);
			setting.setKey(DRIVER_KEYS[i]);
			setting.setTitle(DRIVER_TITLES[i]);
			if (DRIVER_KEYS[i].equals("pass"))
				setting.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			screen.addPreference(setting);
		}
		Preference model = new Preference(this);
		model.setTitle(R.string.model);
		model.setIntent(new Intent(this, driverActivity.class));
		screen.addPreference(model);
		app.prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		app.prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals(getString(R.string.pref_fontSizeMenu)) && app.sidemenuActivity != null)
			app.sidemenuActivity.setFontSize(prefs.getString(key, "22"));
	}
}
