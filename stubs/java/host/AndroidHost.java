/*
 * Stand-in for the Android system's part that Robolectric does not play for services: it creates
 * PushService and RegistrationIntentService when the library starts them and delivers their intents,
 * hands PushService's binder to bindService, lists PushService as running for ActivityManager, keeps
 * whether it asked to be sticky, destroys it when it stops itself, and idles the main looper, where
 * AsyncTask results and REST replies arrive. The device has Play services: its package is installed.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lorredex.push.PushService;
import com.lorredex.push.service.RegistrationIntentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public final class AndroidHost {

    private final Application app;
    private final ShadowApplication shadowApp;
    private final List<String> pushActions = new ArrayList<>();
    private ServiceController<PushService> pushService;
    private int startId;
    private int startMode;

    public AndroidHost(Application app) {
        this.app = app;
        this.shadowApp = shadowOf(app);
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    public PushService pushService() {
        return pushService == null ? null : pushService.get();
    }

    /** The actions PushService was started with, in order. */
    public List<String> pushActions() {
        return pushActions;
    }

    /** Whether the system would start PushService again after killing it: its last start said so. */
    public boolean pushServiceSticky() {
        return startMode == Service.START_STICKY;
    }

    /** Runs what is due on the main thread and delivers the intents of the services started meanwhile. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(PushService.class.getName())) {
                startPushService(intent);
            } else if (name.equals(RegistrationIntentService.class.getName())) {
                Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent().destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Steps until the condition holds; false when it still does not after the timeout. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** What the system does when the service stops or is killed. */
    public void destroyPushService() {
        if (pushService == null) {
            return;
        }
        pushService.destroy();
        pushService = null;
        shadowApp.setComponentNameAndServiceForBindService(null, null);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    private void startPushService(Intent intent) {
        if (pushService == null) {
            pushService = Robolectric.buildService(PushService.class, intent).create();
            ComponentName name = new ComponentName(app, PushService.class);
            shadowApp.setComponentNameAndServiceForBindService(name, pushService.get().onBind(intent));
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(am).setServices(Collections.singletonList(info));
        }
        pushActions.add(intent.getAction());
        startMode = pushService.get().onStartCommand(intent, 0, ++startId);
        if (shadowOf(pushService.get()).isStoppedBySelf()) {
            destroyPushService();
        }
    }
}
