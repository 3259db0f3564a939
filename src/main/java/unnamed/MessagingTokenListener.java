package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

public final class MessagingTokenListener implements ComponentEventHandler {
    public final FirebaseMessaging.a messaging;

    @Override
    public void onEvent(ComponentEvent event) {
        FirebaseMessaging.a state = messaging;
        if (state.b()) {
            state.this$0.e.execute(new TokenSyncRunnable(state));
        }
    }

    public MessagingTokenListener(final FirebaseMessaging.a messaging) {
        this.messaging = messaging;
    }
}
