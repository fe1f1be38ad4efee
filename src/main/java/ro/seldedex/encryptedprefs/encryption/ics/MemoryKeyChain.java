/*
 * Supplies keys and IVs to Crypto, keeping them only in memory. The cipher key is derived from the
 * password on first request and then reused. The MAC key is random bytes made once per instance.
 * Each IV is freshly generated. destroyKeys zeroes both keys and clears their flags, so the next
 * request creates them again.
 */
package ro.seldedex.encryptedprefs.encryption.ics;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.keygen.PasswordBasedKeyDerivation;
import com.facebook.crypto.util.NativeCryptoLibrary;

import java.util.Arrays;

import ro.seldedex.encryptedprefs.utils.FixedSecureRandom;

/**
 * {@link KeyChain} that uses a {@link PasswordBasedKeyDerivation} on the fly to generate key.
 */
class MemoryKeyChain implements KeyChain {

    private static final int ITERATION_COUNT = 1000;

    private final String password;
    private final CryptoConfig cryptoConfig;
    private final NativeCryptoLibrary nativeCryptoLibrary;
    private final FixedSecureRandom secureRandom;

    private byte[] cipherKey;
    /**
     * Flags are tracked separately from the arrays so a key is built only once until destroyKeys
     * resets them.
     */
    private boolean setCipherKey;
    private byte[] macKey;
    private boolean setMacKey;

    MemoryKeyChain(CryptoConfig cryptoConfig, String password, NativeCryptoLibrary nativeCryptoLibrary) {
        this.cryptoConfig = cryptoConfig;
        this.password = password;
        this.nativeCryptoLibrary = nativeCryptoLibrary;
        this.secureRandom = new FixedSecureRandom();
    }

    @Override
    public synchronized byte[] getCipherKey() throws KeyChainException {
        // The password serves as both password and salt, so the derivation depends only on the
        // password and ITERATION_COUNT; a new instance with the same password reproduces the same
        // key.
        if (!setCipherKey) {
            PasswordBasedKeyDerivation derivation = new PasswordBasedKeyDerivation(secureRandom, nativeCryptoLibrary);
            derivation.setPassword(password);
            derivation.setSalt(password.getBytes());
            derivation.setIterations(ITERATION_COUNT);
            derivation.setKeyLengthInBytes(cryptoConfig.keyLength);

            try {
                cipherKey = derivation.generate();
            } catch (CryptoInitializationException e) {
                // On failure null is returned and the flag stays unset, so the next call tries the
                // derivation again.
                return null;
            }
        }

        setCipherKey = true;
        return cipherKey;
    }

    @Override
    public byte[] getMacKey() throws KeyChainException {
        if (!setMacKey) {
            // 64 random bytes, kept until destroyKeys; after that a different MAC key is
            // generated.
            macKey = new byte[64];
            secureRandom.nextBytes(macKey);
        }

        setMacKey = true;
        return macKey;
    }

    /**
     * Generates a new IV.
     *
     * @return the newly generated IV.
     */
    @Override
    public byte[] getNewIV() throws KeyChainException {
        // IV length comes from the CryptoConfig passed in, so it always matches what Crypto
        // expects for that configuration.
        byte[] iv = new byte[cryptoConfig.ivLength];
        secureRandom.nextBytes(iv);
        return iv;
    }

    @Override
    public synchronized void destroyKeys() {
        setCipherKey = false;
        setMacKey = false;

        if (cipherKey != null) {
            // Zeroing clears the key bytes in the array that getCipherKey returned.
            Arrays.fill(cipherKey, (byte) 0);
        }
        if (macKey != null) {
            Arrays.fill(macKey, (byte) 0);
        }

        cipherKey = null;
        macKey = null;
    }
}
