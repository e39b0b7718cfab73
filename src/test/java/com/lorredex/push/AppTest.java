/*
 * Tests the client's app-level behaviour: badge counting, per-topic notification settings,
 * foreground and background tracking with its background timer, the actions the push service
 * accepts, client settings and the protected-apps dialog. Each test starts with an uninitialized
 * client from the base class and calls init() or connect() first. It then drives the Robolectric
 * activity, alarm manager and service host by hand. Conditions are polled with await() because the
 * service connects and reports on other threads.
 */
package com.lorredex.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Badge, notification settings, the app's lifecycle, the service's actions, settings and protected apps.
 */
public class AppTest extends PushTestCase {

    @Test
    public void theBadgeCountsInTheBackgroundAndResets() {
        // Only init() is called, so no activity exists and the client counts increments while in
        // the background.
        init();
        client.incBadge();
        client.incBadge();
        assertEquals(2, client.getBadge());
        // The last BadgeUpdate the recorder heard carries the same count, so increments are also
        // posted as events.
        assertEquals(2, events.last(BadgeUpdate.class).getBadge());
        client.resetBadge();
        assertEquals(0, events.last(BadgeUpdate.class).getBadge());
        // Once an activity is set up the client is in the foreground, and an increment there
        // leaves the badge at 0 after the reset above.
        foreground();
        client.incBadge();
        assertEquals(0, client.getBadge());
    }

    @Test
    public void notificationSettingsAreKeptAndSentWithTheInstallation() {
        connect("alice");
        client.updateNotificationSettings("news", "bell", false);
        // The gateway gets the installation update asynchronously, so the test polls until the
        // field appears rather than reading it once.
        await(() -> installation().get("notificationSettings") != null);
        Map<?, ?> news = (Map<?, ?>) ((Map<?, ?>) installation().get("notificationSettings")).get("news");
        // The alert flag, passed as false, reaches the gateway as the string "false" and not as a
        // boolean.
        assertEquals("false", news.get("alert"));
        assertEquals("bell", news.get("sound"));
        // The settings are also written to shared preferences under notificationSettings; only the
        // sound name is checked in the stored string.
        assertTrue(prefs().getString("notificationSettings", "").contains("bell"));
    }

    @Test
    public void theAppsLifecycleIsFollowed() {
        init();
        List<String> heard = new ArrayList<>();
        client.addAppListener(new AppListener() {
            @Override
            public void onBecameForeground(Class activityClass) {
                heard.add("foreground " + activityClass.getSimpleName());
            }

            @Override
            public void onBecameBackground() {
                heard.add("background");
            }
        });
        assertTrue(client.isBackground());
        foreground();
        assertTrue(client.isForeground());
        assertTrue(client.isFocused());
        // The first foreground counts as one launch.
        assertEquals(1, client.getAppLaunchCount());
        // After one host step the push service exists.
        host.step();
        assertNotNull(host.pushService());
        activity.pause();
        // Listeners hear the activity's simple class name on foreground and then a background call
        // on pause, in that order.
        assertEquals(Arrays.asList("foreground Activity", "background"), heard);

        // Going to the background schedules an alarm whose intent action is
        // BackgroundTimeExceeded; firing it by hand and stepping the host must leave no push
        // service.
        ShadowAlarmManager.ScheduledAlarm timer = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals("BackgroundTimeExceeded", shadowOf(timer.operation).getSavedIntent().getAction());
        shadowOf(alarms()).fireAlarm(timer);
        host.step();
        assertNull(host.pushService());

        // With sticky set, a resume and pause cycle schedules no background timer.
        client.setSticky(true);
        activity.resume().pause();
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        client.dismiss();
        activity.resume();
        // The count pins how many transitions the sticky cycle and the cycle after dismiss()
        // report in total.
        assertEquals(4, heard.size());
    }

    @Test
    public void serviceActionsDriveTheConnection() {
        connect("alice");
        // Each action is sent to the running service, and each state change is awaited because the
        // connection changes on another thread.
        PushService.performAction(app, "DISCONNECT");
        await(() -> !host.pushService().isConnected());
        PushService.performAction(app, "RECONNECT");
        await(() -> host.pushService().isConnected());
        PushService.performAction(app, "DISCONNECT");
        await(() -> !host.pushService().isConnected());
        // After a DISCONNECT, a connectivity broadcast alone must bring the connection back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> host.pushService().isConnected());

        // The keep-alive is found through its scheduled alarm. After it fires, the service must
        // have handled KEEP_ALIVE and scheduled a new alarm, told apart from the old one by
        // identity.
        ShadowAlarmManager.ScheduledAlarm keepAlive = alarm("KEEP_ALIVE");
        shadowOf(alarms()).fireAlarm(keepAlive);
        await(() -> host.pushActions().contains("KEEP_ALIVE") && alarm("KEEP_ALIVE") != null && alarm("KEEP_ALIVE") != keepAlive);
        assertTrue(host.pushService().isConnected());

        // a RESTART while a connect is in progress leaves the connect to that one
        PushService.performAction(app, "DISCONNECT");
        await(() -> !host.pushService().isConnected());
        // The overridden AsyncTask executor collects the tasks that START and RESTART queue
        // instead of running them, so both are pending at once. The executor is restored before
        // the tasks are run by hand.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        PushService.performAction(app, "START");
        PushService.performAction(app, "RESTART");
        host.step();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Clearing the recorder first means the frequency check counts only events from running
        // the queued tasks.
        events.seen.clear();
        for (Runnable task : tasks) {
            task.run();
        }
        assertTrue(host.pushService().isConnected());
        // Exactly one CONNECTED event shows that the two queued tasks did not both make a
        // connection.
        assertEquals(1, Collections.frequency(events.seen, ConnectionStatus.CONNECTED));
    }

    AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarm that starts PushService with that action, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Matches the action of the intent saved in each alarm's PendingIntent; the first match in
        // scheduled order is returned.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void settingsChangeHowTheClientWorks() {
        // A fixed ANDROID_ID is put in place before init, so the client sees it from the start.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // With development off, the broker URI checked below replaces the BROKER address that
        // init() passes.
        init().setDevelopment(false);
        client.setClientVersion("2.1");
        HashMap<String, Object> info = new HashMap<>();
        info.put("plan", "gold");
        client.setUserInfo(info);
        connect("alice");
        assertEquals("ssl://acme.push.service.example:4443", PushService.connection.client.getServerURI());
        assertEquals("2.1", installation().get("clientVersion"));
        assertEquals("gold", ((Map<?, ?>) installation().get("userInfo")).get("plan"));
        // The userId stored in preferences differs from the plain name while getUserId() still
        // returns it, so the id is kept in another form on disk.
        assertNotEquals("alice", prefs().getString("userId", null));
        assertEquals("alice", client.getUserId());
    }

    @Test
    public void protectedAppSettingsShowWhereTheDeviceHasThem() {
        init();
        // The manufacturer set through ShadowBuild decides support: one manufacturer string
        // reports none and the other reports it.
        ShadowBuild.setManufacturer("Google");
        assertFalse(client.hasProtectedAppSupport());
        ShadowBuild.setManufacturer("HUAWEI");
        assertTrue(client.hasProtectedAppSupport());
        Intent protect = new Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        // Makes the manufacturer's protect activity intent resolvable in the package manager
        // before the dialog is requested.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(protect, new ResolveInfo());
        // A fully set-up activity is passed because the dialog is shown on it and must report
        // isShowing().
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        client.showProtectedAppSettings(shown, "Acme", "Protected apps", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Protected apps", shadowOf(dialog).getTitle());
    }
}
