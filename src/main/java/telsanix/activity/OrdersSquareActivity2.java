package telsanix.activity;

import android.app.Activity;

public class OrdersSquareActivity2 extends Activity {
}
