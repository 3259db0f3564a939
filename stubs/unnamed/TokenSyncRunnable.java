package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

/** Stand-in for the messaging SDK's token sync task; the sync itself is the push cloud's and is not run here. */
public final class TokenSyncRunnable implements Runnable {
    public final FirebaseMessaging.AutoInit autoInit;

    public TokenSyncRunnable(FirebaseMessaging.AutoInit autoInit) {
        this.autoInit = autoInit;
    }

    @Override
    public void run() {
    }
}
