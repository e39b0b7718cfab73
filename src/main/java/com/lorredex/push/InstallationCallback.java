package com.lorredex.push;

import persistence.PersistedModel;

/**
 * On save success, hands the installation to outer.val$clbk; errors go to onFailure.
 */
final class InstallationCallback implements PersistedModel.SaveCallback {
    @Override
    public final void onSuccess() {
        outer.val$clbk.onSuccess(outer.val$installation);
    }
    @Override
    public final void onError(Throwable throwable) {
        outer.val$clbk.onFailure(throwable);
    }

    final AdpPushClient$18 outer;

    InstallationCallback(AdpPushClient$18 parent) {
        outer = parent;
    }
}
