/*
 * Base for the push tests. It runs each test under Robolectric against one PushGateway and its
 * broker, shared by all tests, and resets what the end of the app's process would clear.
 * setUpHost() starts the gateway once and wraps the application in an AndroidHost, and tests then
 * call init() or connect(). After each test, endProcess() tears down the activity, client,
 * service, watcher connections and executors, and clears the static singletons through reflection,
 * so the next test starts with an uninitialized client. Helpers poll with await() because the
 * service, broker and gateway act on their own threads.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import b.Installation;

import de.greenrobot.event.EventBus;

import gateway.PushGateway;

import host.AndroidHost;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs a test against the gateway stand-in, on an app of its own with a client that is not yet initialized.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestCase {

    static final String API_KEY = "test-api-key";
    /**
     * The app id and the sender id joined by a slash; ClientTest asserts the split.
     */
    static final String APP = "acme/1234";
    static final String BROKER = "ssl://sandbox.push-gateway.example:4443";
    static final String BROKER_USER = "user";
    static final String BROKER_PASSWORD = "pass";
    /**
     * Started lazily by gateway() and shared across tests; only a shutdown hook stops it.
     */
    private static PushGateway gateway;
    /**
     * Broker connections opened by watch(); endProcess() disconnects them and clears the list.
     */
    private static final List<MqttClient> watchers = new CopyOnWriteArrayList<>();

    Application app;
    AndroidHost host;
    AdpPushClient client;
    ActivityController<Activity> activity;
    /**
     * JUnit makes a new instance for each test, so each test gets a new recorder; init()
     * subscribes it to the client.
     */
    final Recorder events = new Recorder();

    /** Hears every event the client posts. */
    public static final class Recorder {
        /**
         * Copy-on-write because events are added from the client's threads while the test iterates
         * the list.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        /**
         * onEvent(Object) is the handler name the event bus looks up, so this recorder receives
         * every posted type.
         */
        public void onEvent(Object event) {
            seen.add(event);
        }

        <T> T last(Class<T> type) {
            // Scans every event and keeps the last match, so a later event of the type wins;
            // returns null when none matches.
            T found = null;
            for (Object e : seen) {
                if (type.isInstance(e)) {
                    found = type.cast(e);
                }
            }
            return found;
        }
    }

    /** Keeps the outcome of a call. */
    static final class Result<T> implements Callback<T> {
        /**
         * Volatile because callbacks run on other threads while await() polls done. done is
         * written after value or failure, so either one is visible once done reads true.
         */
        volatile T value;
        volatile Throwable failure;
        volatile boolean done;

        @Override
        public void onSuccess(T value) {
            this.value = value;
            done = true;
        }

        @Override
        public void onFailure(Throwable throwable) {
            failure = throwable;
            done = true;
        }
    }

    static synchronized PushGateway gateway() {
        if (gateway == null) {
            // start() returns the gateway, so it is assigned in one step; no test stops it, and
            // the hook stops it when the JVM exits.
            gateway = new PushGateway(API_KEY, BROKER_USER, BROKER_PASSWORD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(gateway::stop));
        }
        return gateway;
    }

    @Before
    public void setUpHost() throws Exception {
        gateway();
        app = RuntimeEnvironment.getApplication();
        // Each test gets a new host around the same application object.
        host = new AndroidHost(app);
    }

    @After
    public void tearDownClient() throws Exception {
        endProcess();
    }

    /** What ends with the app's process: its activity, services and static state. */
    void endProcess() throws Exception {
        // a connection still being made would outlive the process
        host.waitFor(() -> PushService.connection == null || !PushService.connection.isConnecting(), 10000);
        // The activity is taken through pause, stop and destroy in lifecycle order.
        if (activity != null) {
            activity.pause().stop().destroy();
            activity = null;
        }
        if (client != null) {
            client.setSticky(false);
            client.dismiss();
            client = null;
        }
        host.destroyPushService();
        // Closing the watchers ends their broker subscriptions, so they cannot feed events into
        // later tests.
        for (MqttClient watcher : watchers) {
            watcher.disconnect();
            watcher.close();
        }
        watchers.clear();
        PushService.connection = null;
        // Static state would otherwise carry across tests in the same JVM. The ring buffers of 200
        // seen ids are replaced empty, so an id from one test does not count as a repeat in the
        // next.
        AdpPushClient.failed_tries = 0;
        setStatic(AdpPushClient.class, "notifs", new RingBuffer<String>(200));
        setStatic(PushService.class, "receivedIds", new RingBuffer<String>(200));
        renewExecutor(AdpPushClient.class, "worker");
        renewExecutor(PushService.class, "scheduler");
        renewExecutor(GcmMessageHandler.class, "scheduler");
        // Clearing the singletons makes the next init() and get() start over, and dropping the
        // default EventBus means no subscriber survives.
        setStatic(AdpPushClient.class, "pushClientInstance", null);
        setStatic(ForegroundManager.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    /** Its thread ends with the process: nothing it was to run later runs on into the next test. */
    private static void renewExecutor(Class<?> type, String name) throws Exception {
        ((ExecutorService) getStatic(type, name)).shutdownNow();
        // shutdownNow above drops queued tasks and interrupts any running one; a new single-thread
        // scheduled executor takes the field.
        setStatic(type, name, Executors.newSingleThreadScheduledExecutor());
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, and setAccessible lets
        // private ones be read and written.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    AdpPushClient init() {
        // The recorder is added right after init, so it hears the events posted from that point
        // on.
        client = AdpPushClient.init(app, Activity.class, APP, API_KEY, BROKER_USER, BROKER_PASSWORD);
        client.addListener(events);
        return client;
    }

    void foreground() {
        // setup() takes the activity through create, start and resume, which puts the app in the
        // foreground.
        activity = Robolectric.buildActivity(Activity.class).setup();
    }

    /** Registers the user in the foreground and waits until its connection is settled. */
    void connect(String user) {
        // Calls init only when the test has not already done so, so a test can configure the
        // client first.
        if (client == null) {
            init();
        }
        // The activity is up before register, so registering happens in the foreground.
        foreground();
        client.register(user);
        awaitRestarted();
    }

    /** Waits for the restart that a new installation id brings, then for the connection. */
    void awaitRestarted() {
        // The RESTART count is taken before waiting, so a restart from an earlier step cannot
        // satisfy the wait; the connection must also be up.
        int restarts = Collections.frequency(host.pushActions(), "RESTART");
        await(() -> Collections.frequency(host.pushActions(), "RESTART") > restarts && host.pushService().isConnected());
    }

    SharedPreferences prefs() {
        // The preferences file where the client keeps userId, notificationSettings, offlineCache
        // and dataCache.
        return app.getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** This client's installation as the gateway keeps it. */
    Map<String, Object> installation() {
        // Null until the gateway has the installation, so callers wait before reading it.
        return gateway().installations().get(client.getInstallationId());
    }

    /** Connects to the broker as another party would. */
    static MqttClient party() throws MqttException {
        // A random client id keeps parties from taking over one another's broker session, and
        // MemoryPersistence writes no files.
        MqttClient party = new MqttClient(BROKER, "party-" + UUID.randomUUID(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(BROKER_USER);
        options.setPassword(BROKER_PASSWORD.toCharArray());
        party.connect(options);
        return party;
    }

    /** Publishes on the broker as another party would. */
    static void send(String topic, String payload) throws MqttException {
        MqttClient sender = party();
        // Sent at QoS 1 and not retained; the sender disconnects right after publishing.
        sender.publish(topic, payload.getBytes(), 1, false);
        sender.disconnect();
        sender.close();
    }

    /** What arrives on the broker under the filter, as "topic payload", as another party sees it. */
    static List<String> watch(String filter) throws MqttException {
        List<String> seen = new CopyOnWriteArrayList<>();
        MqttClient watcher = party();
        watchers.add(watcher);
        // The callback runs on the MQTT client's thread, hence the copy-on-write list.
        watcher.subscribe(filter, (topic, m) -> seen.add(topic + " " + new String(m.getPayload())));
        return seen;
    }

    /** A message's payload as the gateway sends it. */
    static String message(String body) throws Exception {
        // Each payload gets a new random id, so two messages with the same body still differ.
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("body", body).toString();
    }

    PushMessage awaitMessage(String body) {
        await(() -> received(body) != null);
        return received(body);
    }

    PushMessage received(String body) {
        for (Object e : events.seen) {
            if (e instanceof PushMessage && body.equals(((PushMessage) e).getBody())) {
                return (PushMessage) e;
            }
        }
        return null;
    }

    void subscribe(String channel) {
        Result<Object> subscribed = new Result<>();
        client.subscribe(channel, subscribed);
        // Fails the test unless subscribe reports the string "true".
        assertEquals("true", await(subscribed));
    }

    void await(BooleanSupplier condition) {
        // Gives the condition 15 seconds through the host and fails with "timed out" when it does
        // not hold.
        assertTrue("timed out", host.waitFor(condition, 15000));
    }

    <T> T await(Result<T> result) {
        // Returns value, which stays null on failure; tests that expect a failure read failure
        // instead.
        await(() -> result.done);
        return result.value;
    }
}
