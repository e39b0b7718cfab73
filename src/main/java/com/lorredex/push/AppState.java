/*
 * Push client states; REGISTERED is posted on the event bus after a device save succeeds.
 */
package com.lorredex.push;

public enum AppState {
    LAUNCH,
    REGISTERED,
    PROTECTED_GRANT_NEEDED
}
