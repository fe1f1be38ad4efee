/*
 * Prefixes strings with a fixed version marker and strips it by length alone, so "1.0.0abc"
 * becomes "abc" whatever its first five characters are.
 */
package ro.seldedex.encryptedprefs.utils;

public class Version {

    private static final String VERSION = "1.0.0";
    private static final int VERSION_LENGTH = VERSION.length();

    public static String appendVersion(String data) {
        return VERSION + data;
    }

    public static String removeVersion(String data) {
        return data.substring(VERSION_LENGTH, data.length());
    }
}
