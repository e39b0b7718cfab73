/*
 * Holds a single Intent in its own type, adding no behaviour of its own.
 */
package com.lorredex.push;

import android.content.Intent;

public final class NotificationIntent {

    private Intent intent;

    public NotificationIntent(Intent intent) {
        this.intent = intent;
    }

    public final Intent getIntent() {
        return intent;
    }
}
