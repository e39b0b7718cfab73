/*
 * Stand-in for Google Play services, which this build cannot have: the device service is not here.
 * Only the members the library calls; Play services is there when its package is installed.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

/**
 * Topic subscriptions live on Google's servers; this stand-in keeps none.
 */
public class GcmPubSub {
    private static final GcmPubSub INSTANCE = new GcmPubSub();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) {
    }

    public void unsubscribe(String registrationToken, String topic) {
    }
}
