package telsanix.activity;

import android.app.Activity;

public class TaxometrActivity extends Activity {
}
