package telsanix.activity;

import android.app.Activity;

public class RatingStarActivity extends Activity {
}
