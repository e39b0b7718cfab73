/*
 * Shared push constants; host is the only field that is not final, so code in the package can
 * reassign it.
 */
package com.lorredex.push;

public final class PushConstants {
    static String host = "push.service.example";
    public static final String DEFAULT_CHANNEL = "default";
    public static final String PUBLIC_CHANNEL = "public/" + DEFAULT_CHANNEL;
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
}
