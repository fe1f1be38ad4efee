/*
 * Shared unchecked parent, so callers can catch both failures at once.
 */
package ro.seldedex.encryptedprefs.exception;

public class UnexpectedSecureStorageException extends RuntimeException {
    public UnexpectedSecureStorageException(Throwable cause) {
        super(cause);
    }
}
