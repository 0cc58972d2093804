/*
 * Checked and message-only, so callers must catch or declare it.
 */
package errors;

/**
 * A failed call-client request (no local stream, camera open or camera error, SDP failure); its
 * message says which.
 */
public class RtcException extends Exception {
    public RtcException(String message) {
        super(message);
    }
}
