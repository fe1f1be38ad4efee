/*
 * Unchecked exception for a failed encryption, carrying the underlying cause.
 */
package ro.seldedex.encryptedprefs.exception;

public class UnexpectedEncryptionException extends UnexpectedSecureStorageException {
    public UnexpectedEncryptionException(Throwable cause) {
        super(cause);
    }
}
