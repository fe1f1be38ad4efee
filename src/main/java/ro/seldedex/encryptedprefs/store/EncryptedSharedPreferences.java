/*
 * Wraps an Android SharedPreferences so that keys are stored Base64-encoded and values are stored
 * encrypted with a version marker, while callers read and write plain keys and values. Reads first
 * check a per-instance cache that maps each key to a Pair of value and persisted flag. On a miss
 * they decode and decrypt from the wrapped file and cache what they find. The editor writes into
 * that same cache before staging encrypted entries on the wrapped editor, so its values are
 * visible to reads before commit or apply. Numbers and booleans are stored as encrypted text and
 * parsed on read. Reads, edits and listener registration all synchronize on one static lock, and
 * change listeners are wrapped so they receive decoded keys and this wrapper.
 */
package ro.seldedex.encryptedprefs.store;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import ro.seldedex.encryptedprefs.encryption.StringEncryption;
import ro.seldedex.encryptedprefs.encryption.ics.ICSStringEncryption;
import ro.seldedex.encryptedprefs.encryption.m.MStringEncryption;
import ro.seldedex.encryptedprefs.utils.ESLog;
import ro.seldedex.encryptedprefs.utils.Encoding;
import ro.seldedex.encryptedprefs.utils.Version;

public class EncryptedSharedPreferences implements SharedPreferences {

  private final SharedPreferences plainPreferences;
  /**
   * Turns plain keys into Base64 for the wrapped file and back; values go through encryption
   * instead.
   */
  @VisibleForTesting Encoding encoding;
  /**
   * Set by the public constructor used: MStringEncryption given the class's simple name, or
   * ICSStringEncryption built from the password.
   */
  @VisibleForTesting StringEncryption encryption;
  /**
   * Maps a plain key to a Pair of (plain value, persisted flag); the value is a String, Integer,
   * Long, Float, Boolean or Set<String>, depending on which getter or put stored it. Getters add
   * entries on a file hit and every put adds one; only remove and clear drop them.
   */
  @VisibleForTesting Map<String, Object> cache;
  /**
   * Static, so every instance and every editor it makes serialize on one monitor; nested calls
   * such as getInt into getString re-enter it on the same thread.
   */
  private static final Object lock = new Object();
  /**
   * Maps each caller listener to the wrapper registered on the wrapped preferences, so unregister
   * can find it; weak keys let a listener no longer referenced elsewhere drop out of the map.
   */
  @VisibleForTesting
  static final WeakHashMap<SharedPreferences.OnSharedPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener>
      decoratedListeners = new WeakHashMap<>();

  /** Common constructor which initialize the mandatory params */
  private EncryptedSharedPreferences(SharedPreferences plainPreferences,
      StringEncryption encryption) {
    this.plainPreferences = plainPreferences;
    this.encryption = encryption;
    encoding = new Encoding();
    // ConcurrentHashMap accepts no null keys, so a null key passed to a getter or put fails with a
    // NullPointerException at the cache.
    cache = new ConcurrentHashMap<>();
  }

  /** Uses the Android M based string encryption */
  @TargetApi(Build.VERSION_CODES.M)
  public EncryptedSharedPreferences(@NonNull SharedPreferences plainPreferences) {
    // Every instance built this way passes the same string to MStringEncryption.
    this(plainPreferences, new MStringEncryption(EncryptedSharedPreferences.class.getSimpleName()));
  }

  /** Uses password based string encryption */
  public EncryptedSharedPreferences(@NonNull SharedPreferences plainPreferences,
      @NonNull String password) {
    this(plainPreferences, new ICSStringEncryption(password));
  }

