package com.lorredex.push;

/**
 * Forwards both outcomes unchanged to outer.val$clbk.
 */
final class BooleanCallbackBridge implements Callback<Boolean> {
    @Override
    public final void onSuccess(Boolean v) {
        outer.val$clbk.onSuccess(v);
    }

    @Override
    public final void onFailure(Throwable value) {
        outer.val$clbk.onFailure(value);
    }

    final AdpPushClient$27 outer;

    BooleanCallbackBridge(AdpPushClient$27 parent) {
        outer = parent;
    }
}
