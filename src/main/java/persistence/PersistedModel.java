package persistence;

/**
 * A model that is kept on the server.
 */
public interface PersistedModel {

    interface SaveCallback {
        void onSuccess();

        void onError(Throwable t);
    }
}
