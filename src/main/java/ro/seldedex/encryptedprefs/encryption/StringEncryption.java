package ro.seldedex.encryptedprefs.encryption;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Contract of String encryption.
 */
public interface StringEncryption {

    /**
     * Encrypts a String.
     *
     * @param data the string to encrypt.
     * @return encrypted and encoded data.
     */
    @Nullable
    String encrypt(@NonNull final String data);

    /**
     * De-crypts an encrypted and encoded input.
     *
     * @param input the input to decrypt.
     * @return decrypted data.
     */
    @Nullable
    String decrypt(@NonNull final String input);
}
