package com.lorredex.push;

import android.support.v4.app.NotificationCompat;

/**
 * Default notification hooks: no activity class is given and every builder is accepted unchanged
 * with true. Subclasses can override either method.
 */
public class NotificationHandler {
    public Class getActivityClass(ChabokNotification message){
        return null;
    }

    public boolean buildNotification(ChabokNotification message, NotificationCompat.Builder builder){
        return true;
    }
}
