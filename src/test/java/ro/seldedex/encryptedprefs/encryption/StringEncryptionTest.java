/*
 * Checks both string encryptions. The password-based one must round-trip within one instance and
 * across instances, and must give different output each time. The keystore-based one must
 * round-trip and must reject a changed ciphertext.
 */
package ro.seldedex.encryptedprefs.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import androidkeystore.AndroidKeyStoreProvider;

import java.security.Security;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.seldedex.encryptedprefs.encryption.ics.ICSStringEncryption;
import ro.seldedex.encryptedprefs.encryption.m.MStringEncryption;
import ro.seldedex.encryptedprefs.exception.UnexpectedDecryptionException;

@RunWith(RobolectricTestRunner.class)
public class StringEncryptionTest {

    private static final String TEXT = "Zürich ✓ 42";

    @Test
    public void passwordEncryptionRoundTripsWithFreshSaltAndIv() {
        ICSStringEncryption encryption = new ICSStringEncryption("password");
        String first = encryption.encrypt(TEXT);
        assertEquals(TEXT, encryption.decrypt(first));
        // A separate instance with the same password decrypts the text, so anything needed beyond
        // the password is carried in the encrypted string itself.
        assertEquals(TEXT, new ICSStringEncryption("password").decrypt(first));
        // Encrypting the same text twice must not repeat the output.
        assertNotEquals(first, encryption.encrypt(TEXT));
    }

    @Test
    public void keystoreEncryptionRoundTripsAndRejectsAlteredData() {
        // Registering the provider is needed so that lookups of "AndroidKeyStore" resolve under
        // Robolectric.
        Security.addProvider(new AndroidKeyStoreProvider());
        MStringEncryption encryption = new MStringEncryption("StringEncryptionTest");
        String encrypted = encryption.encrypt(TEXT);
        assertEquals(TEXT, encryption.decrypt(encrypted));

        byte[] bytes = Base64.getDecoder().decode(encrypted);
        // This flips the lowest bit of the last byte, and decrypt must then throw rather than
        // return changed text.
        bytes[bytes.length - 1] ^= 1;
        String altered = Base64.getEncoder().encodeToString(bytes);
        assertThrows(UnexpectedDecryptionException.class, () -> encryption.decrypt(altered));
    }
}
