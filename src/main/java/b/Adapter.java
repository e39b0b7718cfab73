package b;

import android.content.Context;

import rest.RestAdapter;

/**
 * The REST API of the push gateway; a repository for each model name.
 */
public class Adapter extends RestAdapter {

    public Adapter(Context context, String baseUrl) {
        super(context, baseUrl);
    }

    public Repository<Model> createRepository(String name) {
        return new Repository<>(this, name);
    }
}
