package com.google.firebase.messaging;

import java.util.concurrent.Executor;

/** Stand-in for the push messaging SDK's entry class, with the members unnamed.MessagingTokenListener calls. */
public class FirebaseMessaging {
    /** The executor that token syncs run on. */
    public Executor executor;

    /** Auto-init state of its messaging. */
    public static class AutoInit {
        public FirebaseMessaging messaging;
        public boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }
}
