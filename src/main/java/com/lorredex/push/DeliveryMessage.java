package com.lorredex.push;

import org.json.JSONObject;

/**
 * Arrives on the delivery topic of the user, once the delivery topic is enabled.
 */
public class DeliveryMessage extends Message {

    private String subject;
    private JSONObject data;

    public DeliveryMessage(String subject, String payload) {
        this.subject = subject;
        this.data = parse(payload);
        setId(data.optString("id", null));
    }

    public String getSubject() {
        return subject;
    }

    public JSONObject getData() {
        return data;
    }
}
