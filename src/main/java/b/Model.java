/*
 * A REST entity whose save and destroy build their requests from the repository's path and the
 * entity's own "id" property. save sends all properties as a JSON body. It then merges the reply
 * back into them, so an id assigned by the server becomes visible through getId. Both methods
 * report through their callbacks on the thread where RestAdapter delivers replies.
 */
package b;

import e.Codes;

import java.util.Map;

import model.Entity;
import model.JsonConverter;

import org.json.JSONObject;

import persistence.PersistedModel;

import rest.RestAdapter;

/**
 * A model kept on the REST API: saved with POST, or PUT once it has an id; destroyed with DELETE.
 */
public class Model extends Entity {

    private final Repository repository;

    public Model(Repository repository, Map<String, ?> properties) {
        super(properties);
        this.repository = repository;
    }

    public Object getId() {
        return getProperties().get("id");
    }

    public void putAll(Map<String, ?> properties) {
        getProperties().putAll(properties);
    }

    /**
     * The reply, the stored object, updates this model's properties.
     */
    public void save(final PersistedModel.SaveCallback callback) {
        Object id = getId();
        // With repository "installation" and id 7 this is PUT "installations/7"; without an id it
        // is POST "installations".
        repository.getAdapter().request(id == null ? "POST" : "PUT",
                repository.getPath() + (id == null ? "" : "/" + id),
                new JSONObject(getProperties()),
                new RestAdapter.JsonObjectHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // An empty reply arrives here as null, and the properties then stay as
                        // they were sent.
                        if (response != null) {
                            // Merges rather than replaces: keys missing from the reply keep their
                            // values, and a JSON null becomes a null value.
                            putAll(JsonConverter.fromJson(response));
                        }
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });
    }

    public void destroy(final DestroyCallback callback) {
        // The reply body is ignored; any 2xx status counts as destroyed.
        repository.getAdapter().request("DELETE", repository.getPath() + "/" + getId(), null, new Codes.Callback() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public interface DestroyCallback {
        void onSuccess();

        void onError(Throwable t);
    }
}
