package com.lorredex.push;

import android.util.Log;

import persistence.PersistedModel;

/**
 * Finishes device registration; either outcome clears the registering flag.
 */
final class DeviceSaveCallback implements PersistedModel.SaveCallback {
    @Override
    public final void onSuccess() {
        outer.this$0.registering = false;
        outer.this$0.registeredOnce = true;
        // Reset failedtries, cause we'd a successful try now.
        AdpPushClient.failed_tries = 0;
        // Posted before the service action, so listeners see REGISTERED first.
        outer.this$0.eventBus.post(AppState.REGISTERED);

        if (outer.val$restartService) {
            // Subscriptions are marked dirty only on the restart path.
            AdpPushClient.get().makeSubsDirty();
            PushService.performAction(outer.this$0.getApplicationContext(), "RESTART");
        } else {
            PushService.performAction(outer.this$0.getApplicationContext(), "START");
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        outer.this$0.registering = false;
        outer.this$0.registeredOnce = false;
        String msg = "Cannot save device, Reason: " + throwable.getMessage();
        Log.e(AdpPushClient.TAG, msg, throwable);
        // Reports DISCONNECTED, then schedules another attempt through the backoff.
        outer.this$0.eventBus.post(ConnectionStatus.DISCONNECTED);
        outer.this$0.retryRegistrationBackoff();
    }

    final AdpPushClient$12 outer;

    DeviceSaveCallback(AdpPushClient$12 parent) {
        outer = parent;
    }
}
