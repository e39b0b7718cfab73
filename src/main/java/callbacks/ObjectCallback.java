package callbacks;

/**
 * Gets the entity of a REST reply, or the error.
 */
public interface ObjectCallback<T> {
    void onSuccess(T object);

    void onError(Throwable t);
}
