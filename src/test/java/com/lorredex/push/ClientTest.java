/*
 * Tests the client's main flow: init, register, connection status, channel subscriptions,
 * publishing, events, the delivery topic and unregister, all against the broker and gateway that
 * the base class starts. Most tests begin with connect(), which registers a user in the foreground
 * and waits for the restart and the connection. Messages from other parties come in through send()
 * and are observed through watch(). Results of asynchronous calls are read through Result and
 * await().
 */
package com.lorredex.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Starting, registering, connection state, channels, publishing, events, delivery and unregistering.
 */
public class ClientTest extends PushTestCase {

    @Test
    public void initChecksItsArguments() {
        // get() before any init throws IllegalStateException, so this line must come before init()
        // in this test.
        assertThrows(IllegalStateException.class, AdpPushClient::get);
        // Each bad call changes one argument: an app id with no slash and sender part, a null
        // activity class, and a null broker user.
        assertThrows(IllegalArgumentException.class, () -> AdpPushClient.init(app, Activity.class, "acme", API_KEY, "user", "pass"));
        assertThrows(IllegalArgumentException.class, () -> AdpPushClient.init(app, null, APP, API_KEY, "user", "pass"));
        assertThrows(IllegalArgumentException.class, () -> AdpPushClient.init(app, Activity.class, APP, API_KEY, null, "pass"));
        init();
        assertSame(client, AdpPushClient.get());
        // APP is split at the slash into the app id and the sender id.
        assertEquals("acme", client.getAppId());
        assertEquals("1234", client.getSenderId());
    }

    @Test
    public void registerSavesTheInstallationAndConnects() {
        connect("alice");
        assertTrue(events.seen.contains(AppState.REGISTERED));
        assertTrue(client.isRegistered());
        assertEquals("alice", installation().get("userId"));
        // The device token joins the package name, the sender id and GCM with colons.
        assertEquals("com.lorredex.push:1234:GCM", installation().get("deviceToken"));
        // The broker client id is the app id, the user and the installation id, separated by
        // slashes.
        assertEquals("acme/alice/" + client.getInstallationId(), PushService.connection.client.getClientId());
    }

    @Test
    public void registerRefusesInvalidUserIds() {
        init();
        // Rejected in turn: null, blank, the literal "null", a two-character id, a space, the
        // slash and the MQTT wildcards hash and plus, a star, a backslash, and a 34-character id.
        for (String user : new String[]{null, " ", "null", "ab", "a b", "a/b", "a#b", "a+b", "a*b", "a\\b", "x234567890123456789012345678901234"}) {
            // The user string is the assertion message, so a failure names the value that was
            // accepted.
            assertThrows(user, IllegalArgumentException.class, () -> client.register(user));
        }
    }

    @Test
    public void registeringAnotherUserReplacesTheInstallation() {
        connect("alice");
        // The first user's installation id is kept so its removal from the gateway can be checked.
        String alices = client.getInstallationId();
        client.register("bob");
        // A new user brings a new installation id and with it a RESTART; only after that is the
        // old installation expected to be gone from the gateway.
        awaitRestarted();
        await(() -> !gateway().installations().containsKey(alices));
        assertEquals("bob", installation().get("userId"));
        assertEquals("acme/bob/" + client.getInstallationId(), PushService.connection.client.getClientId());
    }

    @Test
    public void connectionStatusIsReportedAndPosted() {
        init();
        Result<ConnectionStatus> status = new Result<>();
        // Before connecting, the value is read straight from the Result without waiting, so the
        // callback has already run when getStatus returns.
        client.getStatus(status);
        assertEquals(ConnectionStatus.DISCONNECTED, status.value);
        connect("alice");
        status = new Result<>();
        client.getStatus(status);
        assertEquals(ConnectionStatus.CONNECTED, await(status));
        assertTrue(events.seen.contains(ConnectionStatus.CONNECTED));
        // notify() posts its argument as an event to the listeners.
        client.notify("ping");
        assertEquals("ping", events.last(String.class));

        Recorder other = new Recorder();
        // After the listeners are swapped, only the new one hears DISCONNECTED, and the recorder,
        // removed and cleared, stays empty.
        client.setPushListener(other);
        client.removeListener(events);
        events.seen.clear();
        PushService.performAction(app, "DISCONNECT");
        await(() -> other.seen.contains(ConnectionStatus.DISCONNECTED));
        assertTrue(events.seen.isEmpty());
    }

    @Test
    public void channelsAreSubscribedAndUnsubscribed() throws Exception {
        connect("alice");
        subscribe("news");
        assertTrue(Arrays.asList(client.getSubscriptions()).contains("news"));
        // The gateway lists the channel with the public/ prefix.
        await(() -> ((List<?>) installation().get("subscriptions")).contains("public/news"));
        send("app/acme/user/public/news", message("first"));
        awaitMessage("first");

        Result<Object> unsubscribed = new Result<>();
        client.unsubscribe("news", unsubscribed);
        // Unsubscribe reports Boolean true, whereas subscribe reports the string "true" (see
        // subscribe() in the base class).
        assertEquals(true, await(unsubscribed));
        assertFalse(Arrays.asList(client.getSubscriptions()).contains("news"));
        send("app/acme/user/public/news", message("second"));
        // The third message goes to the user's own channel after the second, and it is awaited so
        // the second has had its chance to arrive before its absence is asserted.
        send("app/acme/user/alice/default", message("third"));
        awaitMessage("third");
        assertNull(received("second"));
    }

