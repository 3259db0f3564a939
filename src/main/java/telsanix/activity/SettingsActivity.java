package telsanix.activity;

import android.app.Activity;

public class SettingsActivity extends Activity {
}
