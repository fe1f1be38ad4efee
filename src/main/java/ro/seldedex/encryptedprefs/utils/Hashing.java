/*
 * Computes the SHA-1 digest of a string's UTF-8 bytes and returns the raw 20-byte hash, logging
 * the input as it goes.
 */
package ro.seldedex.encryptedprefs.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashing {

    public byte[] toSha1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        ESLog.v("%s=>toSha1(%s)", getClass().getSimpleName(), text);
        // A fresh MessageDigest per call keeps the method free of shared state across threads.
        final MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
        final byte[] textBytes = text.getBytes(SSCharset.CHARSET);
        sha1Digest.update(textBytes, 0, textBytes.length);
        final byte[] sha1hash = sha1Digest.digest();
        if (sha1hash == null) {
            ESLog.w("Could not generate sha1 for %s", text);
            return null;
        } else {
            ESLog.i("sha1 for %s was generated.", text);
        }
        return sha1hash;
    }
}