  @Override @NonNull public Map<String, ?> getAll() {
    synchronized (lock) {
      ESLog.v("%s=>getAll()", getClass().getSimpleName());
      // Once the cache holds any entry, the file is read by a wrapper with an empty cache and the
      // cached entries replace its values.
      if (!cache.isEmpty()) {
        ESLog.v("Reading from cache.");
        // The temporary wrapper starts with an empty cache, so its getAll takes the file branch
        // below; it shares the static lock, which this thread already holds and re-enters.
        Map<String, Object> keyValues =
            new HashMap<>(new EncryptedSharedPreferences(plainPreferences, encryption).getAll());
        Iterator<Map.Entry<String, Object>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, Object> entry = iterator.next();
          // Only the plain value goes into the result, so cached numbers and booleans keep their
          // boxed types here, while file entries come back as decrypted strings.
          Pair<Object, Object> valuePair = (Pair) entry.getValue();
          keyValues.put(entry.getKey(), valuePair.first);
        }
        return keyValues;
      } else {
        ESLog.v("Value not found in cache. Reading from file.");
        Map<String, Object> plainMap = new HashMap<>();
        // Keys in this map are Base64-encoded and values are encrypted.
        Map<String, ?> secureMap = plainPreferences.getAll();

        for (Map.Entry<String, ?> entry : secureMap.entrySet()) {
          // An entry's encoded key is decoded back to the plain key used in the result and in the
          // cache.
          String realKey = decode(entry.getKey());
          if (entry.getValue() instanceof Set) {
            // getStringSet decrypts each element and caches the set; inside the temporary wrapper
            // used above, that cache is thrown away with the wrapper.
            plainMap.put(realKey, getStringSet(realKey, null));
          } else if (entry.getValue() != null) {
            // Other stored values are encrypted Strings; a null value is kept as a null entry.
            String encrypted = (String) entry.getValue();
            ESLog.v("Entry (%s, %s).", realKey, encrypted);
            // Decrypted strings are not cached here. Example: after putInt("n", 42) is committed,
            // a getAll on an empty cache returns "n" mapped to the String "42", not the Integer
            // 42.
            plainMap.put(realKey, decrypt(encrypted));
          } else {
            plainMap.put(realKey, null);
          }
        }
        ESLog.v("Returning %s entries.", String.valueOf(plainMap.size()));
        return plainMap;
      }
    }
  }

  /**
   * Calls take the static lock, which is shared across all instances.
   */
  @Override @Nullable public String getString(String key, String defaultValue) {
    synchronized (lock) {
      ESLog.v("%s=>getString(%s, %s)", getClass().getSimpleName(), key, defaultValue);
      // A cached pair is returned whatever its persisted flag says.
      if (cache.containsKey(key)) {
        ESLog.v("Reading from cache.");
        Pair<Object, Object> valuePair = (Pair<Object, Object>) cache.get(key);
        Object value = valuePair.first;
        ESLog.v("Returning cached value.");
        return value == null ? null : (String) value;
      } else {
        ESLog.v("Value not found in cache. Reading from file.");
        String encodedKey = encode(key);
        // The wrapped read uses a null default, so a missing key and an empty stored string both
        // fall through to the caller's default below.
        String encryptedValue = plainPreferences.getString(encodedKey, null);
        ESLog.v("Entry (%s, %s).", key, encryptedValue);
        if (!TextUtils.isEmpty(encryptedValue)) {
          String value = decrypt(encryptedValue);
          //noinspection unchecked
          cache.put(key, new Pair(value, true));
          ESLog.v("Returning decrypted value.");
          return value;
        } else {
          ESLog.v("Returning default value: %s.", defaultValue);
          // The default is not cached, so the next call reads the file again.
          return defaultValue;
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override @Nullable public Set<String> getStringSet(String key,
      Set<String> defaultValues) {
    synchronized (lock) {
      ESLog.v("%s=>getStringSet(%s, %s)", getClass().getSimpleName(), key,
          String.valueOf(defaultValues));
      if (cache.containsKey(key)) {
        ESLog.v("Reading from cache.");
        Pair<Object, Object> valuePair = (Pair<Object, Object>) cache.get(key);
        Object value = valuePair.first;
        ESLog.v("Returning cached values.");
        return value == null ? null : (Set<String>) value;
      } else {
        ESLog.v("Value not found in cache. Reading from file.");
        String encodedKey = encode(key);
        // A fresh set is built, so the set handed back by the wrapped preferences is not modified.
        Set<String> plainValues = new HashSet<>();
        Set<String> encryptedValues = plainPreferences.getStringSet(encodedKey, null);
        ESLog.v("Entry (%s, %s).", key, encryptedValues);
        if (encryptedValues != null) {
          for (String encrypted : encryptedValues) {
            // Each element is decrypted on its own; if two stored elements decrypt to the same
            // text, the HashSet keeps one.
            String plainValue = decrypt(encrypted);
            plainValues.add(plainValue);
          }
          //noinspection unchecked
          cache.put(key, new Pair(plainValues, true));
          ESLog.v("Returning %s decrypted values.", String.valueOf(plainValues.size()));
          return plainValues;
        } else {
          ESLog.v("Returning default values: %s.", defaultValues);
          return defaultValues;
        }
      }
    }
  }

  @Override public int getInt(String key, int defaultValue) {
    synchronized (lock) {
      ESLog.v("%s=>getInt(%s, %s)", getClass().getSimpleName(), key,
          String.valueOf(defaultValue));
      if (cache.containsKey(key)) {
        ESLog.v("Reading from cache.");
        Pair<Object, Object> valuePair = (Pair<Object, Object>) cache.get(key);
        Object value = valuePair.first;
        ESLog.v("Returning cached value.");
        // A cached null value yields 0, not the caller's default.
        return value == null ? 0 : (Integer) value;
      } else {
        ESLog.v("Value not found in cache. Reading from file.");
        // getString decrypts and caches the String form under the same key; the put below then
        // replaces it with an Integer, so later cached reads here cast an Integer.
        String decryptedValue = getString(key, null);
        if (!TextUtils.isEmpty(decryptedValue)) {
          // Integer.valueOf throws NumberFormatException for text that is not a decimal int, such
          // as "3000000000" written by putLong.
          int value = Integer.valueOf(decryptedValue);
          cache.put(key, new Pair<Object, Object>(value, true));
          ESLog.v("Returning decrypted value.");
          return value;
        } else {
          ESLog.v("Returning default value: %s.", String.valueOf(defaultValue));
          return defaultValue;
        }
      }
    }
  }

  @Override public long getLong(String key, long defaultValue) {
    synchronized (lock) {
      ESLog.v("%s=>getLong(%s, %s)", getClass().getSimpleName(), key,
          String.valueOf(defaultValue));
      if (cache.containsKey(key)) {
        ESLog.v("Reading from cache.");
        Pair<Object, Object> valuePair = (Pair<Object, Object>) cache.get(key);
        Object value = valuePair.first;
        ESLog.v("Returning cached value.");
        // A cached null value yields 0, not the caller's default.
        return value == null ? 0 : (Long) value;
      } else {
        ESLog.v("Value not found in cache. Reading from file.");
        // Same path as getInt: the String that getString caches is replaced below by a Long.
        String decryptedValue = getString(key, null);
        if (!TextUtils.isEmpty(decryptedValue)) {
          // Long.valueOf reads back the decimal text that putLong stored through String.valueOf.
          long value = Long.valueOf(decryptedValue);
          cache.put(key, new Pair<Object, Object>(value, true));
          ESLog.v("Returning decrypted value.");
          return value;
        } else {
          ESLog.v("Returning default value: %s.", String.valueOf(defaultValue));
          return defaultValue;
        }
      }
    }
  }

  @Override public float getFloat(String key, float defaultValue) {
    synchronized (lock) {
      ESLog.v("%s=>getFloat(%s, %s)", getClass().getSimpleName(), key,
          String.valueOf(defaultValue));
      if (cache.containsKey(key)) {
        ESLog.v("Reading from cache.");
        Pair<Object, Object> valuePair = (Pair<Object, Object>) cache.get(key);
        Object value = valuePair.first;
        ESLog.v("Returning cached value.");
        // A cached null value yields 0, not the caller's default.
        return value == null ? 0 : (Float) value;
      } else {
        ESLog.v("Value not found in cache. Reading from file.");
        String decryptedValue = getString(key, null);
        if (!TextUtils.isEmpty(decryptedValue)) {
          // Float.valueOf parses the String.valueOf(float) text written by putFloat, so "1.5"
          // comes back as 1.5f.
          float value = Float.valueOf(decryptedValue);
          cache.put(key, new Pair<Object, Object>(value, true));
          ESLog.v("Returning decrypted value.");
          return value;
        } else {
          ESLog.v("Returning default value: %s.", String.valueOf(defaultValue));
          return defaultValue;
        }
      }
    }
  }

  @Override public boolean getBoolean(String key, boolean defaultValue) {
    synchronized (lock) {
      ESLog.v("%s=>getBoolean(%s, %s)", getClass().getSimpleName(), key,
          String.valueOf(defaultValue));
      if (cache.containsKey(key)) {
        ESLog.v("Reading from cache.");
        Pair<Object, Object> valuePair = (Pair<Object, Object>) cache.get(key);
        Object value = valuePair.first;
        ESLog.v("Returning cached value.");
        // A cached null value reads as false.
        return value != null && (Boolean) value;
      } else {
        ESLog.v("Value not found in cache. Reading from file.");
        String decryptedValue = getString(key, null);
        if (!TextUtils.isEmpty(decryptedValue)) {
          // Boolean.valueOf is true only for "true" in any letter case; any other non-empty stored
          // text gives false, not the default.
          boolean value = Boolean.valueOf(decryptedValue);
          cache.put(key, new Pair<Object, Object>(value, true));
          ESLog.v("Returning decrypted value.");
          return value;
        } else {
          ESLog.v("Returning default value: %s.", String.valueOf(defaultValue));
          return defaultValue;
        }
      }
    }
  }

  @Override public boolean contains(String key) {
    synchronized (lock) {
      ESLog.v("%s=>contains(%s)", getClass().getSimpleName(), key);
      // A cache hit answers without the file, so a key put through an editor counts as present
      // even before commit or apply.
      if (cache.containsKey(key)) {
        ESLog.v("Checking cache.");
        return true;
      } else {
        ESLog.v("Value not found in cache. Checking file.");
        String encodedKey = encode(key);
        // Only the encoded key is looked up; the value is not decrypted.
        return plainPreferences.contains(encodedKey);
      }
    }
  }

  @Override public Editor edit() {
    synchronized (lock) {
      ESLog.v("%s=>edit()", getClass().getSimpleName());
      // Each call wraps a new editor from the wrapped preferences, and every such editor writes
      // into this instance's cache.
      return new SecureEditor(plainPreferences.edit());
    }
  }

  /** {@link android.content.SharedPreferences.OnSharedPreferenceChangeListener} that is used to just forward decoded keys */
  @VisibleForTesting class SecureOnSharedPreferencesChangeListener
      implements OnSharedPreferenceChangeListener {

    // Held weakly, so that the wrapper kept in decoratedListeners does not keep its key alive.
    final WeakReference<OnSharedPreferenceChangeListener> listener;

    SecureOnSharedPreferencesChangeListener(OnSharedPreferenceChangeListener listener) {
      this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      synchronized (lock) {
        ESLog.v("%s=>onSharedPreferenceChanged(%s, %s)", getClass().getSimpleName(),
            sharedPreferences, key);
        // The underlying preferences report the Base64-encoded key, so it is decoded before being
        // handed on; the null key that reports a clear() is handed on as null. The callback
        // receives this wrapper rather than the plain preferences.
        String plainKey = key == null ? null : decode(key);
        // If the caller's listener has been garbage-collected, the change is dropped.
        OnSharedPreferenceChangeListener listener = this.listener.get();
        if (listener != null) {
          listener.onSharedPreferenceChanged(EncryptedSharedPreferences.this, plainKey);
        }
      }
    }

    @Override public String toString() {
      return String.valueOf(listener.get());
    }
  }

  @Override public void registerOnSharedPreferenceChangeListener(
      @NonNull OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
    synchronized (lock) {
      ESLog.v("%s=>registerOnSharedPreferenceChangeListener(%s)", getClass().getSimpleName(),
          onSharedPreferenceChangeListener);
      // A new wrapper is made on each call; the put replaces any wrapper stored earlier for the
      // same listener, so unregister finds only the latest one.
      OnSharedPreferenceChangeListener wrappedListener =
          new SecureOnSharedPreferencesChangeListener(onSharedPreferenceChangeListener);
      decoratedListeners.put(onSharedPreferenceChangeListener, wrappedListener);
      plainPreferences.registerOnSharedPreferenceChangeListener(wrappedListener);
    }
  }

  @Override public void unregisterOnSharedPreferenceChangeListener(
      @NonNull OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
    synchronized (lock) {
      ESLog.v("%s=>unregisterOnSharedPreferenceChangeListener(%s)", getClass().getSimpleName(),
          onSharedPreferenceChangeListener);
      OnSharedPreferenceChangeListener listener =
          decoratedListeners.get(onSharedPreferenceChangeListener);
      // A listener that was never registered, or whose entry is gone, is ignored.
      if (listener != null) {
        plainPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        decoratedListeners.remove(onSharedPreferenceChangeListener);
      }
    }
  }

  /** Default StringEncryption method used to encrypt values */
  @NonNull private String encrypt(@NonNull String value) {
    ESLog.v("%s=>encrypt()", getClass().getSimpleName());
    String encryptedValue = encryption.encrypt(value);
    ESLog.v("Encrypted value: %s", encryptedValue);
    // The version marker goes on after encryption; decrypt strips it before decrypting, so the two
    // steps run in reverse order.
    return Version.appendVersion(encryptedValue);
  }

  /** Default StringEncryption method used to decrypt values */
  @NonNull private String decrypt(@NonNull String value) {
    ESLog.v("%s=>decrypt(%s)", getClass().getSimpleName(), value);
    String noVersionValue = Version.removeVersion(value);
    String decryptedValue = encryption.decrypt(noVersionValue);
    ESLog.v("Value decrypted.");
    return decryptedValue;
  }

  /** Encodes a key as a Base64 string */
  @NonNull private String encode(@NonNull String value) {
    ESLog.v("%s=>encode(%s)", getClass().getSimpleName(), value);
    return encoding.toBase64(value);
  }

  /**
   * Reverses encode for keys read back from the file and for keys reported to listeners.
   */
  @NonNull private String decode(@NonNull String value) {
    ESLog.v("%s=>decode(%s)", getClass().getSimpleName(), value);
    return encoding.fromBase64ToString(value);
  }

  /**
   * Stages changes on the wrapped editor and updates the owning instance's cache at once; the
   * cache change stays in place even if commit or apply is never called.
   */
  @VisibleForTesting class SecureEditor implements Editor {
    private final Editor editor;

    private SecureEditor(@NonNull Editor editor) {
      this.editor = editor;
    }

    /**
     * Numbers and booleans reach here already turned into text by String.valueOf.
     */
    @NonNull private Editor putSecurePair(String key, String value) {
      ESLog.v("%s=>putSecurePair(%s)", getClass().getSimpleName(), key);
      synchronized (lock) {
        ESLog.v("Encrypting value with key=%s.", key);
        String encodedKey = encode(key);
        String encryptedValue = encrypt(value);
        editor.putString(encodedKey, encryptedValue);
        // The caller must already have put a pair for this key in the cache.
        updatePersisted(key);
      }
      return this;
    }

    @NonNull private Editor putSecureStringSet(String key, Set<String> valuesSet) {
      ESLog.v("%s=>putSecureStringSet(%s, %s values)", getClass().getSimpleName(), key,
          String.valueOf(valuesSet.size()));
      synchronized (lock) {
        ESLog.v("Encrypting value with key=%s.", key);
        String encodedKey = encode(key);
        Set<String> encryptedSet = new HashSet<>();
        for (String plain : valuesSet) {
          // Null elements stay null in the stored set rather than being encrypted.
          String encrypted = plain != null ? encrypt(plain) : null;
          encryptedSet.add(encrypted);
        }
        editor.putStringSet(encodedKey, encryptedSet);
        updatePersisted(key);
      }
      return this;
    }

    /**
     * Replaces the key's pair with one that keeps the same value and has the persisted flag set to
     * true. It reads the existing pair, so the key must already be cached, and the flag becomes
     * true once the value is staged, before commit or apply runs.
     */
    @WorkerThread private void updatePersisted(String key) {
      ESLog.v("%s=>updatePersisted(%s)", getClass().getSimpleName(), key);
      Pair<Object, Object> pair = (Pair) cache.get(key);
      cache.put(key, new Pair(pair.first, true));
    }

    @Override public Editor putString(String key, String value) {
      synchronized (lock) {
        ESLog.v("%s=>putString(%s)", getClass().getSimpleName(), key);
        if (value == null) {
          // A null value removes the key, as on Android.
          return remove(key);
        } else if (value.equals(cache.get(key))) {
          ESLog.v("Entry already exists in cache. Skipping.");
          return this;
        } else {
          // The pair is cached as unpersisted first, which updatePersisted relies on, and then
          // encrypted and staged.
          cache.put(key, new Pair(value, false));
          return putSecurePair(key, value);
        }
      }
    }

    @Override
    public Editor putStringSet(String key, Set<String> valuesSet) {
      // Checked before taking the lock, since remove takes the lock itself.
      if (valuesSet == null) {
        return remove(key);
      }
      synchronized (lock) {
        ESLog.v("%s=>putStringSet(%s, %s values)", getClass().getSimpleName(), key,
            String.valueOf(valuesSet.size()));
        // The cache holds the caller's set itself, not a copy, so changing that set later changes
        // cached reads.
        cache.put(key, new Pair(valuesSet, false));
        return putSecureStringSet(key, valuesSet);
      }
    }

    @Override public Editor putInt(String key, int value) {
      synchronized (lock) {
        ESLog.v("%s=>putInt(%s)", getClass().getSimpleName(), key);
        if (cache.get(key) == Integer.valueOf(value)) {
          ESLog.v("Entry already exists in cache. Skipping.");
          return this;
        } else {
          // Example: putInt("n", 7) caches (7, false), stages encode("n") with the encrypted "7",
          // and then marks the pair persisted.
          cache.put(key, new Pair(value, false));
          return putSecurePair(key, String.valueOf(value));
        }
      }
    }

    @Override public Editor putLong(String key, long value) {
      synchronized (lock) {
        ESLog.v("%s=>putLong(%s)", getClass().getSimpleName(), key);
        if (cache.get(key) == Long.valueOf(value)) {
          ESLog.v("Entry already exists in cache. Skipping.");
          return this;
        } else {
          // Cached as a boxed Long, then stored as its decimal text.
          cache.put(key, new Pair(value, false));
          return putSecurePair(key, String.valueOf(value));
        }
      }
    }

    @Override public Editor putFloat(String key, float value) {
      synchronized (lock) {
        ESLog.v("%s=>putFloat(%s)", getClass().getSimpleName(), key);
        if (cache.get(key) == Float.valueOf(value)) {
          ESLog.v("Entry already exists in cache. Skipping.");
          return this;
        } else {
          // Cached as a boxed Float, then stored as String.valueOf text such as "1.5".
          cache.put(key, new Pair(value, false));
          return putSecurePair(key, String.valueOf(value));
        }
      }
    }

    @Override public Editor putBoolean(String key, boolean value) {
      synchronized (lock) {
        ESLog.v("%s=>putBoolean(%s)", getClass().getSimpleName(), key);
        if (cache.get(key) == Boolean.valueOf(value)) {
          ESLog.v("Entry already exists in cache. Skipping.");
          return this;
        } else {
          // Cached as a boxed Boolean, then stored as "true" or "false".
          cache.put(key, new Pair(value, false));
          return putSecurePair(key, String.valueOf(value));
        }
      }
    }

    @Override public Editor remove(String key) {
      synchronized (lock) {
        ESLog.v("%s=>remove(%s)", getClass().getSimpleName(), key);
        // The cache entry goes at once, so reads fall back to the file, which still holds the
        // value until commit or apply.
        cache.remove(key);
        String encodedKey = encode(key);
        editor.remove(encodedKey);
      }
      return this;
    }

    @Override public Editor clear() {
      synchronized (lock) {
        ESLog.v("%s=>clear()", getClass().getSimpleName());
        cache.clear();
        // On commit or apply, the wrapped editor's clear empties the whole underlying preferences,
        // including keys not written through this wrapper.
        editor.clear();
      }
      return this;
    }

    @Override public boolean commit() {
      synchronized (lock) {
        ESLog.v("%s=>commit()", getClass().getSimpleName());
        // The result is the wrapped editor's; the cache already holds the new values whether the
        // commit succeeds or not.
        return editor.commit();
      }
    }

    @Override public void apply() {
      synchronized (lock) {
        ESLog.v("%s=>apply()", getClass().getSimpleName());
        // The lock covers only handing off to apply, not the asynchronous disk write that Android
        // performs for it.
        editor.apply();
      }
    }
  }
}
