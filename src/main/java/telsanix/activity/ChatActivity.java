package telsanix.activity;

import android.app.Activity;

public class ChatActivity extends Activity {
}
