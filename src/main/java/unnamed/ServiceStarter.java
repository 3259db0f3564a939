package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public class ServiceStarter {

	/** Starts a service; from API 26 as a foreground service, which must call startForeground. */
	public static void start(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
	public static int checkPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
