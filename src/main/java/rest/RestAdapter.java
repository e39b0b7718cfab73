/*
 * Sends each request on a shared cached thread pool, so requests may run at the same time and
 * finish in any order. The worker opens a connection to baseUrl + path and sets the headers. It
 * writes any body as UTF-8 JSON, reads the reply text, and passes either that text or an exception
 * to deliver, which posts the outcome to the main looper. JsonObjectHandler and JsonArrayHandler
 * sit between the raw text and the caller: they parse it first, and only then call the typed
 * onSuccess.
 */
package rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import e.Codes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the REST API under a base URL. Requests run on worker threads; replies reach their callbacks
 * on the main thread. A status other than 2xx is an error.
 */
public class RestAdapter {

    /**
     * Static, so every adapter shares it. A cached pool creates new threads as needed and reuses
     * idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper, so callbacks run on the main thread whatever thread called
     * request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String baseUrl;
    /**
     * Sent as the whole Authorization header value; no scheme prefix is added.
     */
    private String accessToken;

    public RestAdapter(Context context, String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * True whenever a base URL was given; no network check is made.
     */
    public boolean isConnected() {
        return baseUrl != null;
    }

    /**
     * Sends method to baseUrl + path with the body, if any, as JSON.
     */
    public void request(final String method, final String path, final JSONObject body, final Codes.Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The path is appended exactly as given, so any slash between the base URL and
                    // the path must come from one of the two strings.
                    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Accept", "application/json");
                    if (accessToken != null) {
                        connection.setRequestProperty("Authorization", accessToken);
                    }
                    // With no body, nothing is written and no Content-Type is set.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    // getResponseCode sends the request if it has not been sent yet, and then
                    // waits for the status.
                    int status = connection.getResponseCode();
                    // Statuses below 400 read the normal stream; 4xx and 5xx read the error
                    // stream, which may be null, and read turns null into "".
                    String reply = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                    // For example, 201 counts as success. A 404 with body "Not found" becomes an
                    // IOException reading "DELETE installations/7: HTTP 404 Not found".
                    if (status / 100 == 2) {
                        deliver(callback, reply, null);
                    } else {
                        deliver(callback, null, new IOException(method + " " + path + ": HTTP " + status + " " + reply));
                    }
                } catch (Exception e) {
                    // Any exception, such as a malformed URL or a failed connection, reaches the
                    // callback's onError on the main thread.
                    deliver(callback, null, e);
                }
            }
        });
    }

    /**
     * Exactly one outcome is reported: a non-null error goes to onError; otherwise the reply,
     * which may be "", goes to onSuccess.
     */
    private void deliver(final Codes.Callback callback, final String reply, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(reply);
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The whole reply is gathered as bytes and decoded once, so a multibyte UTF-8 character
        // split across two 4096-byte reads still decodes correctly.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /**
     * Parses a reply that is a JSON object; an empty reply is null.
     */
    public abstract static class JsonObjectHandler implements Codes.Callback {
        public abstract void onSuccess(JSONObject response);

        @Override
        public void onSuccess(String response) {
            JSONObject json;
            try {
                // An empty reply, as from a 204, gives null. Text that is not a JSON object goes
                // to onError instead, so the typed onSuccess never sees invalid JSON.
                json = response.isEmpty() ? null : new JSONObject(response);
            } catch (JSONException e) {
                onError(e);
                return;
            }
            onSuccess(json);
        }
    }

    /**
     * Parses a reply that is a JSON array; an empty reply is null.
     */
    public abstract static class JsonArrayHandler implements Codes.Callback {
        public abstract void onSuccess(JSONArray response);

        @Override
        public void onSuccess(String response) {
            JSONArray json;
            try {
                // The same rules as for objects: an empty reply gives null, and text that is not a
                // JSON array goes to onError.
                json = response.isEmpty() ? null : new JSONArray(response);
            } catch (JSONException e) {
                onError(e);
                return;
            }
            onSuccess(json);
        }
    }
}
