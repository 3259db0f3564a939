package unnamed;

import android.os.Bundle;

/** Stand-in for the push messaging SDK's notification fields of a push's data ("gcm.n.<name>"). */
public class PushNotificationParams {
    private final Bundle data;

    public PushNotificationParams(Bundle data) {
        this.data = data;
    }

    /** A push carrying a notification has "gcm.n.e" = "1". */
    public static boolean hasNotification(Bundle data) {
        return "1".equals(data.getString("gcm.n.e"));
    }

    String get(String name) {
        return data.getString("gcm.n." + name);
    }
}
