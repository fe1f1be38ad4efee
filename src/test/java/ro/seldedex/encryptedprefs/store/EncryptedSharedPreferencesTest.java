/*
 * Tests EncryptedSharedPreferences over real Robolectric preference files: a round trip for every
 * value kind, that no key or value is stored in plain form, wrong-password reads,
 * contains/remove/clear/getAll, keystore mode, and listener delivery and release. The last test
 * delivers a change while another thread is reading. Each test uses its own file name, and reopens
 * that file through new wrappers to prove that the data, not instance state, carries the values.
 */
package ro.seldedex.encryptedprefs.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidkeystore.AndroidKeyStoreProvider;

import java.lang.ref.WeakReference;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.seldedex.encryptedprefs.exception.UnexpectedDecryptionException;

@RunWith(RobolectricTestRunner.class)
public class EncryptedSharedPreferencesTest {

    /**
     * Returns the raw file, so the tests can inspect what was stored or wrap the same data again.
     */
    private static SharedPreferences file(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void everyKindRoundTripsThroughTheFileEncrypted() {
        Set<String> tags = new HashSet<>(Arrays.asList("a", "b"));
        new EncryptedSharedPreferences(file("kinds"), "secret").edit()
                .putString("name", "Ana").putInt("age", 42).putLong("big", 1L << 40)
                .putFloat("ratio", 0.5f).putBoolean("on", true).putStringSet("tags", tags)
                .commit();

        EncryptedSharedPreferences read = new EncryptedSharedPreferences(file("kinds"), "secret");
        assertEquals("Ana", read.getString("name", null));
        assertEquals(42, read.getInt("age", 0));
        assertEquals(1L << 40, read.getLong("big", 0));
        assertEquals(0.5f, read.getFloat("ratio", 0), 0);
        assertTrue(read.getBoolean("on", false));
        assertEquals(tags, read.getStringSet("tags", null));
        // getAll must also decode a string set back to the original set, not just single values.
        assertEquals(tags, new EncryptedSharedPreferences(file("kinds"), "secret").getAll().get("tags"));

        // Plain keys and values that must not appear. Sets are checked element by element, so "a"
        // stands for an element of tags.
        List<String> plain = Arrays.asList("name", "Ana", "age", "42", "on", "true", "tags", "a");
        for (Map.Entry<String, ?> entry : file("kinds").getAll().entrySet()) {
            assertFalse(entry.getKey(), plain.contains(entry.getKey()));
            Object value = entry.getValue();
            // Wraps a non-set value in a one-element set, so one loop checks both kinds.
            for (Object stored : value instanceof Set ? (Set<?>) value : Set.of(value)) {
                assertFalse(String.valueOf(stored), plain.contains(stored));
            }
        }
    }

    @Test
    public void wrongPasswordNeverGivesTheValueBack() {
        new EncryptedSharedPreferences(file("wrong"), "right").edit()
                .putString("pin", "1234").commit();
        // A wrong password either throws or yields something other than "1234"; both outcomes
        // pass.
        try {
            assertNotEquals("1234",
                    new EncryptedSharedPreferences(file("wrong"), "wrong").getString("pin", null));
        } catch (UnexpectedDecryptionException expected) {
            // Mostly the padding check fails; by chance it may pass with garbage.
        }
        EncryptedSharedPreferences prefs = new EncryptedSharedPreferences(file("wrong"), "right");
        // Missing keys return the caller's default without any decryption being attempted on them.
        assertEquals("none", prefs.getString("absent", "none"));
        assertEquals(7, prefs.getInt("absent", 7));
    }

    @Test
    public void containsRemoveClearAndGetAll() {
        EncryptedSharedPreferences prefs = new EncryptedSharedPreferences(file("edit"), "pw");
        // After apply, both the same instance and a freshly built one must already see the values.
        prefs.edit().putString("a", "1").putString("b", "2").apply();
        assertTrue(prefs.contains("a"));
        assertEquals(Map.of("a", "1", "b", "2"), prefs.getAll());

        EncryptedSharedPreferences fresh = new EncryptedSharedPreferences(file("edit"), "pw");
        assertTrue(fresh.contains("b"));
        assertEquals("1", fresh.getString("a", null));
        assertEquals(Map.of("a", "1", "b", "2"), fresh.getAll());

        prefs.edit().remove("a").commit();
        assertFalse(prefs.contains("a"));
        assertFalse(new EncryptedSharedPreferences(file("edit"), "pw").contains("a"));

        // Putting null removes the key, and putStringSet with null for the absent "c" must not
        // fail.
        prefs.edit().putString("b", null).putStringSet("c", null).commit();
        assertFalse(prefs.contains("b"));
        assertEquals("none", prefs.getString("b", "none"));
        assertFalse(new EncryptedSharedPreferences(file("edit"), "pw").contains("b"));

        prefs.edit().putString("b", "2").commit();
        prefs.edit().clear().apply();
        assertFalse(prefs.contains("b"));
        assertTrue(prefs.getAll().isEmpty());
        // clear must empty the underlying file too, not only the wrapper's view.
        assertTrue(file("edit").getAll().isEmpty());
    }

    @Test
    public void keystoreStoreRoundTripsThroughASecondInstance() {
        Security.addProvider(new AndroidKeyStoreProvider());
        // The constructor without a password uses the keystore key, so the provider is registered
        // first.
        new EncryptedSharedPreferences(file("keystore")).edit()
                .putString("token", "abc").putLong("since", 99L).commit();

        EncryptedSharedPreferences read = new EncryptedSharedPreferences(file("keystore"));
        assertEquals("abc", read.getString("token", null));
        assertEquals(99L, read.getLong("since", 0));
        assertFalse(file("keystore").getAll().toString().contains("abc"));
    }

    @Test
    public void listenerSeesPlainKeysUntilUnregistered() throws InterruptedException {
        EncryptedSharedPreferences prefs = new EncryptedSharedPreferences(file("listen"), "pw");
        List<String> keys = new ArrayList<>();
        List<SharedPreferences> sources = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (source, key) -> {
            sources.add(source);
            keys.add(key);
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
        prefs.edit().putString("x", "1").commit();
        prefs.edit().putString("y", "2").commit();
        prefs.edit().clear().commit();
        // Listeners get plain keys rather than stored ones, and clear reports a null key. The
        // source is the wrapper, not the raw file.
        assertEquals(Arrays.asList("x", "y", null), keys);
        assertEquals(Arrays.asList(prefs, prefs, prefs), sources);

        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        prefs.edit().putString("z", "3").commit();
        // After unregistering, the commit of "z" adds nothing, so the count stays at 3.
        assertEquals(3, keys.size());

        SharedPreferences.OnSharedPreferenceChangeListener forgotten = (source, key) -> keys.add(key);
        prefs.registerOnSharedPreferenceChangeListener(forgotten);
        // Up to 50 rounds of gc, 10 ms apart. The test passes only if registering does not keep
        // the listener strongly reachable.
        WeakReference<Object> reference = new WeakReference<>(forgotten);
        forgotten = null;
        for (int i = 0; i < 50 && reference.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(reference.get());
    }

    @Test
    public void listenerReadsWhileAnotherThreadReads() throws InterruptedException {
        EncryptedSharedPreferences prefs = new EncryptedSharedPreferences(file("threads"), "pw");
        prefs.edit().putString("k", "v").commit();
        List<String> read = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (source, key) -> {
            // Starts a reader and spins until it is BLOCKED waiting for a monitor. The listener's
            // own read on the change thread must still return "v".
            Thread reader = new Thread(() -> prefs.getString("k", null));
            reader.setDaemon(true);
            reader.start();
            while (reader.getState() != Thread.State.BLOCKED) {
                Thread.onSpinWait();
            }
            read.add(source.getString("k", null));
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
        // The change arrives on another thread while the reader waits inside getString.
        Thread changed = new Thread(() -> EncryptedSharedPreferences.decoratedListeners
                .get(listener).onSharedPreferenceChanged(file("threads"), null));
        changed.setDaemon(true);
        changed.start();
        // Both threads are daemons and join waits at most 5 seconds, so a deadlock fails the
        // assert instead of hanging the run.
        changed.join(5000);
        assertEquals(List.of("v"), read);
    }
}
