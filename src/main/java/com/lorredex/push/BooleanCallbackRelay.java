package com.lorredex.push;

/**
 * Passes success and failure unchanged to outer.val$clbk.
 */
final class BooleanCallbackRelay implements Callback<Boolean> {
    @Override
    public final void onSuccess(Boolean v) {
        outer.val$clbk.onSuccess(v);
    }
    @Override
    public final void onFailure(Throwable v) {
        outer.val$clbk.onFailure(v);
    }

    final AdpPushClient$3 outer;

    BooleanCallbackRelay(AdpPushClient$3 parent) {
        outer = parent;
    }
}
