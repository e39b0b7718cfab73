package com.lorredex.push;

import persistence.PersistedModel;

/**
 * On save success, hands the installation to update.clbk; errors go to onFailure.
 */
final class InstallationCallback implements PersistedModel.SaveCallback {
    @Override
    public final void onSuccess() {
        update.clbk.onSuccess(update.installation);
    }
    @Override
    public final void onError(Throwable throwable) {
        update.clbk.onFailure(throwable);
    }

    final AdpPushClient.InstallationUpdate update;

    InstallationCallback(AdpPushClient.InstallationUpdate update) {
        this.update = update;
    }
}
