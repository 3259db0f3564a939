package unnamed;

import android.app.Activity;

/** Stand-in for androidx.core's ActivityCompat: asks for permissions, the answer goes to onRequestPermissionsResult. */
public class PermissionRequester {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
