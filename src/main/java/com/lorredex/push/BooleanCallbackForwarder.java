package com.lorredex.push;

/**
 * Passes success and failure unchanged to outer.val$clbk.
 */
final class BooleanCallbackForwarder implements Callback<Boolean> {
    @Override
    public final void onSuccess(Boolean v) {
        outer.val$clbk.onSuccess(v);
    }
    @Override
    public final void onFailure(Throwable throwable) {
        outer.val$clbk.onFailure(throwable);
    }

    final AdpPushClient$2 outer;

    BooleanCallbackForwarder(AdpPushClient$2 parent) {
        outer = parent;
    }
}
