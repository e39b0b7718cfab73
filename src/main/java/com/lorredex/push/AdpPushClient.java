/*
 * Acts as the app-wide entry point of a push messaging client. A single instance, created by init
 * and fetched by get, keeps credentials and settings in one shared-preferences file, registers the
 * device as an installation on a REST backend through Adapter, and passes publish, subscribe,
 * event and status calls to PushService by binding to it briefly. Registration runs in steps:
 * register checks the user and merges topics, doRegister schedules updateRegistration on a
 * one-thread worker while the app is in the foreground, and RegistrationIntentService is started.
 * A RegistrationToken event caught by onEvent then saves the installation through ChannelSetup and
 * InstallationSave. ForegroundManager transitions drive launch counting, badge reset, starting
 * PushService and, unless sticky mode applies, a wake-up alarm after a stretch in the background.
 * EventBus carries state, badge and notification events between this class and its listeners.
 */
package com.lorredex.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import b.Adapter;
import b.Installation;
import b.Model;
import b.Repository;

import callbacks.ObjectCallback;

import com.lorredex.push.service.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import d.ModelProperties;

import e.Codes;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdpPushClient {
    public static final String TAG = AdpPushClient.class.getName();
    public static final String SDK_VERSION = "";
    public static final String PUSH_DELIVERY_RECEIVED_INTENT = "com.lorredex.push.client.DLVRECEIVE";
    public static final String PUSH_MSG_RECEIVED_INTENT = "com.lorredex.push.client.MSGRECEIVE";
    public static final String PUSH_MSG_RECEIVED_TOPIC = "com.lorredex.push.client.MSGRECVD_TOPIC";
    public static final String PUSH_MSG_RECEIVED_MSG = "com.lorredex.push.client.MSGRECVD_MSGBODY";
    public static final int PUSH_NOTIFICATION_UPDATE = 2;
    public static final String APPLICATION_LAUNCH = "AppLaunched";
    public static final String APPLICATION_LAUNCH_TS = "AppLaunchTs";
    public static final String ACTIVITY_KEY = "MainActivityClassName";
    /**
     * Set by init from the first context passed, just before the constructor runs, and readable
     * without an instance.
     */
    public static String packageName;
    /**
     * Static and never persisted. setSticky sets it, and while it is true shouldBeSticky returns
     * true whatever the noGCM flag holds, for the rest of the process.
     */
    private static boolean FORCE_STICKY = false;
    /**
     * Limit used by retryRegistrationBackoff. Once failed_tries passes 10, further failures
     * schedule nothing until _register sets the counter back to 0.
     */
    private static final int TOTAL_RETRIES = 10;
    /**
     * One thread runs both the 250 ms registration delay and every backoff retry, so these tasks
     * run one after another and never overlap.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Static, so the count survives across register calls until _register sets it back to 0.
     */
    static int failed_tries = 0;
    /**
     * Holds the ids of messages already shown as notifications and is built with capacity 200.
     * validateAndPopulate refills it from the notifs preference, addNotifiedMessage writes it
     * back, and hasNotified reads it.
     */
    private static Collection<String> notifs = new RingBuffer<String>(200);

    /**
     * Assigned only inside init's synchronized block. Until then get throws IllegalStateException.
     */
    private static AdpPushClient pushClientInstance = null;
    private Context context;
    /**
     * A HashSet, so handlers are visited in no fixed order. When several handlers return an
     * activity class, which one wins in notifyNewMessage and getNotifActivityClass is not defined.
     */
    Set<NotificationHandler> handlers = new HashSet<>();
    private Class activityClass;
    /**
     * Holds the last resumed activity, taken from the lifecycle callbacks or from
     * setCurrentActivity. checkPlayServices shows a resolution dialog only while this is non-null.
     */
    private Activity currentActivity;
    /**
     * Only _register assigns this field. doRegister, addTag and removeTag test the field and not
     * the stored userId, so in a new process they do nothing until register is called again.
     */
    private String userId;
    private String senderId;
    private String appId;
    private String apiKey;
    private Adapter adapter;
    private HashMap<String, Object> userInfo = new HashMap<>();
    /**
     * Subscribed topics in the stored convention: public/x for public channels and a bare name for
     * private ones. Startup replaces it from the topics preference, and subscribe, unsubscribe and
     * _register rewrite it.
     */
    private String[] channels = {"default"};
    /**
     * Maps each topic to an object with sound and alert. It is loaded from and saved to the
     * notificationSettings preference as a JSON string.
     */
    private JSONObject notificationSettings;
    private ForegroundManager foreground;
    /**
     * Stays true from construction until the first foreground callback, so launch stats and the
     * LAUNCH event happen once per instance.
     */
    private boolean isFreshStart = false;
    /**
     * Cleared by _register and checked by the delayed task in doRegister, which stops when it is
     * true.
     */
    boolean registeredOnce = false;
    /**
     * Guard that keeps doRegister from queuing a second registration while one is pending. The
     * delayed task clears it only on its early-return paths.
     */
    boolean registering = false;
    /**
     * The initializer value does not last: initializeAdapter overwrites this field from the useDev
     * preference, whose default is true.
     */
    private boolean useDev = true;
    /**
     * Carries the restartService flag from updateRegistration to ChannelSetup.onPostExecute, which
     * passes it to saveInstallation and then clears it.
     */
    private boolean restartServiceState = false;
    EventBus eventBus = EventBus.getDefault();
    /**
     * -1 means no icon was set. getNotificationIcon then falls back to the application icon.
     */
    private int notificationIcon = -1;
    private int notificationIconSilhouette = -1;

    private AdpPushClient(Context context, Class cls,
                          String appId, String apiKey,
                          String usr, String pass) {
        Log.i(TAG, "Creating a new AdpPushClient instance");
        try {
            // Loads AsyncTask on the thread that calls init, so its static setup runs there. On
            // older platform versions AsyncTask's internal handler binds to the looper of the
            // thread that first loads the class.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        // Read by the first onBecameForeground callback, which clears it after counting the
        // launch.
        isFreshStart = true;
        // Must run first. It stores the context that getSharedPreferences and encrypt need, and it
        // throws IllegalArgumentException on missing or malformed arguments before anything is
        // registered on the bus.
        validateAndPopulate(context, cls, appId, apiKey, usr, pass);
        // Subscribes this instance's onEvent methods for NotificationIntent and RegistrationToken.
        // dismiss undoes this.
        eventBus.register(this);

        // The noGCM flag has to be written before shouldBeSticky is called below, because
        // shouldBeSticky reads it through isGCMSupported.
        if (!checkPlayServices()) {
            getSharedPreferences().edit().putBoolean(
                    "noGCM", true).apply();
            Log.w(TAG, "No valid Google Play Services found.");
        } else {
            getSharedPreferences().edit().putBoolean(
                    "noGCM", false).apply();
        }

        // Posted only when sticky mode applies and the device manufacturer matches one of the
        // names checked in hasProtectedAppSupport.
        if (shouldBeSticky() && hasProtectedAppSupport()) {
            eventBus.post(AppState.PROTECTED_GRANT_NEEDED);
        }

        // The listener added below runs on every transition between foreground and background for
        // as long as the instance lives, or until dismiss removes it.
        foreground = ForegroundManager.get(getApplicationContext());
        foreground.addListener(new AppListener() {
            @Override
            public void onBecameForeground(final Class activityClass) {
                // First foreground after construction: counts a launch, announces it, and tries to
                // register. doRegister returns at once if no userId field has been set yet.
                if (isFreshStart) {
                    updateLaunchStats();
                    eventBus.post(AppState.LAUNCH);
                    doRegister();
                    isFreshStart = false;
                }
                // Each return to the foreground clears the badge and all shown notifications, then
                // asks PushService to start.
                resetBadge();
                PushService.performAction(getApplicationContext(), "START");
                // In non-sticky mode the alarm set on the last background transition is cancelled,
                // so the timeout only fires after an unbroken stretch in the background.
                if (!shouldBeSticky()) {
                    resetBackgroundTimer();
                }
            }

            @Override
            public void onBecameBackground() {
                // Sticky mode skips the timer, so PushService is never sent the
                // BackgroundTimeExceeded action from here.
                if (!shouldBeSticky()) {
                    startBackgroundTimer();
                }
            }
        });

        // The cast fails with ClassCastException when init was given a context that is not the
        // Application. The exception is swallowed, and currentActivity then changes only through
        // setCurrentActivity.
        try {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Only the resumed callback does work. It keeps the activity for Play Services
                    // error dialogs.
                    currentActivity = activity;
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        } catch (Exception e) {

        }
        // Runs after validateAndPopulate has set appId, which initializeAdapter uses to build the
        // secure host name.
        initializeAdapter();
    }

    /**
     * Double-checked creation: the first call builds the instance, and every later call returns
     * it, ignoring the arguments it was given.
     */
    public static AdpPushClient init(Context context, Class cls, String appId, String apiKey, String usr, String pass) {
        if (pushClientInstance == null) {
            synchronized (AdpPushClient.class) {
                if (pushClientInstance == null) {
                    // packageName is set before the constructor runs, so code the constructor
                    // reaches can already read it.
                    packageName = context.getPackageName();
                    pushClientInstance = new AdpPushClient(context, cls, appId, apiKey, usr, pass);
                }
            }
        }
        return pushClientInstance;
    }

    /**
     * Throws instead of returning null, so every static path that calls it, such as incBadge and
     * ChannelSetup, needs init to have run in this process.
     */
    public static synchronized AdpPushClient get() {
        if (pushClientInstance != null) {
            return pushClientInstance;
        }
        throw new IllegalStateException("AdpPushClient not initialized yet, please" +
                " first call AdpPushClient.get with parameters");
    }

    /**
     * Checks only the in-memory buffer, which validateAndPopulate seeded from preferences.
     */
    static boolean hasNotified(String id) {
        return notifs.contains(id);
    }

    /**
     * Chooses the REST base URL, broker host and broker port, saves them, and replaces the
     * adapter. The cases override each other in order: secure, then dev, then dev with secure.
     * With useSecure true and useDev false, appId shop gives host shop. plus the base host, https
     * on 443, and broker port 4443. With useDev true, the sandbox host wins whatever the app id
     * is.
     */
    private void initializeAdapter() {
        String restApi = "http://" + PushConstants.host + ":80/api/";
        String currentHost = PushConstants.host;
        String currentPortBroker = ":1880";
        // Re-read on every call, so setDevelopment has to store the preference before calling this
        // method.
        useDev = getSharedPreferences().getBoolean("useDev", true);
        // useSecure is declared near setSecure with initializer true. Field initializers run
        // before the constructor body, so it already holds true on the first call.
        if (useSecure) {
            String appSubDomain = "";
            if (!appId.equalsIgnoreCase("chabok-demo") && !appId.equalsIgnoreCase("adp-nms-push") && !appId.equalsIgnoreCase("chabok-demo")) {
                // The prefix is the text before the first -demo. For example, shop-demo and shop
                // both give shop. as the prefix.
                appSubDomain = appId.split("-demo")[0] + ".";
            }
            restApi = "https://" + appSubDomain + PushConstants.host + ":443/api/";
            currentHost = appSubDomain + PushConstants.host;
            currentPortBroker = ":4443";
        }

        // Dev mode replaces the secure choice made above. The next block restores TLS for dev when
        // useSecure is also set.
        if (useDev) {
            restApi = "http://sandbox.push-gateway.example:80/api/";
            currentHost = "sandbox.push-gateway.example";
            currentPortBroker = ":1880";
        }

        if (useDev && useSecure) {
            restApi = "https://sandbox.push-gateway.example:443/api/";
            currentHost = "sandbox.push-gateway.example";
            currentPortBroker = ":4443";
        }

        // Host, port and the secure flag go into the shared preferences file, so the broker
        // settings outlive this instance.
        getSharedPreferences().edit().putString("host", currentHost).
                putString("port", currentPortBroker).
                putBoolean("useSecure", useSecure).apply();

        // Each call builds a new Adapter, so any repository created from the old adapter keeps the
        // old URL.
        adapter = new Adapter(getApplicationContext(), restApi);
        adapter.setAccessToken(apiKey);
    }


    /**
     * Checks the constructor arguments and copies them into fields and preferences, then restores
     * cached topics, notification settings and notified ids. The writes happen in order, so an
     * exception thrown by a later check leaves the earlier values stored.
     */
    private void validateAndPopulate(Context context,
                                     Class cls,
                                     String appId,
                                     String apiKey,
                                     String usr, String pass) {
        if (context == null) {
            throw new IllegalArgumentException("No Context passed, PushClient needs your application context");
        }
        // Has to be assigned before any getSharedPreferences or encrypt call below, since both
        // read this context.
        this.context = context;
        if (cls == null) {
            throw new IllegalArgumentException("No Handler Activity Class passed, PushClient needs a work on a activity");
        }
        this.activityClass = cls;
        // Saves the handler activity's class name so that it can be read back from the preferences
        // file.
        getSharedPreferences().edit().putString(ACTIVITY_KEY, getActivityClass().getName()).apply();

        if (usr == null) {
            throw new IllegalArgumentException("Please provide your username");
        }
        // Username and password are stored encrypted with encrypt, which falls back to plain text
        // if the cipher fails.
        getSharedPreferences().edit().putString("username", encrypt(usr)).apply();
        if (pass == null) {
            throw new IllegalArgumentException("Please provide your password");
        }
        getSharedPreferences().edit().putString("password", encrypt(pass)).apply();

        if (appId == null) {
            throw new IllegalArgumentException("Pleas provide your application ID");
        }
        String[] tokens;
        // The id must split into exactly two parts. For example, shop/12345 gives appId shop and
        // senderId 12345, while shop or a/b/c throw.
        if ((tokens = appId.split("/")).length != 2) {
            throw new IllegalArgumentException("Application ID should be in `app-name/number` format");
        }
        this.appId = tokens[0];

        this.apiKey = apiKey;

        this.senderId = tokens[1];

        getSharedPreferences().edit().putString("applicationId", encrypt(this.appId)).apply();
        getSharedPreferences().edit().putString("senderId", encrypt(senderId)).apply();
        // On first start there is no topics set, so channels stays as the single entry default.
        Set<String> cache = getSharedPreferences().getStringSet("topics", new HashSet<String>(Arrays.asList(channels)));
        channels = cache.toArray(new String[cache.size()]);

        String notifStr = getSharedPreferences().getString("notificationSettings", null);
        if (notifStr != null) {
            // A stored string that is not valid JSON leaves notificationSettings null, so no
            // settings are sent with the installation.
            try {
                notificationSettings = new JSONObject(notifStr);
            } catch (JSONException e) {
                // unreadable settings stay unset
            }
        }

        Set<String> notifCache = getSharedPreferences().getStringSet("notifs", null);
        // Restores the ids of already-notified messages, so a restart does not show the same
        // message again.
        if (notifCache != null) {
            notifs.addAll(notifCache);
        }
    }

    /**
     * Cancels the alarm that is scheduled when the app
     * goes to the background.
     */
    private void resetBackgroundTimer() {
        // cancel matches any alarm whose PendingIntent equals the one from getBackgroundIntent,
        // meaning the same service class, action and request code 0.
        final AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        am.cancel(getBackgroundIntent());
    }

    /**
     * Schedules the BackgroundTimeExceeded action for PushService 170000 ms, which is 170 s, after
     * the app goes to the background. The elapsed-realtime wakeup clock counts time asleep and
     * wakes the device.
     */
    private void startBackgroundTimer() {
        final AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        PendingIntent bi = getBackgroundIntent();

        // Before KitKat, set fires at the exact time. From KitKat on, set may be batched, so
        // setExact is used to keep the timeout exact.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 170000, // background timeout
                    bi
            );
            return;
        }

        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 170000, // background timeout
                bi
        );
    }

    /**
     * Both the start and cancel paths build the intent here, so they produce equal PendingIntents.
     * With flags 0, an existing matching PendingIntent is reused.
     */
    private PendingIntent getBackgroundIntent() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), PushService.class);
        intent.setAction("BackgroundTimeExceeded");
        return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }

    /**
     * EventBus delivers NotificationIntent events here. In the background it asks PushService
     * whether the messageId was already received and posts a NotificationEvent carrying that flag.
     * Lookup failures are ignored.
     */
    public void onEvent(final NotificationIntent gcmMessage) {
        Log.w(TAG, "New GCM message (foreground:" + isForeground() + "): " + gcmMessage.getIntent().getExtras());
        // In the foreground the message is dropped, and nothing is posted.
        if (isForeground()) {
            Log.w(TAG, "How is this happening...!? we are in " +
                    "foreground, so ignore GCM message");
            return;
        }
        final AdpPushClient that = this;
        isReceivedMessage(gcmMessage.getIntent().getExtras().getString("messageId"), new Callback() {
            @Override
            public void onSuccess(Object o) {
                boolean isReceived = (Boolean) o;
                eventBus.post(new NotificationEvent(that, gcmMessage.getIntent(), true, isReceived));
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * Checks for slashes, then sends the given message through PushService. Bind flags 0 omit
     * BIND_AUTO_CREATE, so onServiceConnected runs only once the service has been started. The
     * service is unbound right after the single publish call.
     */
    public void publish(final PushMessage message, final Callback clbk) {
        if (message.getUser().contains("/") || message.getChannel().contains("/")) {
            clbk.onFailure(new Throwable("Channel or user should not contain slashes"));
            return;
        }
        //Connect to the service
        Intent intent = new Intent(getApplicationContext(), PushService.class);
        getApplicationContext().bindService(intent,
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName className,
                                                   IBinder binder) {
                        //Get the LocalService instance
                        PushService brokerService =
                                (PushService) ((PushService.LocalBinder) binder).getService();
                        //Publish the message
                        try {
                            // The result is reported through BooleanCallbackForwarder. Exceptions
                            // thrown synchronously go to the callback's onFailure instead.
                            brokerService.publish(message, new BooleanCallbackForwarder(clbk));
                        } catch (Exception e) {
                            clbk.onFailure(e);
                        }
                        //Unbind from the service
                        getApplicationContext().unbindService(this);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                    }
                },
                0);

    }

    /**
     * Builds a message with a random UUID id and the current time as createdAt, with no user set,
     * then sends it as the overload above does.
     */
    public void publish(final String channel, final String text, final Callback clbk) {
        if (channel.contains("/")) {
            clbk.onFailure(new Throwable("Channel should not contain slashes"));
            return;
        }
        //Connect to the service
        Intent intent = new Intent(getApplicationContext(), PushService.class);
        getApplicationContext().bindService(intent,
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName className,
                                                   IBinder binder) {
                        //Get the LocalService instance
                        PushService brokerService =
                                (PushService) ((PushService.LocalBinder) binder).getService();
                        //Publish the message
                        try {
                            PushMessage message = new PushMessage();
                            message.setId(UUID.randomUUID().toString());
                            message.setCreatedAt(System.currentTimeMillis());
                            message.setBody(text);
                            message.setChannel(channel);
                            brokerService.publish(message, new BooleanCallbackForwarder(clbk));
                        } catch (Exception e) {
                            clbk.onFailure(e);
                        }
                        //Unbind from the service
                        getApplicationContext().unbindService(this);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                    }
                },
                0);

    }

    /**
     * Same as the channel-only overload, but sets the recipient user as well, and both user and
     * channel are checked for slashes.
     */
    public void publish(final String user, final String channel, final String text, final Callback clbk) {
        if (channel.contains("/") || user.contains("/")) {
            clbk.onFailure(new Throwable("Channel or user should not contain slashes"));
            return;
        }
        //Connect to the service
        Intent intent = new Intent(getApplicationContext(), PushService.class);
        getApplicationContext().bindService(intent,
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName className,
                                                   IBinder binder) {
                        //Get the LocalService instance
                        PushService brokerService =
                                (PushService) ((PushService.LocalBinder) binder).getService();
                        //Publish the message
                        try {
                            PushMessage message = new PushMessage();
                            message.setId(UUID.randomUUID().toString());
                            message.setCreatedAt(System.currentTimeMillis());
                            message.setBody(text);
                            message.setChannel(channel);
                            message.setUser(user);
                            brokerService.publish(message, new BooleanCallbackForwarder(clbk));
                        } catch (Exception e) {
                            clbk.onFailure(e);
                        }
                        //Unbind from the service
                        getApplicationContext().unbindService(this);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                    }
                },
                0);

    }

    @SuppressWarnings("SameParameterValue")
    void publishMessageEvent(final String subject, final String messageId) {
        try {
            JSONObject p = new JSONObject();
            p.put("ts", System.currentTimeMillis());
            emit(subject, messageId, p, false, false);
        } catch (Exception e) {
            Log.e(TAG, "Couldnt publish message event " + messageId, e);
        }
    }

    /**
     * Shorthand for publishEvent with live and stateful both false.
     */
    public void publishEvent(String event, final JSONObject data) {
        publishEvent(event, data, false, false);
    }

    public void publishEvent(String event, final JSONObject data, final boolean live) {
        publishEvent(event, data, live, false);
    }

    /**
     * Adds createdAt if it is missing or 0 and always sets a fresh random id; both changes are
     * made to the caller's JSONObject in place. Without an installation id the event is held back
     * until a later connection.
     */
    public void publishEvent(String event, final JSONObject data, final boolean live, final boolean stateful) {
        try {
            //making sure event has createdAt
            if (data.optLong("createdAt", 0) == 0) {
                data.put("createdAt", System.currentTimeMillis());
            }
            data.put("id", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Broker Service might not be connected yet
        if (getInstallationId() == null) {
            // A one-shot subscriber waits for ConnectionStatus.CONNECTED, replays the call, and
            // unregisters itself. The replay runs this method again, so the id is overwritten with
            // a new UUID.
            eventBus.register(new Object() {
                public void onEvent(ConnectionStatus status) {
                    if (status == ConnectionStatus.CONNECTED) {
                        publishEvent(event, data, live, stateful);
                        eventBus.unregister(this);
                    }
                }
            });
            return;
        }
        // The installation id is the topic subject, so each device publishes events under its own
        // id.
        emit(event, getInstallationId(), data, live, stateful);
    }

    /**
     * Turns data into a string, or an empty payload when data is null, and hands it to
     * PushService.publishReliably on the topic built by makeEventTopic. The bind uses flags 0, so
     * nothing happens until the service is running.
     */
    private void emit(final String event, final String subject, JSONObject data,
                      final boolean live, final boolean stateful) {
        String payload = "";
        if (data != null) {
            payload = data.toString();
        }
        final String finalPayload = payload;
        Intent intent = new Intent(getApplicationContext(), PushService.class);

        getApplicationContext().bindService(intent,
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName className,
                                                   IBinder binder) {
                        //Get the LocalService instance
                        PushService brokerService =
                                (PushService) ((PushService.LocalBinder) binder).getService();
                        //Publish
                        brokerService.publishReliably(brokerService.makeEventTopic(event, subject), finalPayload, live, stateful, new ReliablePublishCallback(brokerService));
                        //Unbind from the service
                        getApplicationContext().unbindService(this);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                    }
                },
                0);
    }

    /**
     * Binds to PushService only to make sure the service exists. The check itself calls the static
     * containsReceivedId, and the binder result is discarded.
     */
    private void isReceivedMessage(final String messageId, final Callback clbk) {
        Intent intent = new Intent(getApplicationContext(), PushService.class);
        getApplicationContext().bindService(intent,
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        ((PushService.LocalBinder) binder).getService();
                        clbk.onSuccess(PushService.containsReceivedId(messageId));
                        getApplicationContext().unbindService(this);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                    }
                },
                0);
    }

    /**
     * Reports DISCONNECTED at once when PushService is not running, without binding. Otherwise it
     * asks the bound service for its status.
     */
    public void getStatus(final Callback<ConnectionStatus> clbk) {
        if(!PushService.isRunning(getApplicationContext())) {
            clbk.onSuccess(ConnectionStatus.DISCONNECTED);
            return;
        }

        Intent intent = new Intent(getApplicationContext(), PushService.class);
        getApplicationContext().bindService(intent,
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        //Get the LocalService instance
                        PushService brokerService =
                                (PushService) ((PushService.LocalBinder) binder).getService();

                        //Call the method
                        clbk.onSuccess(brokerService.getStatus());

                        //Unbind from the service
                        getApplicationContext().unbindService(this);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                        Log.e(TAG, "Error connecting to service " + className);
                        // Reported as success with DISCONNECTED, so callers receive a status and
                        // never a failure from this method.
                        clbk.onSuccess(ConnectionStatus.DISCONNECTED);
                    }
                },
                0);
    }

    /**
     * Shorthand for a subscription with live set to false, which is stored and synced to the
     * installation.
     */
    public void subscribe(final String channel, final Callback clbk) {
        subscribe(channel, false, clbk);
    }

    /**
     * A non-live subscription is saved locally, pushed to the installation record, and registered
     * with the token service for public channels, then subscribed on the broker. A live
     * subscription goes only to the broker and is not remembered.
     */
    public void subscribe(final String channel, final boolean live, final Callback clbk) {
        if (!live) {
            Set<String> cache = new HashSet<>(Arrays.asList(channels));
            // For example, news is stored as public/news, private/alerts as alerts, and
            // public/news unchanged.
            cache.add(convertChannelName2OldConvention(channel));
            getSharedPreferences().edit().putStringSet("topics", cache).apply();
            channels = cache.toArray(new String[cache.size()]);

            // An empty property map still sends the updated channels, because updateInstallation
            // sets the subscriptions from the field.
            updateInstallation(new HashMap<String, Object>());


            // True for public/ names and for names with no prefix, so only private/ channels skip
            // RegistrationIntentService.
            if (channel.startsWith("public/") || (!channel.startsWith("private/"))) {
                RegistrationIntentService.subscribe(channel, getApplicationContext());
            }
        }
        //Connect to the service
        Intent intent = new Intent(getApplicationContext(), PushService.class);
        getApplicationContext().bindService(intent,
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        //Get the LocalService instance
                        PushService brokerService =
                                (PushService) ((PushService.LocalBinder) binder).getService();
                        //Call the method
                        brokerService.subscribeChannel(channel, live, clbk);
                        //Unbind from the service
                        getApplicationContext().unbindService(this);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                        Log.e(TAG, "Error connecting to service " + className);
                        // Reported as a failure, unlike getStatus, which reports a disconnect as
                        // success.
                        clbk.onFailure(new Exception("Push Disconnected"));
                    }
                },
                0);
    }

    /**
     * Maps a caller's channel name to the stored form. For example, private/alerts gives alerts,
     * public/news stays public/news, and news gives public/news. convertChannelName2NewConvention
     * maps these back.
     */
    private String convertChannelName2OldConvention(String topic) {
        if (topic.startsWith("private/")) {
            return topic.substring(topic.indexOf("/") + 1);
        } else if (topic.startsWith("public/")) {
            return topic;
        } else {
            return "public/" + topic;
        }
    }

    /**
     * Removes the channel from the stored set and the installation on every call, then removes it
     * from the token service for public channels and from the broker if connected. There is no
     * live flag here, so it always changes the stored set.
     */
    public void unsubscribe(final String channel, final Callback clbk) {
        Set<String> cache = new HashSet<>(Arrays.asList(channels));
        cache.remove(convertChannelName2OldConvention(channel));
        getSharedPreferences().edit().putStringSet("topics", cache).apply();
        channels = cache.toArray(new String[cache.size()]);

        updateInstallation(new HashMap<String, Object>());

        // The same public-or-unprefixed rule as in subscribe, so it stays consistent with what
        // that method registered.
        if (channel.startsWith("public/") || (!channel.startsWith("private/"))) {
            RegistrationIntentService.unsubscribe(channel, getApplicationContext());
        }
        Intent intent = new Intent(getApplicationContext(), PushService.class);
        getApplicationContext().bindService(intent,
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        //Get the LocalService instance
                        PushService brokerService =
                                (PushService) ((PushService.LocalBinder) binder).getService();
                        //Get the publish lock
                        synchronized (PushService.class) {
                            //Check we're connected
                            if (!brokerService.isConnected()) {
                                // A disconnected broker fails the callback, but the local and
                                // installation removal above has already happened.
                                clbk.onFailure(new Exception("Not Connected"));
                            } else {
                                //Unsubscribe
                                final String topic = brokerService.getChannelTopic(channel);
                                // Unsubscribing runs off the main thread on the shared AsyncTask
                                // pool, while the PushService class lock is held only while the
                                // task is started.
                                new UnsubscribeChannelTask(brokerService, topic, clbk).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
                            }
                        }
                        //Unbind from the service
                        getApplicationContext().unbindService(this);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                        Log.e(TAG, "Error connecting to service " + className);
                        clbk.onFailure(new Exception("Push Disconnected"));
                    }
                },
                0);
    }


    /**
     * Replaces one topic's sound and alert settings, saves the whole map as JSON, and sends it
     * with the installation. A JSONException leaves the preference and the installation unchanged.
     */
    public void updateNotificationSettings(String topic, String sound, boolean alert) {
        if (notificationSettings == null) {
            notificationSettings = new JSONObject();
        }
        JSONObject setting = new JSONObject();
        // Removing the old entry first makes the new object replace it completely.
        notificationSettings.remove(topic);
        try {
            setting.put("sound", sound);
            setting.put("alert", alert);
            notificationSettings.put(topic, setting);
            getSharedPreferences().edit().putString("notificationSettings", notificationSettings.toString()).apply();

            HashMap<String, Object> properties = new HashMap<>();
            //Add additional properties
            HashMap notifications = getNotificationSettings();
            if (notifications != null) {
                properties.put("notificationSettings", notifications);
            }
            updateInstallation(properties);
        } catch (JSONException e) {
            // not stored
        }
    }

    /**
     * Registering is guarded, so adding the same object twice is a no-op rather than an EventBus
     * error.
     */
    public AdpPushClient addListener(final Object o) {
        if (!eventBus.isRegistered(o)) {
            eventBus.register(o);
        }
        return this;
    }

    /**
     * Posts any object to every subscriber on the default bus, including this client's own onEvent
     * methods.
     */
    public AdpPushClient notify(final Object o) {
        if (eventBus != null) {
            eventBus.post(o);
        }
        return this;
    }

    public AdpPushClient removeListener(final Object o) {
        if (eventBus.isRegistered(o)) {
            eventBus.unregister(o);
        }
        return this;
    }

    /**
     * Alias of addListener.
     */
    public AdpPushClient setPushListener(Object o) {
        return addListener(o);
    }

    /**
     * Alias of removeListener.
     */
    public AdpPushClient removePushListener(Object o) {
        return removeListener(o);
    }

    /**
     * Registers with no extra topics, so the stored topics are kept as they are.
     */
    public AdpPushClient register(String user) {
        return _register(user, new String[0]);
    }

    public AdpPushClient register(String user, String[] topics) {
        return _register(user, topics);
    }

    private AdpPushClient reRegister(String user) {
        return reRegister(user, new String[0]);
    }

    /**
     * Drops the current installation and stored user data, then registers the new user. unregister
     * removes userId from preferences, so the nested _register sees no old user and does not loop.
     */
    private AdpPushClient reRegister(String user, String[] topics) {
        unregister();
        register(user, topics);
        return this;
    }

    /**
     * Checks the user, switches to reRegister when a different user is stored, merges the topics
     * into the stored set, and schedules registration. It throws IllegalArgumentException for a
     * missing, null-named or invalid user.
     */
    private AdpPushClient _register(String user, String[] topics) {
        // Rejects null, blank text and the literal word null, even with spaces around it.
        if (user == null || user.trim().equals("") || user.trim().equals("null")) {
            throw new IllegalArgumentException("Please provide a user ID to register with Nimbus server: " + user);
        }

        if (!isValid(user)) {
            throw new IllegalArgumentException("User ID is not valid: " + user);
        }

        // A pending registration makes further calls no-ops, and the topics passed are not merged.
        if (registering) {
            Log.w(TAG, "Already in registering...");
            return this;
        }

        String oldUser = getUserId();
        // The user comparison ignores case, so Alice and alice count as the same user and no
        // re-registration happens.
        if (oldUser != null && !user.equalsIgnoreCase(oldUser)) {
            return reRegister(user, topics);
        }

        // Cleared so the delayed task in doRegister goes on to updateRegistration.
        registeredOnce = false;
        this.userId = user;
        getSharedPreferences().edit().putString("userId", encrypt(this.userId)).apply();

        // Topics are converted before merging. For example, channels [default] with topics [news]
        // gives the stored set [default, public/news], and the set is then marked dirty.
        Set<String> cache = new HashSet<>(Arrays.asList(this.channels));
        boolean hasNewSubs = false;
        List<String> topicsList = new ArrayList<>();
        for (String t : topics) {
            String topic = convertChannelName2OldConvention(t);
            topicsList.add(topic);
            if (!cache.contains(topic)) {
                hasNewSubs = true;
            }
        }
        cache.addAll(topicsList);

        // The dirty flag is set only when a topic was added that was not already stored.
        if (hasNewSubs) {
            makeSubsDirty();
        }

        getSharedPreferences().edit().putStringSet("topics", cache).apply();
        this.channels = cache.toArray(new String[cache.size()]);
        // A new registration gets the full retry budget again.
        failed_tries = 0;

        // Play Services are checked again, so the noGCM flag, and with it sticky mode, reflects
        // the device state at each registration.
        if (!checkPlayServices()) {
            getSharedPreferences().edit().putBoolean(
                    "noGCM", true).apply();
            Log.w(TAG, "No valid Google Play Services found.");
        } else {
            getSharedPreferences().edit().putBoolean(
                    "noGCM", false).apply();
        }

        doRegister();
        return this;
    }

    /**
     * Accepts 3 to 32 characters with no whitespace, #, +, /, * or backslash. For example, ab and
     * john doe are rejected, and john_doe is accepted.
     */
    private boolean isValid(String user) {
        if (TextUtils.isEmpty(user)) return false;
        if (user.length() < 3 || user.length() > 32) return false;
        // The / character separates channel name parts, and + is the default recipient in
        // subscribeEvent, so both are kept out of user ids.
        String REGEX = ".*(\\s|#|\\+|/|\\*|\\\\).*";
        return !user.matches(REGEX);
    }

    /**
     * Registers without asking for a service restart.
     */
    private void doRegister() {
        doRegister(false);
    }

    /**
     * Starts one registration attempt 250 ms later on the worker thread, unless the attempt is
     * already done or the app has left the foreground by then.
     */
    private void doRegister(final boolean restartService) {

        // The field, not the preference, is tested here. See the userId field.
        if (userId == null) {
            Log.e(TAG, "userId not initialized yet");
            return;
        }

        if (registering) {
            return;
        }
        registering = true;
        // The adapter is rebuilt so that dev or secure changes since the last call take effect
        // before the installation is built.
        initializeAdapter();

        worker.schedule(new Runnable() {
            @Override
            public void run() {
                // Clearing registering on both early returns lets a later doRegister call try
                // again.
                if (registeredOnce) {
                    registering = false;
                    return;
                }
                // Registration is skipped while in the background. The next onBecameForeground
                // only retries when isFreshStart is still true.
                if (!foreground.isForeground()) {
                    registering = false;
                    return;
                }

                updateRegistration(restartService);
            }
        }, 250, TimeUnit.MILLISECONDS);
    }

    /**
     * False until initializeAdapter has created an adapter, and otherwise whatever the adapter
     * reports.
     */
    public boolean isConnected() {
        return adapter != null && adapter.isConnected();
    }

    /**
     * Unregisters this client from the event bus and removes the app listeners.
     */
    public void dismiss() {
        eventBus.unregister(this);
        getForegroundManager().removeListeners();
    }

    /**
     * Clears every key in the client's preferences file, including credentials, badge and launch
     * counts.
     */
    private void cleanData() {
        getSharedPreferences().edit().clear().apply();
    }

    /**
     * Sets a flag in preferences after register adds topics that were not stored before.
     */
    void makeSubsDirty() {
        getSharedPreferences().edit().putBoolean("subscriptionDirty", true).apply();
    }

    @SuppressWarnings("unused")
    private boolean _checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)
                    && currentActivity != null) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, currentActivity, PushConstants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.w("AdpPushLibrary", "This device is not supported.");
            }

            return false;
        }
        return true;
    }

    /**
     * Returns true when Play Services are available or only need a version update. Otherwise it
     * returns false and shows a resolution dialog when the error is user-resolvable and an
     * activity is known.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
        if (result != ConnectionResult.SUCCESS && result != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            if (googleAPI.isUserResolvableError(result) && currentActivity != null) {
                googleAPI.getErrorDialog(currentActivity, result, PushConstants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the installation from the app id, user and current channels, and stores
     * restartService for ChannelSetup. It then starts token registration.
     */
    private AdpPushClient updateRegistration(boolean restartService) {
        Installation installationData = new Installation(getApplicationContext(), adapter);
        installationData.setAppId(getAppId());
        installationData.setAppVersion(SDK_VERSION);
        installationData.setUserId(getUserId());
        installationData.setSubscriptions(channels);
        // Stored in a field, because the token arrives later as a separate event and has to find
        // the flag there.
        restartServiceState = restartService;
        registerInBackground(installationData);
        return this;
    }


    /**
     * Starts RegistrationIntentService. The placeholder token is set only on this local object,
     * and onEvent(RegistrationToken) builds a fresh installation.
     */
    private void registerInBackground(final Installation installationData) {
        installationData.setDeviceToken("---");
        Intent regService = new Intent(getApplicationContext(), RegistrationIntentService.class);
        getApplicationContext().startService(regService);
    }

    /**
     * Receives the device token, builds a fresh local installation, and lets ChannelSetup attach
     * the token and save it on the AsyncTask pool.
     */
    public void onEvent(RegistrationToken token) {
        final Installation installationData = getLocalInstallation();
        new ChannelSetup(token, installationData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }


    /**
     * Gathers device and usage properties, plus notification settings and user info when present,
     * and saves the installation with them in the background.
     */
    private void saveInstallation(Installation installationData, boolean restartServer) {
        final Map<String, Object> properties = new HashMap<>();
        properties.put("launchCount", getAppLaunchCount());
        properties.put("launchTime", getAppLaunchTime());
        // Build.SERIAL is used as the device id.
        properties.put("deviceId", getDeviceId());
        // Records the network class that NetworkUtils reports for the current connection.
        properties.put("connection", NetworkUtils.getNetworkClass(getApplicationContext()));
        properties.put("osVersion", Build.VERSION.RELEASE);
        properties.put("deviceManufacturer", Build.MANUFACTURER);
        properties.put("deviceModel", Build.MODEL);
        properties.put("clientVersion", getClientVersion());
        //Add notification settings
        HashMap notifications = getNotificationSettings();
        if (notifications != null) {
            properties.put("notificationSettings", notifications);
        }
        //Add additional properties
        if (!getUserInfo().isEmpty()) {
            properties.put("userInfo", getUserInfo());
        }
        // The restart flag travels with the task, which exposes it to DeviceSaveCallback through
        // the restartService field.
        new InstallationSave(installationData, properties, restartServer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    @SuppressWarnings("unchecked")
    HashMap<String, HashMap> getNotificationSettings() {
        if (notificationSettings != null) {
            HashMap<String, HashMap> notifications = new HashMap<>();
            Iterator<String> topics = notificationSettings.keys();
            while (topics.hasNext()) {
                String topic = topics.next();
                JSONObject settings = notificationSettings.optJSONObject(topic);
                HashMap<String, String> setting = new HashMap<>();
                setting.put("alert", settings.optString("alert", null));
                setting.put("sound", settings.optString("sound", null));
                notifications.put(topic, setting);
            }
            return notifications;
        } else {
            return null;
        }
    }

    /**
     * Schedules another doRegister after a delay of at least 32 seconds and gives up once
     * failed_tries passes 10. _register sets the counter back to 0.
     */
    final void retryRegistrationBackoff() {
        failed_tries++;
        if (failed_tries > TOTAL_RETRIES) {
            return;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                doRegister();
            }
        };
        // The delay is the larger of 2 to the power of failed_tries and 32. Tries 1 to 5 wait 32
        // s, try 6 waits 64 s, and try 10 waits 1024 s.
        long delay = (long) Math.max(Math.pow(2, failed_tries), 32);
        worker.schedule(r, delay, TimeUnit.SECONDS);
    }

    private String getDeviceId() {
        return Build.SERIAL;
    }

    /**
     * Returns the value stored by setClientVersion, or, if there is none, the package versionName.
     * Lookup failure leaves null.
     */
    public String getClientVersion() {
        String version = decrypt(getSharedPreferences().getString("clientVersion", null));
        if (version == null) {
            try {
                PackageManager pm = getApplicationContext().getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                version = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Stores the value encrypted. encrypt turns null into the encryption of empty input, so the
     * stored value then decrypts to empty text instead of null.
     */
    public void setClientVersion(String version) {
        getSharedPreferences().edit().putString("clientVersion", encrypt(version)).apply();
    }

    /**
     * For each message, adds the badge count by one
     */
    public void incBadge() {
        // Messages that arrive in the foreground do not raise the badge, and onBecameForeground
        // resets it anyway.
        if (AdpPushClient.get().isForeground()) {
            return;
        }
        //Get the current value
        int currentBadge = getSharedPreferences().getInt("androidBadge", 0);
        //Increment it
        getSharedPreferences().edit().putInt("androidBadge", ++currentBadge).apply();
        // Listeners get the new count through BadgeUpdate, and ShortcutBadger applies it to the
        // launcher icon.
        eventBus.post(new BadgeUpdate(currentBadge));
        ShortcutBadger.applyCount(getApplicationContext(), currentBadge);
    }

    /**
     * Called once per instance from the first foreground callback. The count and the time of the
     * latest launch are sent with the installation.
     */
    private void updateLaunchStats() {
        int launches = getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
        getSharedPreferences().edit().putInt(APPLICATION_LAUNCH, ++launches).apply();
        getSharedPreferences().edit().putLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis()).apply();
    }

    public int getAppLaunchCount() {
        return getSharedPreferences().getInt(APPLICATION_LAUNCH, 0);
    }

    /**
     * Before any launch is recorded, this returns the current time instead of 0.
     */
    public long getAppLaunchTime() {
        return getSharedPreferences().getLong(APPLICATION_LAUNCH_TS, System.currentTimeMillis());
    }

    /**
     * Reads the stored badge count, which incBadge raises and setBadge overwrites.
     */
    public int getBadge() {
        return getSharedPreferences().getInt("androidBadge", 0);
    }

    /**
     * Manually override the badge count.
     */
    private AdpPushClient setBadge(int count) {
        // Stores, announces and applies the count in that order.
        getSharedPreferences().edit().putInt("androidBadge", count).apply();
        eventBus.post(new BadgeUpdate(count));
        ShortcutBadger.applyCount(getApplicationContext(), count);
        return this;
    }

    /**
     * Set the badge to zero
     * and clear unseen messages
     * for a client app.
     */
    public AdpPushClient resetBadge() {
        ((NotificationManager) getApplicationContext().
                getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The unseen counter lives in the same preferences file as the badge, and both are cleared
        // together.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("androidUnseenBadge", 0);
        editor.apply();
        return setBadge(0);
    }

    /**
     * Tells PushService to disconnect, deletes the installation on the server asynchronously, and
     * removes the user, installation and cache keys from preferences. The in-memory userId and
     * channels fields keep their values.
     */
    public void unregister() {
        PushService.performAction(getApplicationContext(), "DISCONNECT");
        // The delete result is only logged, so a failed server delete does not stop the local
        // cleanup below.
        deleteInstallation(new Callback<Installation>() {
            @Override
            public void onSuccess(Installation installation) {
                Log.w(TAG, "Deleted " + installation.getId() + ": " + installation);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "Delete Error " + throwable);
            }
        });
        getSharedPreferences().edit().remove("userId").apply();
        getSharedPreferences().edit().remove("installationId").apply();
        getSharedPreferences().edit().remove("topics").apply();
        getSharedPreferences().edit().remove("subscriptionDirty").apply();
        getSharedPreferences().edit().remove("offlineCache").apply();
        getSharedPreferences().edit().remove("pendingInAppMsgs").apply();
        getSharedPreferences().edit().remove("dataCache").apply();
    }

    /**
     * The stored value, once decrypted, is parsed as a JSON array and its first element is
     * returned. For example, stored ["abc"] gives abc. Anything that is not a JSON array gives
     * null.
     */
    public String getInstallationId() {
        final String installationId = decrypt(getSharedPreferences().getString("installationId", null));
        if (null != installationId) {
            try {
                JSONArray jsonTokens = new JSONArray(installationId);
                return (String) jsonTokens.get(0);
            } catch (JSONException e) {
                // not an installation id
            }
        }
        return null;
    }

    /**
     * Builds an installation model from the current adapter and destroys it remotely. The callback
     * receives the local Installation object on success.
     */
    private void deleteInstallation(final Callback clbk) {
        Repository<Model> installationRep = adapter.createRepository("installation");
        final Installation installation = new Installation(getApplicationContext(), adapter);
        Model installationModel = installationRep.createModel(ModelProperties.getProperties(installation, false, false));
        installationModel.destroy(new Model.DestroyCallback() {
            @Override
            public void onSuccess() {
                clbk.onSuccess(installation);
            }

            @Override
            public void onError(Throwable t) {
                clbk.onFailure(t);
            }
        });
    }


    /**
     * Sends properties with a callback that ignores both outcomes.
     */
    private void updateInstallation(final Map<String, ?> properties) {
        updateInstallation(
                properties, new Callback<Installation>() {
                    @Override
                    public void onSuccess(Installation installation) {
                    }

                    @Override
                    public void onFailure(Throwable throwable) {

                    }
                });
    }

    /**
     * Builds the installation from the current app id, user and channels, then saves it together
     * with the extra properties.
     */
    private void updateInstallation(final Map<String, ?> properties,
                                    final Callback<Installation> clbk) {
        Installation installation = new Installation(getApplicationContext(), adapter);
        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getUserId());
        installation.setSubscriptions(channels);
        updateInstallation(installation, properties, clbk);
    }

    /**
     * The same construction as in updateInstallation, returned so that ChannelSetup, addTag and
     * removeTag can work on it.
     */
    private Installation getLocalInstallation() {
        Installation installation = new Installation(getApplicationContext(), adapter);
        installation.setAppId(getAppId());
        installation.setAppVersion(SDK_VERSION);
        installation.setUserId(getUserId());
        installation.setSubscriptions(channels);
        return installation;
    }

    /**
     * The extra properties are merged on top of the installation's own properties before the model
     * is saved on the AsyncTask pool.
     */
    private void updateInstallation(final Installation installationData,
                                    final Map<String, ?> properties,
                                    final Callback<Installation> clbk) {
        final Repository<Model> r = adapter.createRepository("installation");
        Model installationModel = r.createModel(ModelProperties.getProperties(installationData, false, false));
        installationModel.putAll(properties);
        new InstallationUpdate(installationModel, clbk, installationData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Calls the remote requestCode method of the verification repository with userId, appId and
     * media, passing the returned string to clbk.
     */
    public void requestVerificationCode(String userId, String media, final Callback clbk) {
        Repository<Model> r = adapter.createRepository("verification");
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        data.put("appId", appId);
        data.put("media", media);
        r.invokeStaticMethod("requestCode", data, new Codes.Callback() {
            @Override
            public void onSuccess(String value) {
                clbk.onSuccess(value);
            }

            @Override
            public void onError(Throwable t) {
                clbk.onFailure(t);
            }
        });
    }

    /**
     * Asks the verification repository for a code sent to a phone number, and passes the resulting
     * Model to clbk.
     */
    private void requestCode(String phone, final Callback clbk) {
        Repository<Model> repository = adapter.createRepository("verification");
        repository.requestCode(phone, new ObjectCallback<Model>() {
            @Override
            public void onSuccess(Model value) {
                clbk.onSuccess(value);
            }

            @Override
            public void onError(Throwable t) {
                clbk.onFailure(t);
            }
        });
    }

    public void requestVerificationCode(String phoneNumber, final Callback clbk) {
        requestCode(phoneNumber, clbk);
    }

    /**
     * Calls the remote verifyCode method with userId and code only; appId is not sent.
     */
    public void verifyUserCode(String userId, String code, final Callback clbk) {
        Repository<Model> r = adapter.createRepository("verification");
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        data.put("code", code);
        r.invokeStaticMethod("verifyCode", data, new Codes.Callback() {
            @Override
            public void onSuccess(String value) {
                clbk.onSuccess(value);
            }

            @Override
            public void onError(Throwable t) {
                clbk.onFailure(t);
            }
        });
    }

    boolean isFreshStart() {
        return isFreshStart;
    }

    public boolean isForeground() {
        return getForegroundManager().isForeground();
    }

    /**
     * True only while the app is in the foreground and the active activity is the handler class
     * passed to init.
     */
    public boolean isFocused() {
        if(isForeground() && getActivityClass().getName().equals(getForegroundManager().getActiveActivityClassName()))
            return true;

        return false;
    }

    public boolean isBackground() {
        return getForegroundManager().isBackground();
    }

    /**
     * Adds to the same ForegroundManager listener list that dismiss clears.
     */
    public AdpPushClient addAppListener(AppListener listener) {
        getForegroundManager().addListener(listener);
        return this;
    }

    private ForegroundManager getForegroundManager() {
        return foreground;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    /**
     * Returns the context passed to init, which may not be the Application object.
     */
    final Context getApplicationContext() {
        return context;
    }

    public String getSenderId() {
        return this.senderId;
    }

    /**
     * Reads from preferences, so the result can differ from the userId field after unregister or
     * in a new process.
     */
    public String getUserId() {
        return decrypt(getSharedPreferences().getString("userId", null));
    }

    /**
     * Checks only that an installationId key exists, without decrypting or parsing it as
     * getInstallationId does.
     */
    public boolean isRegistered() {
        return getSharedPreferences().getString("installationId", null) != null;
    }

    public String getAppId() {
        return this.appId;
    }

    /**
     * Without a custom icon, it looks up the application's icon on every call and does not cache
     * it; -1 is returned when the package cannot be found.
     */
    public int getNotificationIcon() {
        if (notificationIcon == -1) {
            try {
                PackageInfo applicationInfo = getApplicationContext()
                        .getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                return getApplicationContext().getPackageManager()
                        .getApplicationInfo(applicationInfo.packageName, 0).icon;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }
        return notificationIcon;
    }

    public void setNotificationIcon(int logo) {
        this.notificationIcon = logo;
    }

    /**
     * Falls back to the regular notification icon, and through it to the application icon.
     */
    public int getNotificationIconSilhouette() {
        if (notificationIconSilhouette == -1) {
            return getNotificationIcon();
        }
        return notificationIconSilhouette;
    }

    public void setNotificationIconSilhouette(int logo) {
        this.notificationIconSilhouette = logo;
    }

    /**
     * Returns the live map, so changes the caller makes are sent with the next saved installation.
     */
    public HashMap<String, Object> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(HashMap<String, Object> userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * The preference is written before initializeAdapter, because that method reads useDev back
     * from preferences.
     */
    public AdpPushClient setDevelopment(boolean dev) {
        useDev = dev;
        getSharedPreferences().edit().putBoolean("useDev", useDev).apply();
        initializeAdapter();
        return this;
    }

    /**
     * Takes effect at the next foreground or background transition, and only while the process
     * lives.
     */
    public AdpPushClient setSticky(boolean stickyMode) {
        FORCE_STICKY = stickyMode;
        return this;
    }

    /**
     * The + recipient is used for an event without a specific recipient.
     */
    public void subscribeEvent(String event, Callback clbk) {
        subscribeEvent(event, "+", false, clbk);
    }

    public void subscribeEvent(String event, boolean live, Callback clbk) {
        subscribeEvent(event, "+", live, clbk);
    }

    public void subscribeEvent(final String event, String recipient, Callback clbk) {
        subscribeEvent(event, recipient, false, clbk);
    }

    /**
     * Binds to PushService and subscribes the event on the broker. Nothing is stored locally, so
     * the subscription is not remembered.
     */
    public void subscribeEvent(final String event, final String recipient, final boolean live, final Callback clbk) {
        //Connect to the service
        Intent intent = new Intent(getApplicationContext(), PushService.class);
        getApplicationContext().bindService(intent,
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        //Get the LocalService instance
                        PushService brokerService = (PushService) ((PushService.LocalBinder) binder).getService();
                        //Call the method
                        brokerService.subscribeEvent(event, recipient, live, clbk);
                        //Unbind from the service
                        getApplicationContext().unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        Log.e(TAG, "Error connecting to service " + className);
                        clbk.onFailure(new Exception("Push Disconnected"));
                    }
                },
                0);
    }

    public void unsubscribeEvent(String event, Callback clbk) {
        unsubscribeEvent(event, "+", clbk);
    }

    /**
     * Checks the connection under the PushService class lock, then unsubscribes the event topic on
     * the AsyncTask pool.
     */
    public void unsubscribeEvent(final String event, final String recipient, final Callback clbk) {
        Intent intent = new Intent(getApplicationContext(), PushService.class);
        getApplicationContext().bindService(intent,
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        PushService brokerService = (PushService) ((PushService.LocalBinder) binder).getService();
                        synchronized (PushService.class) {
                            if (!brokerService.isConnected())
                                clbk.onFailure(new Exception("Not Connected"));
                            else {
                                final String topic = brokerService.makeEventTopic(event, recipient);
                                new UnsubscribeEventTask(brokerService, topic, clbk).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
                            }
                        }
                        getApplicationContext().unbindService(this);
                    }

                    public void onServiceDisconnected(ComponentName className) {
                        Log.e(TAG, "Error connecting to service " + className);
                        clbk.onFailure(new Exception("Push Disconnected"));
                    }
                },
                0);

    }

    /**
     * Only the preference flag is stored here, and deliveryTopicEnabled reads it back.
     */
    public AdpPushClient enableDeliveryTopic() {
        getSharedPreferences().edit()
                .putBoolean("deliveryTopicEnabled", true).apply();
        return this;
    }

    public AdpPushClient disableDeliveryTopic() {
        getSharedPreferences().edit()
                .putBoolean("deliveryTopicEnabled", false).apply();
        return this;
    }

    public boolean deliveryTopicEnabled() {
        return getSharedPreferences().getBoolean("deliveryTopicEnabled", false);
    }

    /**
     * Rebuilds the adapter so the new scheme and ports apply. The flag is not saved, so a new
     * instance starts with TLS again.
     */
    private AdpPushClient setSecure(boolean secure) {
        this.useSecure = secure;
        this.initializeAdapter();
        return this;
    }

    /**
     * Initialized before the constructor body runs, so it is already true when initializeAdapter
     * is first called.
     */
    private boolean useSecure = true;

    /**
     * Returns the stored channels in the caller's convention. For example, public/news gives news,
     * alerts gives private/alerts, and the initial default gives private/default.
     */
    public String[] getSubscriptions() {
        List<String> topicsList = new ArrayList<>();
        for (String t : channels) {
            String topic = convertChannelName2NewConvention(t);
            topicsList.add(topic);
        }
        return topicsList.toArray(new String[topicsList.size()]);
    }

    /**
     * Undoes convertChannelName2OldConvention. The else branch covers private channels, which are
     * stored without a prefix.
     */
    private String convertChannelName2NewConvention(String topic) {
        if (topic.startsWith("private/")) {
            return topic;
        } else if (topic.startsWith("public/")) {
            return topic.substring(topic.indexOf("/") + 1);
        } else {
            return "private/" + topic;
        }
    }

    /**
     * Fetches the preferences file by name on each call. It needs context, so nothing may call it
     * before validateAndPopulate.
     */
    private SharedPreferences getSharedPreferences() {
        return getApplicationContext().getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Overrides the activity that the lifecycle callbacks track, which matters when init got a
     * context that is not the Application.
     */
    public AdpPushClient setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
        return this;
    }

    /**
     * Shows a notification for the message unless it was already notified.
     */
    void notifyNewMessage(PushMessage msg) {

        // An already-notified id returns early. This method does not add the id to notifs.
        Class notifClass = activityClass;
        if (hasNotified(msg.getId())) {
            return;
        }

        // The default activity is the handler class passed to init. Each handler that returns a
        // class replaces it, so the last such handler in set order wins.
        for (NotificationHandler h : handlers) {
            ChabokNotification notification = new ChabokNotification(msg, 0);
            Class theirs = h.getActivityClass(notification);
            if (theirs != null) {
                notifClass = theirs;
            }
        }

        GcmMessageHandler.sendNotification(getApplicationContext(), notifClass, new ChabokNotification(msg, 0));

    }

    /**
     * Adds the id and writes the whole buffer back as a string set, so the notified ids survive a
     * restart. It returns what the buffer's add returned.
     */
    boolean addNotifiedMessage(String messageId) {
        boolean val = notifs.add(messageId);
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit()
                .putStringSet("notifs",
                        new HashSet<>(Arrays.asList(notifs.toArray(new String[notifs.size()])))).apply();
        return val;
    }

    /**
     * Builds the notification from the message extras only when handlers exist. A non-numeric
     * androidBadge value throws NumberFormatException here.
     */
    Class getNotifActivityClass(Bundle extras) throws ClassNotFoundException {
        Class notifClass = activityClass;
        for (NotificationHandler h : handlers) {
            ChabokNotification gcmNotif = new ChabokNotification(
                    extras.getString("messageId"), extras.getString("messageFrom"), extras.getString("message"), Integer.valueOf(extras.getString("androidBadge", "0")), extras);
            Class theirs = h.getActivityClass(gcmNotif);
            if (theirs != null) {
                notifClass = theirs;
            }
        }
        return notifClass;
    }

    /**
     * Every handler is called even after one returns false, because &= does not short-circuit.
     * With no handlers it returns true, and one false suppresses display.
     */
    boolean prepareNotification(ChabokNotification n, NotificationCompat.Builder b) {
        boolean show = true;
        for (NotificationHandler h : handlers) {
            show &= h.buildNotification(n, b);
        }
        return show;
    }


    public void addNotificationHandler(NotificationHandler handler) {
        handlers.add(handler);
    }

    /**
     * Matches the lowercased manufacturer against two fixed vendor names, and returns false for
     * empty text.
     */
    public boolean hasProtectedAppSupport() {
        String m = getDeviceManufacturer().toLowerCase();
        boolean protectedApps = false;
        if (!TextUtils.isEmpty(m)) {
            if (m.contains("huawei") || m.contains("xiaomi")) {
                protectedApps = true;
            }
        }
        return protectedApps;
    }

    private String getDeviceManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        Log.d("deviceMan", manufacturer);

        return manufacturer;
    }

    /**
     * Empty or null title and message fall back to built-in texts. The default message inserts
     * appName through %s and ends with a platform newline from %n.
     */
    public void showProtectedAppSettings(Activity ctx, String appName, String title, String messageFormat) {
        if (title == null || title.isEmpty()) {
            title = "\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647";
        }
        if (messageFormat == null || messageFormat.isEmpty()) {
            messageFormat = String.format("\u0628\u0631\u0646\u0627\u0645\u0647 %s \u0628\u0631\u0627\u06cc \u06a9\u0627\u0631\u06a9\u0631\u062f \u062f\u0631\u0633\u062a \u0645\u06cc\u200c\u0628\u0627\u06cc\u0633\u062a \u062f\u0631 \u0644\u06cc\u0633\u062a \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647 \u0641\u0639\u0627\u0644 \u0634\u0648\u062f.%n", appName);
        }

        showGuide(ctx, title, messageFormat);
    }

    /**
     * Shows the guide dialog at most until the user ticks the checkbox, and only when the vendor's
     * protected-apps screen can be resolved. If the screen is missing, the skip flag is set so the
     * check is not repeated.
     */
    private void showGuide(final Activity ctx, String title, String message) {

        Context appContext = getApplicationContext();
        // The skip flag lives in its own ProtectedApps preferences file, which is separate from
        // the client's file.
        final SharedPreferences settings = ctx.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        boolean skipMessage = settings.getBoolean("skipProtectedAppsMessage", false);
        if (!skipMessage) {

            final SharedPreferences.Editor editor = settings.edit();

            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isCallable(intent)) {

                CheckBox dontShowAgain = new CheckBox(appContext);
                dontShowAgain.setTextColor(Color.BLACK);
                dontShowAgain.setText("     \u062f\u06cc\u06af\u0631 \u0627\u06cc\u0646 \u067e\u06cc\u0627\u0645 \u0631\u0627 \u0646\u0634\u0627\u0646 \u0646\u062f\u0647");
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The preference follows the checkbox as it changes, so unticking before
                        // closing undoes the skip.
                        editor.putBoolean("skipProtectedAppsMessage", isChecked);
                        editor.apply();
                    }
                });

                new AlertDialog.Builder(ctx)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(title)
                        .setMessage(message)
                        .setView(dontShowAgain)
                        .setPositiveButton("\u0628\u0631\u0648 \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u0645\u062d\u0627\u0641\u0638\u062a \u0634\u062f\u0647",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        huaweiProtectedApps();
                                    }
                                })
                        .setNegativeButton("\u0644\u063a\u0648", null)
                        .show();
            } else {
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    /**
     * True when at least one activity matches the intent with MATCH_DEFAULT_ONLY.
     */
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getApplicationContext().getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Opens the vendor settings screen through an am start shell command. From API 17 it adds the
     * current user's serial, and IOException is ignored.
     */
    private void huaweiProtectedApps() {

        try {
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            if (Build.VERSION.SDK_INT >= 17) {
                cmd += " --user " + getUserSerial();
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Finds the current user's serial number through reflection on Process.myUserHandle and
     * UserManager.getSerialNumberForUser. It falls back to empty text when the service, the
     * methods or the result are missing.
     */
    private String getUserSerial() {
        //noinspection ResourceType
        Object userManager = getApplicationContext().getSystemService(Context.USER_SERVICE);
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException exception) {
        }
        return "";
    }

    /**
     * Encrypts with PBEWithMD5AndDES, using a fixed password, the device's ANDROID_ID as salt and
     * 20 iterations, and returns Base64 without line breaks. On any exception the input is
     * returned unchanged. Null input is encrypted as empty bytes, not passed through.
     */
    public String encrypt(String value) {
        try {
            final byte[] bytes = value != null ? value.getBytes("UTF-8") : new byte[0];
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec("ENCRYPTION_PASSWORD_PLACEHOLDER".toCharArray()));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID).getBytes("UTF-8"), 20));
            return new String(Base64.encode(pbeCipher.doFinal(bytes), Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            // could not encrypt: the value is stored in plain text
        }
        return value;
    }

    /**
     * Reverses encrypt with the same password, salt and iteration count. On any failure the stored
     * text is returned as it is, so values stored in plain text, or under a different ANDROID_ID,
     * come back unchanged.
     */
    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return encrypted;
        }

        try {
            final byte[] bytes = encrypted != null ? Base64.decode(encrypted, Base64.DEFAULT) : new byte[0];
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec("ENCRYPTION_PASSWORD_PLACEHOLDER".toCharArray()));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID).getBytes("UTF-8"), 20));
            return new String(pbeCipher.doFinal(bytes), "UTF-8");
        } catch (Exception e) {
            // could not decrypt: the value is taken as it is stored
        }
        return encrypted;
    }

    /**
     * Sticky mode is on when forced by setSticky or when the noGCM flag says Play Services were
     * unavailable.
     */
    boolean shouldBeSticky() {
        if (FORCE_STICKY) {
            return true;
        } else if (!isGCMSupported()) {
            return true;
        }
        return false;
    }

    /**
     * The flag defaults to supported until a Play Services check has stored noGCM.
     */
    public boolean isGCMSupported() {
        return !getSharedPreferences().getBoolean("noGCM", false);
    }

    /**
     * Fails through the callback when no user is registered in this instance or the tag is empty.
     * Otherwise it URL-encodes the trimmed tag, so vip users becomes vip+users, and adds it to the
     * installation.
     */
    public void addTag(final String tag, final Callback callback) {
        if (userId == null) {
            String m = "userId not initialized yet";
            Log.e(TAG, m);
            callback.onFailure(new Throwable(m));
        } else if (TextUtils.isEmpty(tag)) {
            String m = "addTag: tag is empty";
            Log.e(TAG, m);
            callback.onFailure(new Throwable(m));
        } else {
            try {
                String urlEncodedTag = URLEncoder.encode(tag.trim(), "UTF-8");
                getLocalInstallation().addTag(urlEncodedTag, callback);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                callback.onFailure(e);
            }
        }
    }

    /**
     * The same checks and encoding as addTag, but removes the tag from the installation.
     */
    public void removeTag(final String tag, final Callback callback) {
        if (userId == null) {
            String m = "userId not initialized yet";
            Log.e(TAG, m);
            callback.onFailure(new Throwable(m));
        } else if (TextUtils.isEmpty(tag)) {
            String m = "removeTag: tag is empty";
            Log.e(TAG, m);
            callback.onFailure(new Throwable(m));
        } else {
            try {
                String urlEncodedTag = URLEncoder.encode(tag.trim(), "UTF-8");
                getLocalInstallation().removeTag(urlEncodedTag, callback);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                callback.onFailure(e);
            }
        }
    }

    /**
     * Attaches the token on a pool thread, then saves the installation on the main thread.
     * onPostExecute reads and clears restartServiceState through the singleton.
     */
    private static class ChannelSetup extends AsyncTask<Void, Void, Boolean> {

        private final RegistrationToken token;
        private final Installation installationData;

        @SuppressWarnings("UnusedParameters")
        ChannelSetup(RegistrationToken regToken,
                     Installation installation) {
            this.token = regToken;
            this.installationData = installation;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            installationData.setDeviceToken(token.getToken());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (ok) {
                AdpPushClient.get().saveInstallation(installationData, AdpPushClient.get().restartServiceState);
                AdpPushClient.get().restartServiceState = false;
            }
        }
    }

    /**
     * Runs installation.save on a pool thread and hands itself to DeviceSaveCallback, which can
     * read the restartService field. onPostExecute does nothing.
     */
    static class InstallationSave extends AsyncTask<Void, Void, Boolean> {

        private final Installation installationData;
        private final Map<String, Object> properties;
        final boolean restartService;

        @SuppressWarnings("UnusedParameters")
        InstallationSave(Installation installationData,
                         Map<String, Object> properties,
                         boolean restartService) {
            this.installationData = installationData;
            this.properties = properties;
            this.restartService = restartService;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            installationData.save(properties, new DeviceSaveCallback(this));
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
        }
    }

    /**
     * Saves the prepared model on a pool thread through InstallationCallback, which gets this task
     * with its callback and installation fields.
     */
    static class InstallationUpdate extends AsyncTask<Void, Void, Boolean> {

        private final Model model;
        final Callback<Installation> clbk;
        final Installation installation;


        @SuppressWarnings("UnusedParameters")
        InstallationUpdate(Model model, Callback<Installation> clbk, Installation installation) {
            this.model = model;
            this.clbk = clbk;
            this.installation = installation;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            model.save(new InstallationCallback(this));
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {

        }
    }

}
