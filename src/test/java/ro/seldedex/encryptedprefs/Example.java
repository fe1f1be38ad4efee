/*
 * Writes a string, an int and a boolean through one EncryptedSharedPreferences, then prints the
 * raw stored entries and what a second instance reads back. It does this twice: first with a
 * password-keyed store, then with a keystore-keyed store, whose provider is added before that
 * store is built.
 */
package ro.seldedex.encryptedprefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidkeystore.AndroidKeyStoreProvider;

import java.security.Security;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.seldedex.encryptedprefs.store.EncryptedSharedPreferences;

/** The README's example: run with `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences byPassword = context.getSharedPreferences("password", Context.MODE_PRIVATE);
        // The same raw file is passed next to two separate wrappers with the same password, so the
        // output shows that a fresh instance can decode what another one wrote.
        show("Password store", byPassword,
                new EncryptedSharedPreferences(byPassword, "correct horse"),
                new EncryptedSharedPreferences(byPassword, "correct horse"));

        // A device's platform registers AndroidKeyStore; here the stand-in from stubs/ does.
        Security.addProvider(new AndroidKeyStoreProvider());
        SharedPreferences byKeyStore = context.getSharedPreferences("keystore", Context.MODE_PRIVATE);
        show("KeyStore store", byKeyStore,
                new EncryptedSharedPreferences(byKeyStore), new EncryptedSharedPreferences(byKeyStore));
    }

    private static void show(String title, SharedPreferences file,
            SharedPreferences writer, SharedPreferences reader) {
        // commit rather than apply, so the write has finished before the raw file is listed below.
        writer.edit().putString("user", "ana@example.org").putInt("visits", 3)
                .putBoolean("premium", false).commit();
        System.out.println("== " + title + ": stored file");
        // These are the entries as the wrapper stored them, not the plaintext the writer passed
        // in.
        for (Map.Entry<String, ?> entry : file.getAll().entrySet()) {
            System.out.println("  " + entry.getKey() + " = " + entry.getValue());
        }
        System.out.println("== " + title + ": read back by a second instance");
        System.out.println("  user = " + reader.getString("user", null));
        System.out.println("  visits = " + reader.getInt("visits", 0));
        // The default is true so that a decoded false can be told apart from a missing key.
        System.out.println("  premium = " + reader.getBoolean("premium", true));
    }
}
