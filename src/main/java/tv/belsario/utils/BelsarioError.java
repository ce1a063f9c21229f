package tv.belsario.utils;

/**
 * SDK error: an error code (e.g. "GENERIC_ERROR", "COMMAND_FAILED", "EXCEEDED_TIMEOUT") and a message.
 */
public class BelsarioError extends Exception {

    private final String mError;

    public BelsarioError(String error, String message) {
        super(message);
        mError = error;
    }

    public static BelsarioError newError(String error, String message) {
        return new BelsarioError(error, message);
    }

    /* Only a message: the code is GENERIC_ERROR. */
    public static BelsarioError newError(String message) {
        return new BelsarioError("GENERIC_ERROR", message);
    }

    public String getError() { return mError; }

    @Override
    public String toString() {
        return "BelsarioError{error=" + mError + ", message=" + getMessage() + "}";
    }
}
