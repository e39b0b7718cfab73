package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message that arrived from the broker; its id comes from its payload.
 */
public class Message {

    private String id;
    private String channel;

    /**
     * The payload as JSON; a payload that is not JSON gives an empty object, so the message has no id.
     */
    static JSONObject parse(String payload) {
        try {
            return new JSONObject(payload);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getIntentType() {
        return AdpPushClient.PUSH_MSG_RECEIVED_INTENT;
    }
}
