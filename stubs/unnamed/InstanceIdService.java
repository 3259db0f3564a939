package unnamed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push messaging SDK's instance-id service (of its older releases). The system
 * starts it with the device's new push token (extra "token"); it keeps the token, which token(Context)
 * gives back.
 */
public class InstanceIdService extends Service {

    public static String token(Context context) {
        return context.getSharedPreferences("instance_id", MODE_PRIVATE).getString("token", "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("token") != null) {
            getSharedPreferences("instance_id", MODE_PRIVATE).edit().putString("token", intent.getStringExtra("token")).apply();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
