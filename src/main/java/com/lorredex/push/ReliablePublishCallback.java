/*
 * A Boolean callback that only logs the outcome of a reliable publish under PushService's tag, at
 * info level for success and error level for failure.
 */
package com.lorredex.push;

import android.util.Log;

final class ReliablePublishCallback implements Callback<Boolean>
{
	private final PushService service;
	
	ReliablePublishCallback(PushService service) 
	{
		this.service = service;
	}

	@Override
	public void onSuccess(Boolean value) {
		Log.i(PushService.TAG, "publishReliably success " + value);
		
	}

	@Override
	public void onFailure(Throwable value) {
		Log.e(PushService.TAG, "publishReliably failed " + value.getMessage());
		
	}
	
}
