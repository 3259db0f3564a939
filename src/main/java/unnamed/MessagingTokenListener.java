/*
 * Reacts to a component event by queuing a TokenSyncRunnable on the messaging executor, but only
 * while auto-init reports enabled; other events are ignored.
 */
package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

public final class MessagingTokenListener implements ComponentEventHandler {
    public final FirebaseMessaging.AutoInit autoInit;

    @Override
    public void onEvent(ComponentEvent event) {
        if (autoInit.isEnabled()) {
            autoInit.messaging.executor.execute(new TokenSyncRunnable(autoInit));
        }
    }

    public MessagingTokenListener(final FirebaseMessaging.AutoInit autoInit) {
        this.autoInit = autoInit;
    }
}
