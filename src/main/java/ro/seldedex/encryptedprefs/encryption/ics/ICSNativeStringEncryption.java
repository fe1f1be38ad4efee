/*
 * Encrypts strings with the com.facebook.crypto Crypto class and Base64-encodes the result. Crypto
 * is configured for 256-bit keys and gets them from a MemoryKeyChain built from the password. Each
 * call passes an Entity named by the Base64 SHA-1 of the password, so encrypt and decrypt use the
 * same entity name for the same password. isAvailable lets the caller check whether the native
 * library can run before using this class.
 */
package ro.seldedex.encryptedprefs.encryption.ics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import ro.seldedex.encryptedprefs.encryption.StringEncryption;
import ro.seldedex.encryptedprefs.exception.UnexpectedDecryptionException;
import ro.seldedex.encryptedprefs.exception.UnexpectedEncryptionException;
import ro.seldedex.encryptedprefs.utils.ESLog;
import ro.seldedex.encryptedprefs.utils.Encoding;
import ro.seldedex.encryptedprefs.utils.Hashing;
import ro.seldedex.encryptedprefs.utils.SSCharset;

/**
 * {@link StringEncryption} based on the native {@link Crypto} implementation.
 */
class ICSNativeStringEncryption implements StringEncryption {

    private final String password;
    private final Crypto crypto;
    private final Hashing hashing;
    private final Encoding encoding;

    ICSNativeStringEncryption(@NonNull final String password) {
        this.password = password;
        this.hashing = new Hashing();
        this.encoding = new Encoding();
        SystemNativeCryptoLibrary nativeCryptoLibrary = new SystemNativeCryptoLibrary();
        // The key chain and Crypto must both be given KEY_256 so that the derived key length
        // matches what Crypto expects.
        MemoryKeyChain keyChain = new MemoryKeyChain(CryptoConfig.KEY_256, password, nativeCryptoLibrary);
        crypto = new Crypto(keyChain, nativeCryptoLibrary, CryptoConfig.KEY_256);
    }

    @Nullable
    @Override
    public String encrypt(@NonNull final String data) {
        final long startTime = System.currentTimeMillis();
        ESLog.v("%s=>encrypt()", getClass().getSimpleName());
        try {
            // The entity name depends only on the password, so every value encrypted by this
            // instance shares one entity.
            final Entity entity = Entity.create(getEntityName());
            final byte[] encrypted = crypto.encrypt(data.getBytes(SSCharset.CHARSET), entity);
            ESLog.v(
                    "Encryption millis time: %d",
                    System.currentTimeMillis() - startTime
            );
            return encoding.toBase64(encrypted);
        } catch (final Exception e) {
            ESLog.wtf("Something went wrong %s", e.getCause());
            throw new UnexpectedEncryptionException(e);
        }
    }

    @Nullable
    @Override
    public String decrypt(@NonNull final String data) {
        final long startTime = System.currentTimeMillis();
        ESLog.v("%s=>decrypt(%s)", getClass().getSimpleName(), data);

        try {
            final Entity entity = Entity.create(getEntityName());
            // The input must be Base64 of exactly the bytes crypto.encrypt produced; any decode or
            // decrypt failure is wrapped in UnexpectedDecryptionException.
            final byte[] decodedData = encoding.fromBase64ToBytes(data);
            final byte[] decrypted = crypto.decrypt(decodedData, entity);
            ESLog.v(
                    "Decryption millis time: %d",
                    System.currentTimeMillis() - startTime
            );
            return new String(decrypted);
        } catch (final Exception e) {
            ESLog.wtf("Something went wrong %s", e.getCause());
            throw new UnexpectedDecryptionException(e);
        }
    }

    /**
     * Reports whether Crypto can run with the native library; ICSStringEncryption calls it before
     * choosing a delegate.
     */
    boolean isAvailable() {
        return crypto.isAvailable();
    }

    /**
     * Recomputed on every call from the password: SHA-1, then Base64.
     */
    @NonNull
    private String getEntityName() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return encoding.toBase64(hashing.toSha1(password));
    }

}
