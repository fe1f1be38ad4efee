/*
 * Encrypts and decrypts strings with AES in GCM mode, using a symmetric key that Vault keeps under
 * the owner name, and returns Base64 text. encrypt fetches the key or creates it on first use,
 * lets the cipher generate the IV, puts that IV in front of the cipher text and tag, and
 * Base64-encodes the result. decrypt reverses these steps: it decodes the text and splits off the
 * leading 12 bytes as the IV. decrypt only looks the key up, so it relies on an earlier encrypt
 * having created the key for the same owner. Any failure is rethrown as an unchecked exception.
 */
package ro.seldedex.encryptedprefs.encryption.m;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import ro.seldedex.encryptedprefs.encryption.StringEncryption;
import ro.seldedex.encryptedprefs.exception.UnexpectedDecryptionException;
import ro.seldedex.encryptedprefs.exception.UnexpectedEncryptionException;
import ro.seldedex.encryptedprefs.utils.ESLog;
import ro.seldedex.encryptedprefs.utils.Encoding;
import ro.seldedex.encryptedprefs.utils.SSCharset;
import ro.seldedex.encryptedprefs.utils.Vault;

@TargetApi(Build.VERSION_CODES.M)
public class MStringEncryption implements StringEncryption {

    private static final String M_ALGORITHM_NAME = "AES/GCM/NoPadding";
    /**
     * Tag length in bits, so GCM adds a 16-byte tag after the cipher text. decrypt must pass this
     * same value to verify it.
     */
    private static final int TAG_SIZE = 128;
    /**
     * IV length in bits. decrypt divides it by 8 and takes the first 12 bytes of the decoded data
     * as the IV, so it has to match the length of the IV that the cipher generates on encrypt.
     */
    private static final int IV_SIZE = 96;
    /**
     * Key size in bits. It is used only when no key exists yet for the owner and one is created.
     */
    private static final short KEY_SIZE = 128;

    private final Vault vault;
    private final Encoding encoding;
    /**
     * Passed to every Vault lookup, so it picks the key that both directions use.
     */
    private final String owner;

    public MStringEncryption(final String owner) {
        this.owner = owner;
        vault = new Vault();
        encoding = new Encoding();
    }

    @Override
    public String encrypt(String toEncrypt) {

        ESLog.v("%s=>encrypt()", getClass().getSimpleName());

        try {
            ESLog.v("Retrieving secret key.");
            SecretKey secretKey = vault.getSymmetricKey(owner);
            if (secretKey == null) {
                ESLog.v("No secret key found.");
                ESLog.v("Creating secret key.");
                secretKey = vault.createSecretKey(owner, KEY_SIZE);
                ESLog.v("Secret key retrieved.");
            } else {
                ESLog.v("Secret key retrieved.");
            }

            ESLog.v("Initializing encryption cipher.");
            final Cipher cipher = Cipher.getInstance(M_ALGORITHM_NAME);
            // No IV is given here, so the cipher generates one, which is read back through getIV
            // when the output is packaged.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            ESLog.v("Encryption cipher initialized.");

            ESLog.v("Encrypting data.");
            final byte[] encryptionBytes = cipher.doFinal(toEncrypt.getBytes(SSCharset.CHARSET));
            ESLog.i("Encryption operation was successful.");

            // The generated IV is stored in front of the cipher text.
            ESLog.v("Packaging IV and encrypted data.");
            // Buffer layout is IV, then cipher text, then tag. For example, a 5-byte string gives
            // 12 + 5 + 16 = 33 bytes before Base64 encoding.
            final ByteBuffer byteBuffer = ByteBuffer.allocate(cipher.getIV().length + encryptionBytes.length);
            byteBuffer.put(cipher.getIV());
            byteBuffer.put(encryptionBytes);
            ESLog.v("IV and encrypted data packaged.");

            ESLog.v("Encoding result.");
            String encodedResult = encoding.toBase64(byteBuffer.array());

            // An empty encoding ends with null instead of an exception.
            if (TextUtils.isEmpty(encodedResult)) {
                ESLog.w("Failure during encoding.");
                return null;
            }
            ESLog.v("Result encoded.");

            return encodedResult;

        } catch (final Exception e) {
            ESLog.wtf("Something went wrong %s", e.getCause());
            // Key, cipher and encoding errors all end up here and are wrapped with their original
            // cause.
            throw new UnexpectedEncryptionException(e);
        }
    }

    @Override
    public String decrypt(String toDecrypt) {

        ESLog.v("%s=>decrypt(%s)", getClass().getSimpleName(), toDecrypt);

        try {
            ESLog.v("Decoding data.");
            byte[] dataBytes = encoding.fromBase64ToBytes(toDecrypt);
            ESLog.v("Data decoded.");

            ESLog.v("Extracting IV and encrypted data.");
            final byte[] iv = Arrays.copyOfRange(dataBytes, 0, IV_SIZE / 8);
            // The rest is cipher text with the tag still attached, which is the form doFinal
            // expects.
            final byte[] encrypted = Arrays.copyOfRange(dataBytes, IV_SIZE / 8, dataBytes.length);
            ESLog.v("IV and encrypted data extracted.");

            ESLog.v("Retrieving secret key.");
            SecretKey secretKey = vault.getSymmetricKey(owner);
            ESLog.v("Secret key retrieved.");

            AlgorithmParameterSpec algorithmParameterSpec = new GCMParameterSpec(TAG_SIZE, iv);

            ESLog.v("Initializing decryption cipher.");
            final Cipher cipher = Cipher.getInstance(M_ALGORITHM_NAME);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, algorithmParameterSpec);
            ESLog.v("Decryption cipher initialized.");

            ESLog.v("Decrypting data.");
            // doFinal checks the tag. Altered data or a different key makes it throw, and that
            // exception is wrapped below.
            final byte[] decodedBytes = cipher.doFinal(encrypted);

            // An empty plaintext decrypts to zero bytes and returns null here, so an empty string
            // comes back as null.
            if(decodedBytes == null || decodedBytes.length == 0) {
                ESLog.w("Data could not be decrypted.");
                return null;
            }

            ESLog.i("Decryption operation finished.");

            return new String(decodedBytes);

        } catch (final Exception e) {
            ESLog.wtf("Something went wrong %s", e.getCause());
            throw new UnexpectedDecryptionException(e);
        }
    }
}
