/*
 * Holds an event's name and subject with its payload parsed as JSON. The id is the payload's "id"
 * string, or null when that key is absent or the payload is not JSON, because parse then yields an
 * empty object.
 */
package com.lorredex.push;

import org.json.JSONObject;

/**
 * An event published with publishEvent and received through subscribeEvent.
 */
public class EventMessage extends Message {

    private String event;
    private String subject;
    private JSONObject data;

    public EventMessage(String event, String subject, String payload) {
        this.event = event;
        this.subject = subject;
        this.data = parse(payload);
        setId(data.optString("id", null));
    }

    public String getEvent() {
        return event;
    }

    public String getSubject() {
        return subject;
    }

    public JSONObject getData() {
        return data;
    }
}
