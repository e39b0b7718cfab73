/*
 * Unsubscribes the shared static connection's client from one topic on a background thread and
 * clears the subscriptionDirty preference when that succeeds. It then reports on the main thread:
 * onSuccess(true) after the broker call returns, or onFailure with the exception saved in error.
 * Any exception, including one from a missing connection or client, ends up in that saved error.
 */
package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

final class UnsubscribeChannelTask extends AsyncTask<Void, Void, Boolean>
{
    private final Callback callback;
    private final String channelName;
    private final PushService service;
    private Exception error;

    UnsubscribeChannelTask(PushService service, String name, Callback callback)
    {
        this.service = service;
        this.channelName = name;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            PushService.connection.client.unsubscribe(channelName);
            service.getPreferences().edit().putBoolean("subscriptionDirty", false).apply();
            return true;
        } catch (Exception e) {
            Log.e(PushService.TAG, "Subscribe error " + e);
            error = e;
        }

        return false;

    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok)
            callback.onSuccess(true);
        else
            callback.onFailure(error);
    }
}
