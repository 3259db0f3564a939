package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import unnamed.PushMessage;

/**
 * Stand-in for the push messaging SDK's service base. The system starts the service with each push
 * as an intent whose extras carry the push (delivery is Google's cloud, not run here);
 * handleIntent(Intent) turns the extras into a message for onMessageReceived(PushMessage). Here on
 * the thread that starts the service.
 */
public abstract class FirebaseMessagingService extends Service {

    /** A received message. */
    public void onMessageReceived(PushMessage message) {
    }

    /** A push intent: its extras become the message's data. */
    public void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            onMessageReceived(new PushMessage(extras));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
