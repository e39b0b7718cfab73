package com.lorredex.push;

/**
 * Outcome of an asynchronous call of the client.
 */
public interface Callback<T> {
    void onSuccess(T value);

    void onFailure(Throwable throwable);
}
