/*
 * Encrypts strings with AES in CBC mode under a key derived from the password and a fresh salt
 * from FixedSecureRandom, and reverses the process from the same packed layout. encrypt lets the
 * cipher pick the IV, then packs IV, salt and ciphertext into one byte array and Base64-encodes
 * it. decrypt decodes the string, cuts it at fixed offsets into IV, salt and ciphertext, and
 * rebuilds the key from that salt. Both paths get keys through loadKey, which caches one derived
 * key per distinct salt. Any exception is rethrown wrapped in the matching Unexpected*Exception.
 */
package ro.seldedex.encryptedprefs.encryption.ics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ro.seldedex.encryptedprefs.encryption.StringEncryption;
import ro.seldedex.encryptedprefs.exception.UnexpectedDecryptionException;
import ro.seldedex.encryptedprefs.exception.UnexpectedEncryptionException;
import ro.seldedex.encryptedprefs.utils.ESLog;
import ro.seldedex.encryptedprefs.utils.Encoding;
import ro.seldedex.encryptedprefs.utils.FixedSecureRandom;
import ro.seldedex.encryptedprefs.utils.SSCharset;
import ro.seldedex.encryptedprefs.utils.Vault;

/**
 * Password based encryption/de-crypting implementation using AES with a
 * 128 bit key and AES/CBC/PKCS5Padding under the hood.
 * The output packages IV, salt and encrypted data as a base 64 string.
 */
class ICSJavaStringEncryption implements StringEncryption {

    /**
     * Key length in bits, passed to Vault, so each derived key is 16 bytes.
     */
    private static final short KEY_SIZE = 128;
    /**
     * AES uses a 128-bit block, so the IV has the same bit count as this key; decrypt divides by 8
     * to get its 16-byte length.
     */
    private static final int IV_SIZE = KEY_SIZE;
    /**
     * Salt length in bytes; decrypt reads exactly this many bytes after the IV, so encrypt and
     * decrypt must agree on it.
     */
    private static final int SALT_SIZE = 8;
    /**
     * Both paths derive keys with this count, so changing it yields different keys and stored data
     * can no longer be decrypted.
     */
    private static final int ITERATION_COUNT = 1000;
    private static final String ALGORITHM_NAME = "AES/CBC/PKCS5Padding";

    private final Vault vault = new Vault();
    private final Encoding encoding = new Encoding();

    /**
     * Keyed by the salt's text form; entries are added for each new salt and are never removed or
     * cleared here.
     */
    private HashMap<String, SecretKey> cachedKeys;

    private String password;

    ICSJavaStringEncryption(@NonNull final String password) {
        this.password = password;
        this.cachedKeys = new HashMap<>();
    }

    @Nullable
    @Override
    public String encrypt(@NonNull final String data) {
        final long startTime = System.currentTimeMillis();
        ESLog.v("%s=>encrypt()", getClass().getSimpleName());
        try {
            final byte[] salt = new byte[SALT_SIZE];
            FixedSecureRandom secureRandom = new FixedSecureRandom();
            secureRandom.nextBytes(salt);
            ESLog.v("salt=%s", Arrays.toString(salt));
            ESLog.v("Loading secret key.");
            final SecretKey key = loadKey(salt);
            ESLog.v("Loaded secret key");
            ESLog.v("Initializing encryption cipher.");
            final Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
            // No IV is supplied, so the cipher generates one; it is read back through getIV() and
            // stored in the output because decrypt needs it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            ESLog.v("Encryption cipher initialized.");
            final byte[] bytes = cipher.doFinal(data.getBytes(SSCharset.CHARSET));
            ESLog.i("Encryption operation was successful.");
            ESLog.v(
                    "Encryption millis time: %d",
                    System.currentTimeMillis() - startTime
            );
            // Return iv, salt and encrypted data as base 64 string
            ESLog.v("Packaging IV, salt and encrypted data.");
            // Output size is IV plus salt plus ciphertext; for example, 5 input bytes pad to one
            // 16-byte block, giving 16 + 8 + 16 = 40 bytes.
            final ByteBuffer byteBuffer = ByteBuffer.allocate(cipher.getIV().length
                                                              + salt.length
                                                              + bytes.length);
            byteBuffer.put(cipher.getIV());
            byteBuffer.put(salt);
            byteBuffer.put(bytes);
            ESLog.v("IV, salt and encrypted data packaged.");
            ESLog.v("Encoding result.");
            final String base64 = encoding.toBase64(byteBuffer.array());
            // An empty encoding is reported as null rather than thrown.
            if (TextUtils.isEmpty(base64)) {
                ESLog.w("Failure during encoding.");
                return null;
            }
            ESLog.v("Result encoded.");
            return base64;
        } catch (final Exception e) {
            ESLog.wtf("Something went wrong %s", e.getCause());
            throw new UnexpectedEncryptionException(e);
        }
    }

