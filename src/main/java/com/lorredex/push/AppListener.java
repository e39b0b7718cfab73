package com.lorredex.push;

/**
 * Hears the app come to the foreground and go to the background.
 */
public interface AppListener {
    void onBecameForeground(Class activityClass);

    void onBecameBackground();
}
