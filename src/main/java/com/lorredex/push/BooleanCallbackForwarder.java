/*
 * Bridges a Boolean result to a callback that is held without a type parameter.
 */
package com.lorredex.push;

/**
 * Passes success and failure unchanged to clbk.
 */
final class BooleanCallbackForwarder implements Callback<Boolean> {
    @Override
    public final void onSuccess(Boolean v) {
        clbk.onSuccess(v);
    }
    @Override
    public final void onFailure(Throwable throwable) {
        clbk.onFailure(throwable);
    }

    /**
     * Declared with the raw Callback type, so a callback of any parameter type can be wrapped.
     */
    final Callback clbk;

    BooleanCallbackForwarder(Callback clbk) {
        this.clbk = clbk;
    }
}
