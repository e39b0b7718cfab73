package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the context and intent of each connectivity-change broadcast.
 */
public interface NetworkChangeListener {
    void onChange(final Context context, final Intent intent);
}
