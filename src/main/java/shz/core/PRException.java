/*
 * Unchecked exception carrying either a message or a wrapped cause; of is a static shorthand for
 * wrapping a cause.
 */
package shz.core;

public class PRException extends RuntimeException {
    public PRException(String message) {
        super(message);
    }

    public PRException(Throwable cause) {
        super(cause);
    }

    public static PRException of(Throwable cause) {
        return new PRException(cause);
    }
}
