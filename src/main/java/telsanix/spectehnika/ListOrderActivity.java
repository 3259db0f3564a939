package telsanix.spectehnika;

import android.app.Activity;

public class ListOrderActivity extends Activity {
}
