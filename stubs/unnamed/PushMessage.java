package unnamed;

import android.os.Bundle;

/**
 * Stand-in for the push messaging SDK's received message: its data (the push's extras) and its
 * notification, which the receiver builds from the data's notification fields.
 */
public class PushMessage {
    public final Bundle data;
    public Notification notification;

    public PushMessage(Bundle data) {
        this.data = data;
    }

    /** The notification fields: "gcm.n.title", "gcm.n.body", "gcm.n.click_action", "gcm.n.tag". */
    public static class Notification {
        public final String title;
        public final String body;
        public final String action;
        public final String payload;

        public Notification(PushNotificationParams params, Object unused) {
            title = params.get("title");
            body = params.get("body");
            action = params.get("click_action");
            payload = params.get("tag");
        }
    }
}
