/*
 * Stand-in for Google Play services, which this build cannot have: the device service is not here.
 * Only the members the library calls; Play services is there when its package is installed.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * The token is made from the app's package, the sender id and the scope.
 */
public class InstanceID {
    private final String packageName;

    private InstanceID(Context context) {
        packageName = context.getPackageName();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return packageName + ":" + authorizedEntity + ":" + scope;
    }
}
