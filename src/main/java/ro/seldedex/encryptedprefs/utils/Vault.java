/*
 * Supplies AES keys and the matching cipher transformation string. On Android M and later,
 * createSecretKey generates a key inside AndroidKeyStore under an alias and getSymmetricKey looks
 * it up again, so a lookup returns null until createSecretKey has run for that alias; both methods
 * throw UnsupportedOperationException below M. createPasswordBasedSecretKey derives a key from a
 * password with PBKDF2 on any version, and getKeyAlgorithm picks GCM or CBC by platform version.
 */
package ro.seldedex.encryptedprefs.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Vault {

    private static final String PASSWORD_BASED_KEY_ALGORITHM = "PBKDF2WithHmacSHA1";

    private static final String KEY_ALGORITHM_SEPARATOR = "/";

    private static final String BLOCK_MODE_CBC = "CBC";

    private static final String ENCRYPTION_PADDING_PKCS5 = "PKCS5Padding";

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";

    @TargetApi(Build.VERSION_CODES.M)
    public SecretKey getSymmetricKey(String alias) throws NoSuchProviderException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException,
            CertificateException, KeyStoreException, UnrecoverableEntryException {
        ESLog.v("%s=>getSymmetricKey(%s)", getClass().getSimpleName(), alias);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
            // A KeyStore must be loaded before any lookup; AndroidKeyStore reads no stream, hence
            // null.
            ks.load(null);
            // Keystore keys carry no password, so null is passed; a non-null result is cast to
            // SecretKey, which throws ClassCastException if the alias holds a key pair instead.
            final Key key = ks.getKey(alias, null);
            if (key != null) {
                ESLog.i("SecretKey found in KeyStore.");
                return (SecretKey) key;
            }
            ESLog.w("SecretKey not found in KeyStore.");
            return null;
        } else {
            final UnsupportedOperationException e = new UnsupportedOperationException();
            ESLog.wtf("Unsupported operation. This code should be called only from M onwards.", e.getCause());
            throw e;
        }
    }

    public SecretKey createPasswordBasedSecretKey(String password, short keySize,
            byte[] salt, int iterationCount) throws NoSuchAlgorithmException, InvalidKeySpecException {
        ESLog.v("Vault=>createPasswordBasedSecretKey(%s, %d, %s, %d)", "****", keySize,
                Arrays.toString(salt), iterationCount);
        //we generate a AES key from the password, salt and iteration count
        final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(PASSWORD_BASED_KEY_ALGORITHM);
        // PBEKeySpec takes keySize in bits, so 256 derives 32 bytes for AES-256; a higher
        // iteration count makes each derivation slower.
        final KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt,
                iterationCount, keySize);
        SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
        ESLog.i("Password based secret key created.");
        // The factory's key is labelled with the PBKDF2 algorithm name, so its raw bytes are
        // rewrapped as an AES key that an AES Cipher accepts.
        return new SecretKeySpec(secretKey.getEncoded(), symmetricKeyAlgorithm());
    }

    @TargetApi(Build.VERSION_CODES.M)
    public SecretKey createSecretKey(String alias, short keySize) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeySpecException {
        ESLog.v("%s=>createSecretKey(%s, %d)", getClass().getSimpleName(), alias, keySize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //generate the secret key
            ESLog.d("Generating KeyStore symmetric key.");
            final KeyGenerator keyGenerator = KeyGenerator.getInstance(symmetricKeyAlgorithm(), KEYSTORE_PROVIDER);
            // The key material stays inside the keystore, and these authorizations limit it to
            // encrypt and decrypt with GCM and no padding, so getKeyAlgorithm must return that
            // same mode on M and later. Randomized encryption means the keystore generates the IV
            // when encrypting and refuses one supplied by the caller; no user authentication is
            // needed to use the key.
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(keySize)
                            .setRandomizedEncryptionRequired(true)
                            .setUserAuthenticationRequired(false)
                            .build());
            SecretKey secretKey = keyGenerator.generateKey();
            if (secretKey == null) {
                ESLog.w("Could not generate KeyStore secret key.");
                return null;
            } else {
                ESLog.i("KeyStore secret key was generated.");
            }
            return secretKey;
        } else {
            final UnsupportedOperationException e = new UnsupportedOperationException();
            ESLog.wtf("Unsupported operation. This code should be called only from M onwards.", e.getCause());
            throw e;
        }
    }

    public String getKeyAlgorithm() {
        final String keyAlgorithm;
        // Builds the Cipher transformation string: "AES/GCM/NoPadding" here, matching
        // createSecretKey's authorizations, and "AES/CBC/PKCS5Padding" below M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyAlgorithm = symmetricKeyAlgorithm() + KEY_ALGORITHM_SEPARATOR +
                    KeyProperties.BLOCK_MODE_GCM + KEY_ALGORITHM_SEPARATOR +
                    KeyProperties.ENCRYPTION_PADDING_NONE;
        } else {
            keyAlgorithm = symmetricKeyAlgorithm() + KEY_ALGORITHM_SEPARATOR +
                    BLOCK_MODE_CBC + KEY_ALGORITHM_SEPARATOR +
                    ENCRYPTION_PADDING_PKCS5;
        }
        return keyAlgorithm;
    }

    private String symmetricKeyAlgorithm() {
        // Both branches return AES, so the key algorithm does not vary with version; only the mode
        // and padding in getKeyAlgorithm do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return KeyProperties.KEY_ALGORITHM_AES;
        } else {
            return KeyProperties.KEY_ALGORITHM_AES;
        }
    }
}
