/*
 * Immutable event carrying a notification intent, the client that produced it and two flags.
 * GcmMessageHandler.onEvent ignores cancelled events and otherwise builds a notification from the
 * intent's extras.
 */
package com.lorredex.push;

import android.content.Intent;

public final class NotificationEvent {

    private boolean canceled;
    private Intent intent;
    private AdpPushClient client;
    /**
     * GcmMessageHandler only logs this flag; it does not gate display there.
     */
    private boolean canNotify;

    public NotificationEvent(AdpPushClient client, Intent intent, boolean canNotify, boolean cancel) {
        this.intent = intent;
        this.client = client;
        this.canNotify = canNotify;
        this.canceled = cancel;
    }

    public final Intent getIntent() {
        return intent;
    }

    public final AdpPushClient getClient() {
        return client;
    }

    public final boolean isCanNofity() {
        return canNotify;
    }

    public final boolean isCanceled() {
        return canceled;
    }
}
