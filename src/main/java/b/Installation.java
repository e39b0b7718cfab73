/*
 * Keeps this device's installation record on the REST gateway and tracks the id the server gives
 * it. The constructor seeds the id from AdpPushClient. save builds a model from this object's own
 * non-null getter values and lays the caller's properties over them. It then saves the model
 * through the "installation" repository, so the request is a PUT to the known id, or a POST when
 * there is none. When the saved model's id differs from the one held, the new id is stored and
 * DeviceIdChange is posted before the caller's callback runs. Tag calls put the held id in their
 * path.
 */
package b;

import android.content.Context;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.Callback;
import com.lorredex.push.DeviceEvent;

import d.ModelProperties;

import de.greenrobot.event.EventBus;

import e.Codes;

import java.util.Map;

import org.json.JSONArray;

import persistence.PersistedModel;

/**
 * This device's installation on the gateway. It starts with the id the server gave last, kept in the
 * preferences under "installationId" as AdpPushClient.getInstallationId reads it.
 */
public class Installation {

    /**
     * The preferences file that holds the encrypted "installationId" entry written by save.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.lorredex.push.installation";

    private final Context context;
    private final Adapter adapter;
    private String id;
    private String appId;
    private String appVersion;
    private String userId;
    private String[] subscriptions;
    private String deviceToken;

    public Installation(Context context, Adapter adapter) {
        this.context = context;
        this.adapter = adapter;
        // AdpPushClient must already be initialized, because get() is called during construction.
        this.id = AdpPushClient.get().getInstallationId();
    }

    /**
     * Saves this installation with the properties; when the server gives another id, keeps it and
     * posts DeviceEvent.DeviceIdChange.
     */
    public void save(Map<String, ?> properties, final PersistedModel.SaveCallback callback) {
        // Getters returning null are left out, so an unset appId or deviceToken is absent from the
        // request rather than sent as null; a known id goes in as "id".
        final Model model = adapter.createRepository("installation").createModel(ModelProperties.getProperties(this, false, false));
        // Applied after the getter values, so a caller's key of the same name, including "id",
        // wins.
        model.putAll(properties);
        model.save(new PersistedModel.SaveCallback() {
            @Override
            public void onSuccess() {
                // Read after the reply was merged into the model, so it is the server's id.
                // String.valueOf turns a numeric id such as 42 into "42" so it compares with the
                // stored string.
                String newId = String.valueOf(model.getId());
                if (!newId.equals(id)) {
                    id = newId;
                    // The id is wrapped in a one-element JSON array, ["42"] for id 42, and then
                    // encrypted. apply updates the preferences in memory and writes them to disk
                    // in the background.
                    context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                            .putString("installationId", AdpPushClient.get().encrypt(new JSONArray().put(id).toString()))
                            .apply();
                    // Posted only when the id changed; a save that returns the same id posts
                    // nothing.
                    EventBus.getDefault().post(DeviceEvent.DeviceIdChange);
                }
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void addTag(String tag, Callback callback) {
        // The tag is placed in the path as given, without URL encoding.
        adapter.request("PUT", "installations/" + id + "/tags/" + tag, null, tagCallback(callback));
    }

    public void removeTag(String tag, Callback callback) {
        adapter.request("DELETE", "installations/" + id + "/tags/" + tag, null, tagCallback(callback));
    }

    /**
     * Adapts the raw reply to the public Callback: the reply body is ignored, and any success
     * reports true.
     */
    private static Codes.Callback tagCallback(final Callback callback) {
        return new Codes.Callback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(String response) {
                callback.onSuccess(true);
            }

            @Override
            public void onError(Throwable t) {
                callback.onFailure(t);
            }
        };
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String[] getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(String[] subscriptions) {
        this.subscriptions = subscriptions;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
