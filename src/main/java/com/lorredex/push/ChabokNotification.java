package com.lorredex.push;

import android.os.Bundle;

/**
 * A notification about to be shown, from a push message or from a GCM message; NotificationHandlers
 * read it. It alerts, with the default sound, unless the topic's settings say otherwise.
 */
public class ChabokNotification {

    private String id;
    private String text;
    private Bundle extras;
    private PushMessage message;
    private String topicName;
    private boolean alert = true;
    private String sound;

    public ChabokNotification(PushMessage message, int badge) {
        this(message.getId(), null, message.getBody(), badge, null);
        this.message = message;
        this.topicName = message.getChannel();
    }

    public ChabokNotification(String id, String from, String text, int badge, Bundle extras) {
        this.id = id;
        this.text = text;
        this.extras = extras;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Bundle getExtras() {
        return extras;
    }

    public PushMessage getMessage() {
        return message;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }
}
