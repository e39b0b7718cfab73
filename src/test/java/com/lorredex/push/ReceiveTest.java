/*
 * Tests what PushService does with messages sent to alice's default user topic: it shows
 * notifications, drops some messages, runs push commands and holds back in-app messages after a
 * fresh start. Each test first connects as alice and then sends JSON payloads with send. It then
 * waits for the outcome in the recorded events, the shared preferences, the notification manager
 * or the watched publications.
 */
package com.lorredex.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

/**
 * What PushService does with the messages that arrive.
 */
public class ReceiveTest extends PushTestCase {

    /**
     * Alice's default channel as a broker topic, in the form app/{app}/user/{subject}/{channel}.
     */
    static final String ALICE = "app/acme/user/alice/default";

    /**
     * Keeps an id the fields already have and otherwise adds a random UUID, so {"body":"x"}
     * becomes {"body":"x","id":"<uuid>"}; put changes and returns the same object.
     */
    static String message(JSONObject fields) throws Exception {
        return fields.put("id", fields.optString("id", UUID.randomUUID().toString())).toString();
    }

    @Test
    public void aMessageToNotifyShowsANotification() throws Exception {
        connect("alice");
        send(ALICE, message(new JSONObject().put("body", "look").put("notify", true)));
        awaitMessage("look");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so wait for it before reading it.
        await(() -> shadowOf(manager).size() > 0);
        assertEquals("look", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void duplicateExpiredBibbAndIdlessMessagesAreDropped() throws Exception {
        connect("alice");
        // Both sends carry the same text and so the same id, which makes the second one a
        // duplicate.
        String twice = message(new JSONObject().put("body", "twice"));
        send(ALICE, twice);
        send(ALICE, twice);
        // An expireAt of 1 lies long in the past.
        send(ALICE, message(new JSONObject().put("body", "expired").put("expireAt", 1)));
        send(ALICE, message(new JSONObject().put("body", "BIBB hidden")));
        // Built without message() so that it carries no id.
        send(ALICE, new JSONObject().put("body", "no id").toString());
        send(ALICE, message(new JSONObject().put("body", "last")));
        // "last" is sent after the others, and the test relies on every earlier message having
        // been handled by the time it arrives.
        awaitMessage("last");
        int count = 0;
        for (Object e : events.seen) {
            if (e instanceof PushMessage) {
                assertTrue(((PushMessage) e).getBody(), ((PushMessage) e).getBody().matches("twice|last"));
                count++;
            }
        }
        // Two messages get through: one "twice" and "last".
        assertEquals(2, count);
    }

    @Test
    public void pushCommandsSetKeepAlivesAndEcho() throws Exception {
        connect("alice");
        // Watching starts before any command, so the reply can't be missed.
        List<String> published = watch("app/acme/publish/#");

        send(ALICE, message(new JSONObject().put("data", new JSONObject().put("chabokCmd", "set-ka-data 60"))));
        send(ALICE, message(new JSONObject().put("data", new JSONObject().put("chabokCmd", "set-ka-wifi 90"))));
        await(() -> prefs().getInt("ka-data", 0) == 60 && prefs().getInt("ka-wifi", 0) == 90);
        // A value of 0 removes the key rather than storing 0.
        send(ALICE, message(new JSONObject().put("data", new JSONObject().put("chabokCmd", "set-ka-wifi 0"))));
        await(() -> !prefs().contains("ka-wifi"));
        // This command makes the service publish one reply on alice's public channel.
        send(ALICE, message(new JSONObject().put("data", new JSONObject().put("chabokCmd", "alex"))));
        await(() -> published.size() == 1);
        assertTrue(published.get(0), published.get(0).startsWith("app/acme/publish/public/alice/default {"));
        assertTrue(published.get(0).contains("Please enter a text"));
        // Commands never reach listeners as PushMessage events.
        assertNull(events.last(PushMessage.class));
    }

    @Test
    public void inAppMessagesWaitWhileTheAppIsFreshlyStarted() throws Exception {
        connect("alice");
        // Ending the process and running init again gives a freshly started app.
        endProcess();
        init();
        PushService.performAction(app, "START");
        await(() -> host.pushService() != null && host.pushService().isConnected());
        send(ALICE, message(new JSONObject().put("body", "in app").put("inApp", true)));
        // The in-app message is kept in the pendingInAppMsgs set instead of being delivered.
        await(() -> prefs().getStringSet("pendingInAppMsgs", null) != null);
        assertNull(events.last(PushMessage.class));

        // Once the service is destroyed and started again, it delivers the pending message.
        host.destroyPushService();
        PushService.performAction(app, "START");
        awaitMessage("in app");
    }
}
