package telsanix.activity;

import android.app.Activity;

public class ChatClientActivity extends Activity {
}
