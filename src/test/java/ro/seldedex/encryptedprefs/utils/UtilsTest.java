/*
 * Exercises the utils helpers. Covered are a Base64 round trip of UTF-8 text on a single line, a
 * SHA-1 digest, adding and removing the version prefix, password-based AES key derivation, and
 * ESLog level filtering.
 */
package ro.seldedex.encryptedprefs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void encodingRoundTripsUtf8OnOneLine() {
        Encoding encoding = new Encoding();
        String encoded = encoding.toBase64("ключ é");
        assertEquals("ключ é", encoding.fromBase64ToString(encoded));
        // 200 bytes encode to 268 characters, well beyond one 76-character MIME line, so any line
        // wrapping would show up here.
        assertFalse(encoding.toBase64(new byte[200]).contains("\n"));
    }

    @Test
    public void hashingGivesSha1() throws Exception {
        // "abc" is a standard SHA-1 test vector. BigInteger with signum 1 reads the bytes as
        // unsigned, and %040x keeps leading zeros.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                String.format("%040x", new BigInteger(1, new Hashing().toSha1("abc"))));
    }

    @Test
    public void versionIsPrependedAndRemoved() {
        assertEquals("1.0.0abc", Version.appendVersion("abc"));
        assertEquals("abc", Version.removeVersion(Version.appendVersion("abc")));
    }

    @Test
    public void passwordBasedKeyIsAesAndDependsOnSalt() throws Exception {
        Vault vault = new Vault();
        // 128 bits gives a 16-byte key. The same inputs must give the same key, while changing one
        // salt byte must change it.
        SecretKey key = vault.createPasswordBasedSecretKey("pw", (short) 128, new byte[8], 1000);
        assertEquals("AES", key.getAlgorithm());
        assertEquals(16, key.getEncoded().length);
        assertArrayEquals(key.getEncoded(),
                vault.createPasswordBasedSecretKey("pw", (short) 128, new byte[8], 1000).getEncoded());
        assertFalse(java.util.Arrays.equals(key.getEncoded(), vault.createPasswordBasedSecretKey(
                "pw", (short) 128, new byte[] {1, 0, 0, 0, 0, 0, 0, 0}, 1000).getEncoded()));
    }

    @Test
    public void logLevelLetsThroughItsOwnAndLowerLevels() {
        try {
            ESLog.v("hidden");
            // Before any setLevel, verbose output is dropped.
            assertTrue(ShadowLog.getLogsForTag("EncryptedPrefs").isEmpty());

            ESLog.setLevel(ESLog.Level.DEBUG);
            ESLog.v("v %d", 1);
            ESLog.d("d");
            ESLog.i("i");
            ESLog.e("e");
            // Strips the leading bracketed prefix and prepends the numeric priority, so entries
            // read "2v 1" and "3d".
            List<String> logged = ShadowLog.getLogsForTag("EncryptedPrefs").stream()
                    .map(item -> item.type + item.msg.replaceAll("^\\[.*]", ""))
                    .collect(Collectors.toList());
            // With DEBUG, only verbose and debug pass; info and error are filtered out.
            assertEquals(List.of(Log.VERBOSE + "v 1", Log.DEBUG + "d"), logged);
        } finally {
            // The level is static, so it is reset to stop it leaking into other tests.
            ESLog.setLevel(ESLog.Level.NONE);
        }
    }
}
