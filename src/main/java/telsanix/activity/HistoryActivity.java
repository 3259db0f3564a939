package telsanix.activity;

import android.app.Activity;

public class HistoryActivity extends Activity {
}
