/*
 * Converts between strings, bytes and Base64 text: strings pass through UTF-8 bytes, and Base64
 * uses NO_WRAP so the output holds no line breaks, which keeps encoded values on one line and lets
 * fromBase64ToString undo toBase64(String) exactly.
 */
package ro.seldedex.encryptedprefs.utils;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.util.Arrays;

public class Encoding {

    @NonNull
    public String toBase64(@NonNull String data) {
        return toBase64(data.getBytes(SSCharset.CHARSET));
    }

    @NonNull
    public String fromBase64ToString(@NonNull String data) {
        return new String(fromBase64ToBytes(data), SSCharset.CHARSET);
    }

    @NonNull
    public String toBase64(@NonNull byte[] data) {
        ESLog.v("%s=>toBase64(%s)", getClass().getSimpleName(), Arrays.toString(data));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @NonNull
    public byte[] fromBase64ToBytes(@NonNull String data) {
        ESLog.v("%s=>fromBase64ToBytes(%s)", getClass().getSimpleName(), data);
        return Base64.decode(data.getBytes(SSCharset.CHARSET), Base64.NO_WRAP);
    }
}
