/*
 * Stand-in for the push gateway (the real one is a remote service that can't be had here).
 * Tests and the example start it in-process. It runs
 *  - an MQTT broker (Moquette) over TLS on port 4443 that republishes what a client publishes on
 *    app/{app}/publish/{subject}/{channel} to app/{app}/user/{subject}/{channel}; the broker takes
 *    only the user name and password it is given;
 *  - a REST API over HTTPS on port 443 under /api/ (installations, tags, verification codes), data
 *    in memory.
 * Both use the self-signed key in stubs/gateway.jks (paths are relative to the working directory,
 * the project root under Maven).
 */
package gateway;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import model.JsonConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushGateway {

    private static final String HOST = "127.0.0.1";
    private static final String KEYSTORE = "stubs/gateway.jks";
    private static final String PASSWORD = "gateway";
    private static final int MQTT_PORT = 4443;
    private static final int REST_PORT = 443;
    private static final Pattern PUBLISH = Pattern.compile("app/([^/]+)/publish/([^/]+)/(.+)");

    private final String accessToken;
    private final String brokerUser;
    // In UTF-8, as it comes in a CONNECT; null if no password was given.
    private final byte[] brokerPassword;
    private final Object lifecycle = new Object();
    private final SecureRandom random = new SecureRandom();
    // Data, guarded by this.
    private final Map<String, JSONObject> installations = new LinkedHashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    // Running servers, guarded by lifecycle.
    private Server broker;
    private HttpsServer rest;
    private ExecutorService restThreads;

    /**
     * The REST API takes only requests with that access token in the Authorization header, the
     * MQTT broker only connections with that user name and password.
     */
    public PushGateway(String accessToken, String brokerUser, String brokerPassword) {
        this.accessToken = accessToken;
        this.brokerUser = brokerUser;
        this.brokerPassword = brokerPassword == null ? null : brokerPassword.getBytes(UTF_8);
    }

    /**
     * Starts MQTT (TLS 4443) and REST (HTTPS 443). Data kept from an earlier start of this object
     * stays.
     */
    public PushGateway start() {
        synchronized (lifecycle) {
            if (broker != null) {
                return this;
            }
            try {
                File keystore = new File(KEYSTORE).getAbsoluteFile();
                if (!keystore.isFile()) {
                    throw new IOException(keystore + " not found: run from the project root");
                }
                Server server = new Server();
                broker = server;
                List<AbstractInterceptHandler> handlers = List.of(new AbstractInterceptHandler() {
                    @Override
                    public String getID() {
                        return "gateway-republisher";
                    }

                    @Override
                    public void onSessionLoopError(Throwable error) {
                        error.printStackTrace();
                    }

                    @Override
                    public void onPublish(InterceptPublishMessage msg) {
                        republish(server, msg);
                    }
                });
                // null SSL context creator and authorizator policy: Moquette's defaults, as with
                // startServer(config, handlers) (TLS from the jks_* settings, everyone may
                // publish and subscribe).
                server.startServer(new MemoryConfig(mqttConfig(keystore)), handlers, null,
                        this::checkBrokerLogin, null);
                startRest(keystore);
            } catch (Exception e) {
                try {
                    stop();
                } catch (RuntimeException s) {
                    e.addSuppressed(s);
                }
                throw new IllegalStateException("push gateway stand-in failed to start", e);
            }
            return this;
        }
    }

    /** Stops both servers and frees the ports (takes about 2 s: Netty's graceful shutdown). */
    public void stop() {
        synchronized (lifecycle) {
            if (rest != null) {
                rest.stop(0);
            }
            if (restThreads != null) {
                restThreads.shutdownNow();
            }
            Server server = broker;
            rest = null;
            restThreads = null;
            broker = null;
            if (server != null) {
                server.stopServer();
            }
        }
    }

    /** The last verification code "sent" (by SMS or e-mail) to that user or phone, or null. */
    public synchronized String sentCode(String userId) {
        return sentCodes.get(userId);
    }

    /** A copy of the installations, by id. */
    public synchronized Map<String, Map<String, Object>> installations() {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        installations.forEach((id, stored) -> copy.put(id, JsonConverter.fromJson(stored)));
        return copy;
    }

    private static Properties mqttConfig(File keystore) {
        String[] settings = {
            "host", HOST,
            "ssl_port", String.valueOf(MQTT_PORT),
            "ssl_provider", "JDK",
            // TLS only
            "port", "disabled",
            "websocket_port", "disabled",
            "secure_websocket_port", "disabled",
            "jks_path", keystore.getPath(),
            "key_store_type", "jks",
            "key_store_password", PASSWORD,
            "key_manager_password", PASSWORD,
            // a CONNECT without a user name and password is refused; those given are checked by
            // checkBrokerLogin
            "allow_anonymous", "false",
            // sessions and queues in memory
            "persistence_enabled", "false",
            // Moquette would otherwise call home
            "telemetry_enabled", "false",
            // the default is 8092 bytes
            "netty.mqtt.message_size", "1048576"};
        Properties p = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            p.setProperty(settings[i], settings[i + 1]);
        }
        return p;
    }

    /**
     * Moquette's IAuthenticator: accepts exactly the user name and password given to the
     * constructor; a null user name or password is refused.
     */
    private boolean checkBrokerLogin(String clientId, String username, byte[] password) {
        if (username == null || password == null || brokerPassword == null) {
            return false;
        }
        return username.equals(brokerUser) && Arrays.equals(password, brokerPassword);
    }

    /**
     * Runs on Moquette's interceptor thread; msg's payload is a retained duplicate that we must
     * release.
     */
    private static void republish(Server server, InterceptPublishMessage msg) {
        ByteBuf payload = msg.getPayload();
        try {
            Matcher m = PUBLISH.matcher(msg.getTopicName());
            if (!m.matches()) {
                return;
            }
            String topic = "app/" + m.group(1) + "/user/" + m.group(2) + "/" + m.group(3);
            // internalPublish releases the payload it is given: hand it a fresh copy.
            server.internalPublish(MqttMessageBuilders.publish()
                    .topicName(topic)
                    .qos(msg.getQos())
                    .retained(false)
                    .payload(Unpooled.wrappedBuffer(ByteBufUtil.getBytes(payload)))
                    .build(), "gateway");
        } catch (RuntimeException e) {
            System.err.println("gateway: republish of " + msg.getTopicName() + " failed: " + e);
        } finally {
            payload.release();
        }
    }

    private void startRest(File keystore) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keystore, PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        rest = HttpsServer.create(new InetSocketAddress(HOST, REST_PORT), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        restThreads = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "gateway-rest");
            t.setDaemon(true);
            return t;
        });
        rest.setExecutor(restThreads);
        rest.createContext("/", this::handle);
        rest.start();
    }

    /** Ends a request with that status and {"error": message}. */
    @SuppressWarnings("serial")
    private static final class Failure extends RuntimeException {

        final int status;

        Failure(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    private void handle(HttpExchange x) throws IOException {
        int status = 200;
        String reply;
        try {
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            if (!accessToken.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "unauthorized");
            }
            reply = route(x.getRequestMethod(), x.getRequestURI().getRawPath(), body);
        } catch (Failure f) {
            status = f.status;
            reply = error(f.getMessage());
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = error(String.valueOf(e));
        }
        byte[] out = reply.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    /** Answers one authorized request: returns the 200 reply as JSON text, or throws a Failure. */
    private synchronized String route(String method, String rawPath, String body) throws JSONException {
        List<String> p = new ArrayList<>();
        // path segments are decoded one by one: a tag may hold "/"
        for (String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) {
                p.add(URLDecoder.decode(segment.replace("+", "%2B"), UTF_8));
            }
        }
        int n = p.size();
        String model = n >= 2 && p.get(0).equals("api") ? p.get(1) : "";
        if (model.equals("installations")) {
            String id = n >= 3 ? p.get(2) : UUID.randomUUID().toString();
            if (n == 2 && method.equals("POST") || n == 3 && method.equals("PUT")) {
                JSONObject fields = object(body);
                JSONObject stored = installations.computeIfAbsent(id, k -> new JSONObject());
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    stored.put(key, fields.get(key));
                }
                stored.put("id", id);
                return stored.toString();
            }
            if (n == 3 && method.equals("DELETE")) {
                if (installations.remove(id) == null) {
                    throw new Failure(404, "no installation " + id);
                }
                return "{}";
            }
            if (n == 5 && p.get(3).equals("tags") && (method.equals("PUT") || method.equals("DELETE"))) {
                JSONObject stored = installations.get(id);
                if (stored == null) {
                    throw new Failure(404, "no installation " + id);
                }
                List<Object> tags = new ArrayList<>();
                JSONArray old = stored.optJSONArray("tags");
                for (int i = 0; old != null && i < old.length(); i++) {
                    tags.add(old.get(i));
                }
                String tag = p.get(4);
                if (method.equals("DELETE")) {
                    tags.remove(tag);
                } else if (!tags.contains(tag)) {
                    tags.add(tag);
                }
                stored.put("tags", new JSONArray(tags));
                return stored.toString();
            }
        }
        if (model.equals("verifications") && n == 3 && method.equals("POST")
                && (p.get(2).equals("requestCode") || p.get(2).equals("verifyCode"))) {
            JSONObject b = object(body);
            // A code is for a user id or, failing that, a phone number; the reply names it the
            // same way.
            String whoKey = b.has("userId") ? "userId" : "phone";
            Object who = b.opt(whoKey);
            if (who == null) {
                throw new Failure(400, "userId or phone required");
            }
            String user = String.valueOf(who);
            if (p.get(2).equals("requestCode")) {
                String media = b.optString("media", "sms");
                String code = String.valueOf(100000 + random.nextInt(900000));
                pendingCodes.put(user, code);
                sentCodes.put(user, code);
                System.out.println("gateway: verification code for " + user + " by " + media + ": " + code);
                return new JSONObject().put(whoKey, who).put("media", media).toString();
            }
            Object code = b.opt("code");
            if (code == null || !String.valueOf(code).equals(pendingCodes.get(user))) {
                throw new Failure(400, "wrong code");
            }
            pendingCodes.remove(user);
            return "{\"verified\":true}";
        }
        throw new Failure(404, "not found");
    }

    private static JSONObject object(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException invalid) {
            throw new Failure(400, "body must be a JSON object");
        }
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
