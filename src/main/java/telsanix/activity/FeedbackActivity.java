package telsanix.activity;

import android.app.Activity;

public class FeedbackActivity extends Activity {
}
