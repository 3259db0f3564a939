package telsanix.activity;

import android.app.Activity;

public class SquareActivity extends Activity {
}
