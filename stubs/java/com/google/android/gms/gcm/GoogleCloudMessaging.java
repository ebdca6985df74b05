/*
 * Stand-in for Google Cloud Messaging (play-services-gcm). register() gives a fixed registration
 * id without any network. Messages come the system's way: a broadcast with the GCM RECEIVE action
 * to the app's GcmBroadcastReceiver; its type is the extra "message_type", a plain message when
 * absent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String REGISTRATION_ID = "test-gcm-registration-id";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        // Ignores the sender ids and reaches no server, while GCM's register blocks on the network
        // and throws IOException on failure.
        return REGISTRATION_ID;
    }

    /**
     * Null for an intent that is not a GCM message (e.g. a registration broadcast).
     */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
            return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
