package com.lorredex.push;

/**
 * Posted on the event bus with the new badge count.
 */
public final class BadgeUpdate {

    private int badge;

    public BadgeUpdate(int badge) {
        this.badge = badge;
    }

    public final int getBadge() {
        return badge;
    }
}
