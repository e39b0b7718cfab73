/*
 * Turns a REST JSON-array response into a list of entities: each element goes through
 * JsonConverter, the repository builds an entity from the result, and the finished list is handed
 * to the ListCallback. Errors pass straight through unchanged.
 */
package callbacks;

import java.util.ArrayList;
import java.util.List;

import model.Entity;
import model.EntityRepository;
import model.JsonConverter;

import org.json.JSONArray;

import rest.RestAdapter;

public final class JsonArrayCallback<T extends Entity> extends RestAdapter.JsonArrayHandler {

    private final EntityRepository<T> repository;
    private final ListCallback<T> callback;

    public JsonArrayCallback(EntityRepository<T> repository, ListCallback<T> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONArray response) {
        List<T> list = new ArrayList<>();
        // A null response still reports success, with an empty list rather than null.
        if (response != null)
            for (int i = 0; i < response.length(); i++) {
                list.add(repository.createObject(JsonConverter.fromJson(response.optJSONObject(i))));
            }
        callback.onSuccess(list);
    }

    @Override
    public final void onError(Throwable throwable) {
        callback.onError(throwable);
    }
}
