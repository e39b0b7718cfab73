/*
 * Runs the same background unsubscribe as UnsubscribeChannelTask, using eventName directly as the
 * topic, so callers pass the full event topic. On the main thread, success calls onSuccess with
 * the string "true" and failure passes the exception saved in error.
 */
package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

final class UnsubscribeEventTask extends AsyncTask<Void, Void, Boolean>
{
	private final Callback callback;
	private final String eventName;
	private final PushService service;
	private Exception error;

	UnsubscribeEventTask(PushService service, String eventName, Callback callback) {
		this.service = service;
		this.eventName = eventName;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) 
	{
		try 
		{
			Log.d(PushService.TAG, "Subscribing on event " + eventName);
			PushService.connection.client.unsubscribe(eventName);
			service.getPreferences().edit().putBoolean("subscriptionDirty", false).apply();
			return true;
		} 
		catch (Exception e) 
		{
			Log.e(PushService.TAG, "Subscribe error " + e);
			error = e;

		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean ok) 
	{
		if (ok)
			callback.onSuccess("true");
		else
			callback.onFailure(error);
	}
}
