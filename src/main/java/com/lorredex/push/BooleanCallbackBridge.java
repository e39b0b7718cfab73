package com.lorredex.push;

/**
 * Forwards both outcomes unchanged to clbk.
 */
final class BooleanCallbackBridge implements Callback<Boolean> {
    @Override
    public final void onSuccess(Boolean v) {
        clbk.onSuccess(v);
    }

    @Override
    public final void onFailure(Throwable value) {
        clbk.onFailure(value);
    }

    final Callback clbk;

    BooleanCallbackBridge(Callback clbk) {
        this.clbk = clbk;
    }
}
