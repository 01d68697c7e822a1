package unnamed;

/**
 * A request value that fails a check, such as an unknown charset name.
 */
public final class ValidationException extends Exception {

    /**
     * The message names the failing value; no cause is attached.
     */
    public ValidationException(String message) {
        super(message);
    }
}