    @Nullable
    @Override
    public String decrypt(@NonNull final String input) {
        final long startTime = System.currentTimeMillis();
        ESLog.v("%s=>decrypt(%s)", getClass().getSimpleName(), input);
        try {
            ESLog.v("Decoding data.");
            final byte[] decodedData = encoding.fromBase64ToBytes(input);
            ESLog.v("Data decoded.");
            ESLog.v("Extracting IV, salt and encrypted data.");
            // The AES block size is IV_SIZE bits, so the IV takes IV_SIZE / 8 bytes
            final byte[] iv = Arrays.copyOfRange(decodedData, 0, IV_SIZE / 8);
            // Continuing the 40-byte example, the IV is bytes 0 to 15 and the salt is bytes 16 to
            // 23.
            final byte[] salt = Arrays.copyOfRange(decodedData, iv.length, iv.length
                                                                           + SALT_SIZE);
            // All remaining bytes are ciphertext, here bytes 24 to 39.
            final byte[] encrypted = Arrays.copyOfRange(decodedData, iv.length
                                                                     + salt.length, decodedData.length);
            ESLog.v("IV, salt and encrypted data extracted.");
            ESLog.v("Retrieving secret key.");
            // The stored salt gives the same key that encrypt used; if this instance encrypted the
            // value, the key comes from the cache.
            final SecretKey key = loadKey(salt);
            ESLog.v("Secret key retrieved.");
            final AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(iv);
            ESLog.v("Initializing decryption cipher.");
            final Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
            // Unlike encrypt, the IV must be given explicitly so decryption starts from the IV
            // used at encryption.
            cipher.init(Cipher.DECRYPT_MODE, key, algorithmParameterSpec);
            ESLog.v("Decryption cipher initialized.");
            ESLog.v("Decrypting data.");
            final byte[] bytes = cipher.doFinal(encrypted);
            ESLog.v(
                    "Decryption millis time: %d",
                    System.currentTimeMillis() - startTime
            );
            // An empty string encrypts to one padded block but decrypts to zero bytes, so a round
            // trip of "" returns null.
            if (bytes != null && bytes.length > 0) {
                ESLog.i("Decryption operation finished.");
                return new String(bytes);
            } else {
                ESLog.w("Data could not be decrypted.");
                return null;
            }
        } catch (final Exception e) {
            ESLog.wtf("Something went wrong %s", e.getCause());
            throw new UnexpectedDecryptionException(e);
        }
    }

    /**
     * The key is derived from the password, KEY_SIZE, the salt and ITERATION_COUNT.
     * Arrays.toString gives equal strings for equal salt contents, such as "[3, -7, ...]", whereas
     * a byte[] key would only match the same array object.
     */
    private SecretKey loadKey(final byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        String key = Arrays.toString(salt);
        SecretKey cachedKey = cachedKeys.get(key);
        if (cachedKey == null) {
            cachedKey = vault.createPasswordBasedSecretKey(
                    password,
                    KEY_SIZE,
                    salt,
                    ITERATION_COUNT
            );
            cachedKeys.put(key, cachedKey);
        }
        return cachedKey;
    }
}
