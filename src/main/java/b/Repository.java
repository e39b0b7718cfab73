package b;

import callbacks.JsonObjectCallback;
import callbacks.ObjectCallback;

import e.Codes;

import java.util.HashMap;
import java.util.Map;

import model.EntityRepository;

import org.json.JSONObject;

/**
 * The models of one name on the REST API, under the path name + "s".
 */
public class Repository<T extends Model> extends EntityRepository<T> {

    private final Adapter adapter;
    private final String name;

    public Repository(Adapter adapter, String name) {
        this.adapter = adapter;
        this.name = name;
    }

    Adapter getAdapter() {
        return adapter;
    }

    String getPath() {
        return name + "s";
    }

    @Override
    @SuppressWarnings("unchecked")
    public T createObject(Map<String, ?> properties) {
        return (T) new Model(this, properties);
    }

    public T createModel(Map<String, ?> properties) {
        return createObject(properties);
    }

    /**
     * POSTs the params to the path + "/" + method; the reply goes to the callback as it is.
     */
    public void invokeStaticMethod(String method, Map<String, ?> params, Codes.Callback callback) {
        adapter.request("POST", getPath() + "/" + method, new JSONObject(params), callback);
    }

    public void requestCode(String phone, ObjectCallback<T> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        invokeStaticMethod("requestCode", params, new JsonObjectCallback<>(this, callback));
    }
}
