/*
 * Feeds GCM messages to GcmMessageHandler as a started service and checks which notifications the
 * NotificationManager ends up holding. The app is in the background unless a test brings up an
 * activity. startGcm() gives each test an initialized client and a created handler. receive()
 * wraps a bundle in a RECEIVE intent and starts the handler with a new start id, while shown() and
 * awaitShown() read notifications back by their text, polling because the handler works off the
 * test thread.
 */
package com.lorredex.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Notifications from GCM messages and from NotificationIntents, while the app is in the background.
 */
public class GcmTest extends PushTestCase {

    /**
     * A second activity class that a handler can return, so the content intent's target differs
     * from the one passed to init.
     */
    public static class OtherActivity extends Activity {
    }

    ServiceController<GcmMessageHandler> handler;
    /**
     * Incremented before each start, so every startCommand gets a new id, as the system gives.
     */
    int startId;

    @Before
    public void startGcm() {
        init();
        handler = Robolectric.buildService(GcmMessageHandler.class).create();
    }

    /** Hands a GCM message to the manifest's handler, as Play services does. */
    void receive(Bundle data) {
        // The from extra carries the sender id part of APP, and the data extras are merged in
        // after it.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234").putExtras(data);
        handler.withIntent(intent).startCommand(0, ++startId);
    }

    static Bundle gcm(String id, String text, String topic) {
        Bundle data = new Bundle();
        data.putString("messageId", id);
        data.putString("message", text);
        // The topic travels in collapse_key; topicSettingsDecideTheSound shows that it selects the
        // per-topic settings.
        data.putString("collapse_key", topic);
        return data;
    }

    List<String> shown() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Sorted, so tests compare lists regardless of the order in which notifications were
        // posted.
        Collections.sort(texts);
        return texts;
    }

    Notification awaitShown(String text) {
        await(() -> shown().contains(text));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                // Returns the first notification whose text matches; null only if none matches
                // after the wait.
                return n;
            }
        }
        return null;
    }

    @Test
    public void aGcmMessageInTheBackgroundShowsANotification() {
        client.setNotificationIconSilhouette(android.R.drawable.star_on);
        // The app label is set to a framework string, so the notification title can be checked
        // against it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.labelRes = android.R.string.ok;
        receive(gcm("m1", "from gcm", "news"));
        Notification n = awaitShown("from gcm");
        assertEquals(app.getString(android.R.string.ok), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(android.R.drawable.star_on, n.getSmallIcon().getResId());
        assertEquals(Activity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // A background GCM message also raises the badge to 1.
        assertEquals(1, client.getBadge());
    }

    @Test
    public void gcmMessagesForAnotherDeviceNotifiedOrInTheForegroundAreDropped() {
        // Dropped: a message received in the foreground, one addressed to another deviceId, one
        // with empty text, and a repeat of id m4 even with new text. Only first and last remain.
        foreground();
        receive(gcm("m3", "in the foreground", "news"));
        activity.pause();
        Bundle other = gcm("other", "for another device", "news");
        other.putString("deviceId", "another-installation");
        receive(other);
        receive(gcm("m2", "", "news"));
        receive(gcm("m4", "first", "news"));
        // first is awaited before the repeat, so the repeat of m4 comes after the original has
        // been handled.
        awaitShown("first");
        receive(gcm("m4", "first again", "news"));
        receive(gcm("m5", "last", "news"));
        awaitShown("last");
        assertEquals(Arrays.asList("first", "last"), shown());
    }

    @Test
    public void notificationHandlersChooseTheActivityOrHideIt() {
        // The handler chooses the content activity and may change the builder; returning false
        // keeps the notification from being shown.
        client.addNotificationHandler(new NotificationHandler() {
            @Override
            public Class getActivityClass(ChabokNotification message) {
                return OtherActivity.class;
            }

            @Override
            public boolean buildNotification(ChabokNotification message, NotificationCompat.Builder builder) {
                builder.setSubText("by the handler");
                return !message.getText().equals("hidden");
            }
        });
        receive(gcm("h1", "hidden", "news"));
        receive(gcm("h2", "shown", "news"));
        Notification n = awaitShown("shown");
        // Only the shown message is posted, so the hidden one never reached the manager.
        assertEquals(Collections.singletonList("shown"), shown());
        assertEquals(OtherActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("by the handler", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
    }

    @Test
    public void topicSettingsDecideTheSound() {
        // The third argument is the alert flag: with it on, the sound becomes a resource URI made
        // of the package and the sound name; with it off, no sound is set.
        client.updateNotificationSettings("news", "bell", true);
        client.updateNotificationSettings("sports", "bell", false);
        receive(gcm("s1", "news sound", "news"));
        receive(gcm("s2", "sports sound", "sports"));
        assertEquals("android.resource://com.lorredex.push/bell", String.valueOf(awaitShown("news sound").sound));
        assertNull(awaitShown("sports sound").sound);
    }

    @Test
    public void aNotificationIntentNotifiesUnlessTheMessageArrived() {
        // The id is seeded into dataCache before START, so the service starts with it already
        // recorded as arrived.
        prefs().edit().putStringSet("dataCache", Collections.singleton("arrived")).commit();
        PushService.performAction(app, "START");
        host.step();
        // Only the intent whose messageId is not in the cache produces a notification.
        client.notify(new NotificationIntent(new Intent().putExtras(gcm("arrived", "already arrived", "news"))));
        client.notify(new NotificationIntent(new Intent().putExtras(gcm("new", "not arrived", "news"))));
        awaitShown("not arrived");
        assertEquals(Collections.singletonList("not arrived"), shown());
    }
}
