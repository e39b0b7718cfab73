/*
 * Handles the result of saving the device installation. On success it clears the registering flag,
 * marks the client as registered once, resets the failure counter, posts REGISTERED and starts or
 * restarts the push service. On failure it clears both flags, logs the reason, posts DISCONNECTED
 * and asks the client for a backoff retry.
 */
package com.lorredex.push;

import android.util.Log;

import persistence.PersistedModel;

final class DeviceSaveCallback implements PersistedModel.SaveCallback {
    @Override
    public final void onSuccess() {
        AdpPushClient.get().registering = false;
        AdpPushClient.get().registeredOnce = true;
        // Reset failedtries, cause we'd a successful try now.
        AdpPushClient.failed_tries = 0;
        AdpPushClient.get().eventBus.post(AppState.REGISTERED);

        // When the save asked for a restart, subscriptions are marked dirty before the RESTART
        // action is sent; otherwise a plain START is sent.
        if (save.restartService) {
            AdpPushClient.get().makeSubsDirty();
            PushService.performAction(AdpPushClient.get().getApplicationContext(), "RESTART");
        } else {
            PushService.performAction(AdpPushClient.get().getApplicationContext(), "START");
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        AdpPushClient.get().registering = false;
        AdpPushClient.get().registeredOnce = false;
        String msg = "Cannot save device, Reason: " + throwable.getMessage();
        Log.e(AdpPushClient.TAG, msg, throwable);
        AdpPushClient.get().eventBus.post(ConnectionStatus.DISCONNECTED);
        AdpPushClient.get().retryRegistrationBackoff();
    }

    final AdpPushClient.InstallationSave save;

    DeviceSaveCallback(AdpPushClient.InstallationSave save) {
        this.save = save;
    }
}
