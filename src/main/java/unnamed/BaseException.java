/*
 * An unchecked exception type carrying no message or cause.
 */
package unnamed;

/**
 * Unchecked base of GeneralException.
 */
public class BaseException extends RuntimeException {
    public BaseException() {
        super();
    }
}
