/*
 * Unchecked exception for a failed decryption, carrying the underlying cause.
 */
package ro.seldedex.encryptedprefs.exception;

public class UnexpectedDecryptionException extends UnexpectedSecureStorageException {
    public UnexpectedDecryptionException(Throwable cause) {
        super(cause);
    }
}
