/*
 * Holds the UTF-8 charset that Encoding and Hashing use for every string-to-byte conversion.
 */
package ro.seldedex.encryptedprefs.utils;

import java.nio.charset.Charset;

public final class SSCharset {

    public static final Charset CHARSET = Charset.forName("UTF-8");

}
