/*
 * Carries one channel message and converts it to and from the JSON payload. fromJson reads every
 * field with the optional getters, so an absent field falls back to a default: empty body, zero
 * times, false flags, null id and data, and "*" for the user. It also stamps receivedAt with the
 * local clock. The channel comes from the caller rather than the payload. toJson writes the same
 * fields but not the channel or receivedAt, so a round trip loses both.
 */
package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message on a channel; toJson and fromJson are its payload between the client and the gateway.
 * The user is "*" (public) unless set.
 */
public class PushMessage extends Message {

    private String body;
    private long createdAt;
    private long expireAt;
    private long receivedAt;
    private JSONObject data;
    private boolean notify;
    private boolean inApp;
    private boolean live;
    private boolean stateful;
    /**
     * "*" marks a public message; fromJson also falls back to it when the payload has no "user".
     */
    private String user = "*";

    public static PushMessage fromJson(String payload, String channel) throws JSONException {
        // Throws JSONException when the payload is not a JSON object, unlike Message.parse, which
        // falls back to an empty object.
        JSONObject o = new JSONObject(payload);
        PushMessage m = new PushMessage();
        m.setId(o.optString("id", null));
        m.setChannel(channel);
        m.body = o.optString("body");
        m.createdAt = o.optLong("createdAt");
        m.expireAt = o.optLong("expireAt");
        m.data = o.optJSONObject("data");
        m.notify = o.optBoolean("notify");
        m.inApp = o.optBoolean("inApp");
        m.live = o.optBoolean("live");
        m.stateful = o.optBoolean("stateful");
        m.user = o.optString("user", "*");
        // The local arrival time in milliseconds since the epoch, not a value taken from the
        // payload.
        m.receivedAt = System.currentTimeMillis();
        return m;
    }

    public String toJson() throws JSONException {
        // org.json's put drops a key whose value is null, so a null id, body, data or user is left
        // out of the output rather than written as null.
        return new JSONObject()
                .put("id", getId())
                .put("body", body)
                .put("createdAt", createdAt)
                .put("expireAt", expireAt)
                .put("data", data)
                .put("notify", notify)
                .put("inApp", inApp)
                .put("live", live)
                .put("stateful", stateful)
                .put("user", user)
                .toString();
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isInApp() {
        return inApp;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isStateful() {
        return stateful;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
