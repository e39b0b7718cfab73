/*
 * Tests the rules for channel names and how the client and service behave on a device without Play
 * services.
 */
package com.lorredex.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Channel names, and a device without Play services.
 */
public class RulesTest extends PushTestCase {

    @Test
    public void channelNamesFollowTheirConventions() {
        init();
        // A registration always has private/default; "public/news" is listed as "news", and a bare
        // name stays as given.
        client.register("alice", new String[]{"private/inbox", "public/news", "sports"});
        assertEquals(new HashSet<>(Arrays.asList("private/default", "private/inbox", "news", "sports")),
                new HashSet<>(Arrays.asList(client.getSubscriptions())));
        PushService.performAction(app, "START");
        host.step();
        PushService service = host.pushService();
        assertEquals("app/acme/user/alice/inbox", service.getChannelTopic("private/inbox"));
        // A channel under another subject, such as bob/inbox, maps to the public user's topic.
        assertEquals("app/acme/user/public/inbox", service.getChannelTopic("bob/inbox"));
        // Names with three or more segments are rejected.
        assertThrows(IllegalArgumentException.class, () -> service.getChannelTopic("a/b/c"));
    }

    @Test
    public void withoutPlayServicesTheServiceIsSticky() {
        // The host installs the Play services package, so it is removed before init to make the
        // device lack it.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        init();
        assertFalse(client.isGCMSupported());
        foreground();
        host.step();
        // Without Play services, the service's last start asks to be sticky.
        assertTrue(host.pushServiceSticky());
        client.register("alice");
        // Registering then shows an alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
