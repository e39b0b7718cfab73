package com.lorredex.push;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Channel names and the ring buffer of received ids.
 */
public class RulesTest extends PushTestCase {

    @Test
    public void channelNamesFollowTheirConventions() {
        init();
        client.register("alice", new String[]{"private/inbox", "public/news", "sports"});
        assertEquals(new HashSet<>(Arrays.asList("private/default", "private/inbox", "news", "sports")),
                new HashSet<>(Arrays.asList(client.getSubscriptions())));
        PushService.performAction(app, "START");
        host.step();
        PushService service = host.pushService();
        assertEquals("app/acme/user/public/news", service.getChannelTopic("news"));
        assertEquals("app/acme/user/alice/inbox", service.getChannelTopic("private/inbox"));
        assertEquals("app/acme/user/public/inbox", service.getChannelTopic("bob/inbox"));
        assertThrows(IllegalArgumentException.class, () -> service.getChannelTopic("a/b/c"));
        assertEquals("app/acme/event/score/+", service.makeEventTopic("score", "+"));
    }

    @Test
    public void theRingBufferWrapsAround() {
        RingBuffer<String> ring = new RingBuffer<>(3);
        ring.add("a");
        ring.add("b");
        ring.add("c");
        assertTrue(ring.isFull());
        assertEquals("a", ring.remove());
        ring.add("d");
        assertEquals(Arrays.asList("b", "c", "d"), new ArrayList<>(ring));
        assertEquals("b", ring.peek());
        assertFalse(ring.contains("a"));
    }
}
