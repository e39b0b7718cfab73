/*
 * Runs the push client end to end inside one JUnit test on Robolectric, against a gateway started
 * on the spot. It starts the gateway, then initializes the client with the same key, name and
 * secret. It registers "alice", then publishes on a subscribed channel and for a subscribed event.
 * The client's callbacks write the Listener fields from other threads, and host.waitFor polls
 * them, which is why the fields are volatile. Each wait allows up to 15000 ms. The finally block
 * stops the gateway even when a wait or a print throws.
 */
package com.lorredex.push.example;

import android.app.Application;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.AppState;
import com.lorredex.push.Callback;
import com.lorredex.push.ConnectionStatus;
import com.lorredex.push.EventMessage;
import com.lorredex.push.PushMessage;

import gateway.PushGateway;

import host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example app, run on Robolectric against the gateway stand-in: it registers a user, publishes a
 * text on a channel it subscribed and an event it subscribed, and prints what comes back.
 * Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The app's listener on the client. */
    public static class Listener {
        /**
         * Latched true by the first REGISTERED state; nothing in the listener ever sets it back to
         * false.
         */
        volatile boolean registered;
        volatile PushMessage message;
        volatile EventMessage event;

        /**
         * The OR-assignment keeps the flag set when later, different states arrive after
         * REGISTERED.
         */
        public void onEvent(AppState state) {
            registered |= state == AppState.REGISTERED;
        }

        public void onEvent(ConnectionStatus status) {
            System.out.println("Connection: " + status);
        }

        public void onEvent(PushMessage message) {
            this.message = message;
        }

        public void onEvent(EventMessage event) {
            this.event = event;
        }
    }

    /**
     * Shared by the subscribe and publish calls: successes are ignored and only failures are
     * printed, so a silent run means every call succeeded.
     */
    static final Callback<Object> PRINT = new Callback<Object>() {
        @Override
        public void onSuccess(Object value) {
        }

        @Override
        public void onFailure(Throwable throwable) {
            System.out.println("Failed: " + throwable);
        }
    };

    @Test
    public void run() throws Exception {
        PushGateway gateway = new PushGateway("example-api-key", "example", "secret").start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            AndroidHost host = new AndroidHost(app);
            AdpPushClient client = AdpPushClient.init(app, ExampleActivity.class, "acme/1234", "example-api-key", "example", "secret");
            Listener listener = new Listener();
            // The listener is added before register, so it is already in place when the
            // registration state is posted.
            client.addListener(listener);
            // Robolectric's setup drives the activity through create, start and resume.
            Robolectric.buildActivity(ExampleActivity.class).setup();
            client.register("alice");
            // the installation's new id restarts the connection
            host.waitFor(() -> listener.registered && host.pushActions().contains("RESTART") && host.pushService().isConnected(), 15000);
            System.out.println("Registered alice as installation " + client.getInstallationId());

            client.subscribe("news", PRINT);
            client.publish("news", "Hello from the example", PRINT);
            // The message arrives only because the channel "news" was subscribed before the
            // publish.
            host.waitFor(() -> listener.message != null, 15000);
            System.out.println("Received on " + listener.message.getChannel() + ": " + listener.message.getBody());

            client.subscribeEvent("greeting", PRINT);
            // Unlike publish, publishEvent takes no callback here, so a failed event publish shows
            // up only as a timed-out wait.
            client.publishEvent("greeting", new JSONObject().put("text", "hi alice"));
            host.waitFor(() -> listener.event != null, 15000);
            System.out.println("Event " + listener.event.getEvent() + " from " + listener.event.getSubject()
                    + ": " + listener.event.getData().getString("text"));
        } finally {
            gateway.stop();
        }
    }
}