    @Test
    public void publishReachesTheSubscribersAndTheCallback() throws Exception {
        connect("alice");
        subscribe("news");
        // A separate party watching the topic shows that the publish went through the broker and
        // not only back to the client.
        List<String> bob = watch("app/acme/user/public/news");
        Result<Object> published = new Result<>();
        client.publish("news", "hello", published);
        assertEquals(true, await(published));
        assertEquals("public/news", awaitMessage("hello").getChannel());
        await(() -> bob.size() == 1 && bob.get(0).contains("\"body\":\"hello\""));
        Intent broadcast = null;
        // The last broadcast with the received-message action is kept, and its message extra must
        // contain the body.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (AdpPushClient.PUSH_MSG_RECEIVED_INTENT.equals(i.getAction())) {
                broadcast = i;
            }
        }
        assertTrue(broadcast.getStringExtra(AdpPushClient.PUSH_MSG_RECEIVED_MSG).contains("hello"));
    }

    @Test
    public void publishToAUserReachesThatUser() {
        connect("alice");
        Result<Object> published = new Result<>();
        // Publishing to a user places the message on the user/channel path.
        client.publish("alice", "default", "to alice", published);
        assertEquals(true, await(published));
        assertEquals("alice/default", awaitMessage("to alice").getChannel());

        // A PushMessage with user and channel set reaches the same place as the user overload.
        PushMessage message = new PushMessage();
        message.setId(UUID.randomUUID().toString());
        message.setUser("alice");
        message.setChannel("default");
        message.setBody("a message");
        published = new Result<>();
        client.publish(message, published);
        assertEquals(true, await(published));
        awaitMessage("a message");
    }

    @Test
    public void publishRefusesSlashes() {
        init();
        PushMessage message = new PushMessage();
        message.setChannel("a/b");
        // Each overload gets its own Result, and each must fail when the channel or the user holds
        // a slash; the client is not even connected here.
        List<Result<Object>> results = Arrays.asList(new Result<>(), new Result<>(), new Result<>(), new Result<>());
        client.publish("a/b", "text", results.get(0));
        client.publish("u/x", "channel", "text", results.get(1));
        client.publish("user", "a/b", "text", results.get(2));
        client.publish(message, results.get(3));
        for (Result<Object> r : results) {
            assertNotNull(r.failure);
        }
    }

    @Test
    public void failedPublishesAreKeptAndSentOnConnect() throws Exception {
        connect("alice");
        PushMessage bad = new PushMessage();
        bad.setId(UUID.randomUUID().toString());
        // The plus in the channel makes the publish fail, as awaited below.
        bad.setChannel("news+");
        Result<Object> published = new Result<>();
        client.publish(bad, published);
        await(() -> published.failure != null);
        // The failed publish is kept in the offlineCache string set, starting with its topic
        // followed by the _:_ separator.
        Set<String> cache = prefs().getStringSet("offlineCache", null);
        String failed = cache.iterator().next();
        assertTrue(failed.startsWith("app/acme/publish/public/news+_:_"));

        subscribe("news");
        // The cache is rewritten to hold the failing entry plus a well-formed one: topic, payload,
        // 1 and false, joined by _:_.
        prefs().edit().putStringSet("offlineCache", new HashSet<>(Arrays.asList(failed,
                "app/acme/publish/public/news_:_" + message("kept") + "_:_1_:_false"))).commit();
        // After RESTART the cached entries are sent on connect, and the well-formed one arrives as
        // a message.
        PushService.performAction(app, "RESTART");
        awaitMessage("kept");
        // one that fails again is kept for the next connect
        await(() -> Collections.singleton(failed).equals(prefs().getStringSet("offlineCache", null)));
    }

    @Test
    public void eventsReachTheirSubscribers() throws Exception {
        connect("alice");
        Result<Object> subscribed = new Result<>();
        client.subscribeEvent("score", subscribed);
        // subscribeEvent reports the string "true".
        assertEquals("true", await(subscribed));
        client.publishEvent("score", new JSONObject().put("points", 3));
        await(() -> events.last(EventMessage.class) != null);
        EventMessage event = events.last(EventMessage.class);
        assertEquals("score", event.getEvent());
        // The event's subject is this installation's id, and the publisher itself receives the
        // event it subscribed to.
        assertEquals(client.getInstallationId(), event.getSubject());
        assertEquals(3, event.getData().getInt("points"));

        Result<Object> unsubscribed = new Result<>();
        client.unsubscribeEvent("score", unsubscribed);
        assertEquals("true", await(unsubscribed));
        Result<Object> goal = new Result<>();
        client.subscribeEvent("goal", goal);
        assertEquals("true", await(goal));
        // The 4-point score event is published after unsubscribing. goal is published after it and
        // awaited, so the score event would have arrived by the time the check below runs.
        client.publishEvent("score", new JSONObject().put("points", 4));
        client.publishEvent("goal", new JSONObject());
        await(() -> events.last(EventMessage.class).getEvent().equals("goal"));
        for (Object e : events.seen) {
            assertFalse(e instanceof EventMessage && ((EventMessage) e).getData().optInt("points") == 4);
        }
    }

    @Test
    public void deliveryTopicBringsDeliveryMessages() throws Exception {
        // The delivery topic is enabled before connect(), so it applies to the connection that
        // connect() makes.
        init().enableDeliveryTopic();
        connect("alice");
        send("app/acme/delivery/alice/m1", message("delivered"));
        await(() -> events.last(DeliveryMessage.class) != null);
        // The delivery message's subject is the last topic segment, m1.
        assertEquals("m1", events.last(DeliveryMessage.class).getSubject());
    }

    @Test
    public void unregisterDeletesTheInstallationAndForgetsTheUser() {
        connect("alice");
        String id = client.getInstallationId();
        client.unregister();
        // The gateway's deletion and the disconnect are awaited together in one condition.
        await(() -> !gateway().installations().containsKey(id) && !host.pushService().isConnected());
        assertNull(client.getInstallationId());
        assertNull(client.getUserId());
    }
}
