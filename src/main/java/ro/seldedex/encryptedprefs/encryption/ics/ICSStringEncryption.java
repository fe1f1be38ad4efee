/*
 * Picks one StringEncryption implementation when constructed and forwards every encrypt and
 * decrypt call to it. The native version is used when its library is available, otherwise the Java
 * one. The two produce different output layouts, so a value can only be decrypted by the same kind
 * of delegate that encrypted it.
 */
package ro.seldedex.encryptedprefs.encryption.ics;

import ro.seldedex.encryptedprefs.encryption.StringEncryption;

/**
 * Uses the native implementation when available, otherwise the Java one.
 */
public class ICSStringEncryption implements StringEncryption {

    private StringEncryption delegate;

    /**
     * The native instance is built first because isAvailable needs a constructed Crypto; if
     * unavailable, it is discarded.
     */
    public ICSStringEncryption(String password) {
        ICSNativeStringEncryption nativeStringEncryption = new ICSNativeStringEncryption(password);
        if (nativeStringEncryption.isAvailable()) {
            delegate = nativeStringEncryption;
        } else {
            delegate = new ICSJavaStringEncryption(password);
        }
    }

    @Override
    public String encrypt(String data) {
        return delegate.encrypt(data);
    }

    @Override
    public String decrypt(String data) {
        return delegate.decrypt(data);
    }
}
