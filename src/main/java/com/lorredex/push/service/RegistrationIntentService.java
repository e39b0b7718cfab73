package com.lorredex.push.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.lorredex.push.AdpPushClient;
import com.lorredex.push.RegistrationToken;

import de.greenrobot.event.EventBus;

/**
 * Gets the GCM token for the app's sender id and posts it as a RegistrationToken; also subscribes and
 * unsubscribes the GCM topic of a public channel.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();
    private static final String ACTION_SUBSCRIBE = "com.lorredex.push.GCM_SUBSCRIBE";
    private static final String ACTION_UNSUBSCRIBE = "com.lorredex.push.GCM_UNSUBSCRIBE";
    private static final String EXTRA_CHANNEL = "channel";

    public RegistrationIntentService() {
        super(TAG);
    }

    public static void subscribe(String channel, Context ctx) {
        start(ctx, ACTION_SUBSCRIBE, channel);
    }

    public static void unsubscribe(String channel, Context ctx) {
        start(ctx, ACTION_UNSUBSCRIBE, channel);
    }

    private static void start(Context ctx, String action, String channel) {
        ctx.startService(new Intent(ctx, RegistrationIntentService.class).setAction(action).putExtra(EXTRA_CHANNEL, channel));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        String token = null;
        try {
            token = InstanceID.getInstance(this).getToken(AdpPushClient.get().getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            if (action != null) {
                // "public/news" and "news" are both the GCM topic "news"
                String channel = intent.getStringExtra(EXTRA_CHANNEL);
                String topic = "/topics/" + channel.substring(channel.indexOf('/') + 1);
                if (ACTION_SUBSCRIBE.equals(action)) {
                    GcmPubSub.getInstance(this).subscribe(token, topic, null);
                } else if (ACTION_UNSUBSCRIBE.equals(action)) {
                    GcmPubSub.getInstance(this).unsubscribe(token, topic);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "GCM " + action + " failed", e);
        }
        if (action == null) {
            // Without a GCM token the installation is still saved, and the push service keeps the app reachable.
            EventBus.getDefault().post(new RegistrationToken(token));
        }
    }
}
