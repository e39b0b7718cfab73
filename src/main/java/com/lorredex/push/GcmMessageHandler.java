/*
 * Receives GCM pushes and turns them into system notifications. onMessageReceived filters each
 * push by target device, non-empty text, duplicate id and foreground state. It then schedules a
 * task on a shared background thread that queues any in-app payload in shared preferences and
 * calls sendNotification. onEvent builds notifications from NotificationEvents on the default
 * EventBus, which the service joins in its constructor and leaves in onDestroy. sendNotification
 * assembles the tap intent, per-topic sound, icons and badge, and lets the client decide whether
 * to show the result.
 */
package com.lorredex.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import me.leolin.shortcutbadger.ShortcutBadger;

import b.Installation;

public class GcmMessageHandler extends GcmListenerService {

    public static final String TAG = GcmMessageHandler.class.getName();
    /**
     * Static, so every instance draws from one counter and notifications in one process get ids 1,
     * 2, 3 and so on without reuse.
     */
    private static final AtomicInteger notificationId = new AtomicInteger();
    private EventBus eventBus = EventBus.getDefault();
    /**
     * One static worker thread runs notification tasks one at a time, in the order they were
     * scheduled.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public GcmMessageHandler() {
        super();
        // Registering here lets the default EventBus deliver NotificationEvent to onEvent;
        // onDestroy undoes it.
        eventBus.register(this);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String deviceId;
        // A push that names a device id is dropped unless that id matches the current installation
        // id, ignoring case. Pushes without a deviceId are not filtered.
        if ((deviceId = data.getString("deviceId")) != null) {
            String currentDeviceId = AdpPushClient.get().getInstallationId();
            if (!deviceId.equalsIgnoreCase(currentDeviceId)) {
                return;
            }
        }
        String alertText;
        // Pushes with a missing or empty message produce nothing.
        if ((alertText = data.getString("message")) != null
                && !alertText.equalsIgnoreCase("")) {
            String messageId;
            // A message id already recorded by PushService counts as a duplicate and is dropped
            // before any other work.
            if ((messageId = data.getString("messageId")) != null && PushService.containsReceivedId(messageId)) return;
            final String pushPayload = data.getString("push");
            // For example, appId 7, userId u1 and collapse_key news give app/7/user/u1/news. This
            // full path prefixes the stored in-app entry, while the notification keeps only the
            // collapse_key as its topic.
            final String topicName = "app/" + AdpPushClient.get().getAppId() + "/user/" + AdpPushClient.get().getUserId() + "/" + data.getString("collapse_key");
            // The badge is androidBadge (default "0") plus the stored unseen count, so "3" with 2
            // unseen gives 5. An androidBadge that is not an integer makes Integer.valueOf throw
            // here.
            final ChabokNotification notification = new ChabokNotification(
                    messageId,
                    data.getString("messageFrom"),
                    alertText,
                    Integer.valueOf(data.getString("androidBadge", "0")) + getUnseenBadge(),
                    data);
            notification.setTopicName(data.getString("collapse_key"));
            try {
                // While the app is in the foreground, no system notification is scheduled.
                if (AdpPushClient.get().isForeground()) {
                    Log.w(TAG, "Don't notify GCM when app is foreground!");
                    return;
                }
                try {
                    // The id is checked again, this time also against the client's notified ids,
                    // so an id the client reports as notified is skipped.
                    if (messageId != null && (PushService.containsReceivedId(messageId) || AdpPushClient.hasNotified(messageId)))
                        return;
                    final Class activityToOpen = AdpPushClient.get().getNotifActivityClass(data);
                    final Context ctx = this;
                    final Runnable notifTask = new Runnable() {
                        @Override
                        public final void run() {
                            // A push carrying a push payload is also queued in the
                            // pendingInAppMsgs string set, as the topic path, the _BAHDRPA_
                            // separator and the payload.
                            if (pushPayload != null) {
                                Set<String> inAppMsgs = getApplicationContext().getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getStringSet("pendingInAppMsgs", null);
                                if (inAppMsgs == null) {
                                    inAppMsgs = new HashSet<>();
                                }
                                inAppMsgs.add(topicName + "_BAHDRPA_" + pushPayload);
                                // A fresh HashSet copy is written back with apply(), which saves
                                // asynchronously.
                                getApplicationContext().getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                                        .edit()
                                        .putStringSet("pendingInAppMsgs", new HashSet<>(Arrays.asList(inAppMsgs.toArray(new String[inAppMsgs.size()]))))
                                        .apply();
                            }
                            sendNotification(ctx, activityToOpen, notification);
                        }
                    };
                    // A zero delay still moves the work onto the scheduler thread, so this method
                    // returns without building the notification itself.
                    scheduler.schedule(notifTask, 0, TimeUnit.SECONDS);
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "cannot send notification when no subscriber for Intents", e);
                }
            } catch (Exception e) {
                sendNotification(this, null, notification);
            }
        }
    }

    public void onEvent(NotificationEvent event) {
        Log.w(TAG, "Should? Notify GCM message (canNotify,isCanceled): " + event.isCanNofity() + "," + event.isCanceled());
        // Cancelled events are ignored; canNotify is only logged and does not affect the decision.
        if (!event.isCanceled()) {
            final ChabokNotification chabokNotification = new ChabokNotification(
                    event.getIntent().getExtras().getString("messageId"),
                    event.getIntent().getExtras().getString("messageFrom"),
                    event.getIntent().getExtras().getString("message"),
                    Integer.valueOf(event.getIntent().getExtras().getString("androidBadge", "0")) + getUnseenBadge(),
                    event.getIntent().getExtras());
            // The activity to open comes from the event's client, not from the message data.
            sendNotification(this, event.getClient().getActivityClass(), chabokNotification);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings({"unchecked", "deprecation"})
    public static void sendNotification(Context ctx, Class viewClass, ChabokNotification msg) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(ctx);
            Intent intent;
            if (viewClass != null) {
                intent = new Intent(ctx, viewClass);
            } else {
                intent = new Intent();
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("CHABOK_NOTIFICATION", true);
            if (viewClass != null) {
                intent.putExtra("CHABOK_NOTIFICATION_HANDLER", viewClass.getName());
            }
            String msgId = msg.getId();
            // Extras are copied onto the intent, and a messageId among them replaces the
            // notification's own id.
            if (msg.getExtras() != null) {
                Log.i(TAG, "Notification Extras " + msg.getExtras());
                intent.putExtras(msg.getExtras());
                if (msg.getExtras().getString("messageId") != null)
                    msgId = msg.getExtras().getString("messageId");
            }
            // When a parsed message is attached, its channel becomes the topic name used for the
            // settings lookup below. Its fields are added as extras, overriding any messageId and
            // collapse_key from the copied extras.
            if (msg.getMessage() != null) {
                msg.setTopicName(msg.getMessage().getChannel());
                intent.putExtra("collapse_key", msg.getMessage().getChannel());
                intent.putExtra("messageId", msg.getMessage().getId());
                if (msg.getMessage().getData() != null)
                    intent.putExtra("data", msg.getMessage().getData().toString());
                intent.putExtra("live", msg.getMessage().isLive());
                intent.putExtra("stateful", msg.getMessage().isStateful());
                intent.putExtra("inapp", msg.getMessage().isInApp());
                intent.putExtra("topicName", msg.getMessage().getChannel());
                intent.putExtra("expireAt", msg.getMessage().getExpireAt());
                intent.putExtra("receivedAt", msg.getMessage().getReceivedAt());
            }
            if (msgId != null) AdpPushClient.get().addNotifiedMessage(msgId);
            // Time-based request code so each notification gets its own PendingIntent
            int uniqueInt = (int) (System.currentTimeMillis() & 0xfffffff);

            // Masking keeps only the low 28 bits, so the request code is never negative.
            // FLAG_UPDATE_CURRENT refreshes the extras if a code repeats.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, uniqueInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle(ctx.getPackageManager().getApplicationLabel(appInfo))
                    .setTicker(msg.getText())
                    .setContentText(msg.getText())
                    .setContentIntent(contentIntent);

            // Lollipop and later draw the small icon as a white mask, hence the silhouette variant
            // there.
            mBuilder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? AdpPushClient.get().getNotificationIconSilhouette() : AdpPushClient.get().getNotificationIcon());
            // The large icon is the app's own icon, decoded from its resource id.
            Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), appInfo.icon);
            mBuilder.setLargeIcon(bm);

            HashMap<String, HashMap> settings;
            // Per-topic settings override the alert flag and, when present, the sound. For
            // example, a news entry with alert "false" leaves a news notification silent.
            if ((settings = AdpPushClient.get().getNotificationSettings()) != null &&
                    settings.containsKey(msg.getTopicName())) {
                msg.setAlert(Boolean.parseBoolean(settings.get(msg.getTopicName()).get("alert").toString()));
                if (settings.get(msg.getTopicName()).get("sound") != null)
                    msg.setSound((String) settings.get(msg.getTopicName()).get("sound"));
            }

            if (msg.isAlert()) {
                if (msg.getSound() != null) {
                    mBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + msg.getSound()));
                } else {
                    mBuilder.setSound(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION));
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            // The badge is incremented before build(), and so is the client's chance to edit the
            // builder, so both changes are included. The launcher badge is applied even when
            // prepareNotification returns false and nothing is shown.
            AdpPushClient.get().incBadge();
            boolean show = AdpPushClient.get().prepareNotification(msg, mBuilder);
            Notification notif = mBuilder.build();
            ShortcutBadger.applyNotification(ctx, notif, AdpPushClient.get().getBadge());
            if (show)
                mNotificationManager.notify(notificationId.incrementAndGet(), notif);
        } catch (Exception e) {
            Log.e(TAG, "Error notifying user ", e);
        }
    }

    /**
     * Returns the stored unseen count, or 0 if none has been saved.
     */
    private int getUnseenBadge() {
        return getApplicationContext().getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getInt("androidUnseenBadge", 0);
    }

    @Override
    public void onDestroy() {
        // Unregisters before teardown, matching the registration made in the constructor.
        eventBus.unregister(this);
        super.onDestroy();
    }
}
