package telsanix.activity;

import android.app.Activity;

public class AdressActivity extends Activity {
}
