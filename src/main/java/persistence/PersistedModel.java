package persistence;

/**
 * A model that is kept on the server.
 */
public interface PersistedModel {

    void save(SaveCallback callback);

    interface SaveCallback {
        void onSuccess();

        void onError(Throwable t);
    }
}
