package com.google.firebase.messaging;

import java.util.concurrent.Executor;

/** Stand-in for the push messaging SDK's entry class, with the members unnamed.MessagingTokenListener calls. */
public class FirebaseMessaging {
    /** The executor that token syncs run on. */
    public Executor e;

    /** Auto-init state: b() says whether auto-init is enabled. */
    public static class a {
        public FirebaseMessaging this$0;
        public boolean enabled;

        public boolean b() {
            return enabled;
        }
    }
}
