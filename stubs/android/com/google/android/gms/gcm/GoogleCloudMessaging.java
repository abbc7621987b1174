/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which no registry here serves.
 * It holds only the members MVTracking calls. There is no push service on this machine, so
 * register always fails with an IOException, as GCM does when it cannot reach its service.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
