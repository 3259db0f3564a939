package telsanix.driver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER: replaced by the connection branch (issue 3) at merge; the members that the work
// screen reads are kept then.
public class AdditionService extends Service {
	public int taxometerState;
	public long resumeTime;
	public long timeStartShift;
	public int startCalcPrice;
	public boolean isGPSFix;
	public boolean gpsEnable;

	public void saveState() {
	}

	public void startDowntimeCount() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
