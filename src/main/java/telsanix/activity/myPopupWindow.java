/*
 * Shows a small non-focusable popup near the bottom of the screen; tapping its text opens
 * SidemenuSampleActivity through the application and dismisses the popup. The popup is shown from
 * a Runnable posted to the decor view. A Handler-driven Runnable closes it after five seconds,
 * using autoDismissed to tell its first run from its second. Errors during setup go to
 * application.logError.
 */
package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import sidemenu.SidemenuSampleActivity;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class myPopupWindow extends Activity {
	public OsmandApplication application;
	public boolean autoDismissed = false;


@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	final PopupWindow popupWindow;
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	try {
	application = (OsmandApplication) getApplication();
	View popupView = getLayoutInflater().inflate(R.layout.popup, null);
	final TextView tv = popupView.findViewById(R.id.url);
	tv.setMovementMethod(LinkMovementMethod.getInstance());
	tv.setText("dfghdfghdfhd");
	popupWindow = new PopupWindow(
			popupView, 
			LayoutParams.WRAP_CONTENT,  
			LayoutParams.WRAP_CONTENT,
			false);
	final View screen = getWindow().getDecorView();  // shown once the screen has its window
	screen.post(new Runnable() {
		public void run() {
			// With Gravity.BOTTOM, the y offset of 100 places the popup 100 pixels above the
			// bottom edge.
			popupWindow.showAtLocation(screen, Gravity.BOTTOM, 0, 100);
		}
	});
	popupWindow.setTouchable(true);
	popupWindow.setOutsideTouchable(true);
	final Handler handler = new Handler();   
	// The first run sets autoDismissed and schedules itself for 5000 ms later. The second run
	// dismisses the popup, drops any pending copy and resets the flag.
	runOnUiThread(new Runnable() { 
	        public void run() { 
	           if (!autoDismissed) { 
	              handler.postDelayed(this, 5000); 
	              autoDismissed = true; 
	           } else { 
	        	   popupWindow.dismiss();
	                  handler.removeCallbacks(this); 
	                  autoDismissed = false;
	           } 
	        } 
	     }); 
	tv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	application.openActivity(SidemenuSampleActivity.class);
        	popupWindow.dismiss();
        }

    });
	} catch (Exception e) {
		application.logError(e);
	}
	 setContentView(R.layout.popup);
}
}
