package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging, a push server that can't be had here: each registration
 * gets a new registration id for this app and sender.
 */
public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        return mContext.getPackageName() + ":" + senderId + ":" + UUID.randomUUID();
    }
}
