package e;

/**
 * Replies of the REST API.
 */
public final class Codes {

    private Codes() {
    }

    /**
     * Gets the body of a successful reply, or the error of a failed request.
     */
    public interface Callback {
        void onSuccess(String response);

        void onError(Throwable t);
    }
}
