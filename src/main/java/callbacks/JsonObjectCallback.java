/*
 * Turns a single-object REST response into one entity, built by the repository from the
 * JsonConverter result, and forwards it or any error to the ObjectCallback.
 */
package callbacks;

import model.Entity;
import model.EntityRepository;
import model.JsonConverter;

import org.json.JSONObject;

import rest.RestAdapter;

public final class JsonObjectCallback<T extends Entity> extends RestAdapter.JsonObjectHandler {
    private final EntityRepository<T> repository;
    private final ObjectCallback<T> callback;

    public JsonObjectCallback(EntityRepository<T> repository, ObjectCallback<T> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        // A null response is reported as a successful null result, not as an error.
        if (response == null) {
            callback.onSuccess(null);
        } else callback.onSuccess(repository.createObject(JsonConverter.fromJson(response)));
    }

    @Override
    public final void onError(Throwable throwable) {
        callback.onError(throwable);
    }
}
