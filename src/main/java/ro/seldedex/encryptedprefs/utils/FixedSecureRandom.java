package ro.seldedex.encryptedprefs.utils;

/**
 * SecureRandom with the Android PRNG fixes applied; Conceal's implementation does the work.
 */
public class FixedSecureRandom extends com.facebook.android.crypto.keychain.FixedSecureRandom {
}
