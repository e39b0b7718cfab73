package com.lorredex.push;

import persistence.PersistedModel;

/**
 * On save success, hands the installation to outer.clbk; errors go to onFailure.
 */
final class InstallationCallback implements PersistedModel.SaveCallback {
    @Override
    public final void onSuccess() {
        outer.clbk.onSuccess(outer.installation);
    }
    @Override
    public final void onError(Throwable throwable) {
        outer.clbk.onFailure(throwable);
    }

    final AdpPushClient.InstallationUpdate outer;

    InstallationCallback(AdpPushClient.InstallationUpdate parent) {
        outer = parent;
    }
}
