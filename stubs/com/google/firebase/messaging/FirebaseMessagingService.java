package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import unnamed.PushMessage;

/**
 * Stand-in for the push messaging SDK's service base. The system starts the service with each push
 * as an intent whose extras carry the push (delivery is Google's cloud, not run here); b(Intent)
 * turns the extras into a message for a(PushMessage). Here on the thread that starts the service.
 */
public abstract class FirebaseMessagingService extends Service {

    /** A received message. */
    public void a(PushMessage message) {
    }

    /** A push intent: its extras become the message's data. */
    public void b(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            a(new PushMessage(extras));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            b(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
