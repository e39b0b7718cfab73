package callbacks;

import java.util.List;

/**
 * Gets the entities of a REST reply, or the error.
 */
public interface ListCallback<T> {
    void onSuccess(List<T> objects);

    void onError(Throwable t);
}
