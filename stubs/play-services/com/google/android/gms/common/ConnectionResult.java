/*
 * Stand-in for Google Play services, which this build cannot have: the device service is not here.
 * Only the members the library calls; Play services is there when its package is installed.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
