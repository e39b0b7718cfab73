package com.lorredex.push;

/**
 * Passes success and failure unchanged to clbk.
 */
final class BooleanCallbackRelay implements Callback<Boolean> {
    @Override
    public final void onSuccess(Boolean v) {
        clbk.onSuccess(v);
    }
    @Override
    public final void onFailure(Throwable v) {
        clbk.onFailure(v);
    }

    final Callback clbk;

    BooleanCallbackRelay(Callback clbk) {
        this.clbk = clbk;
    }
}
