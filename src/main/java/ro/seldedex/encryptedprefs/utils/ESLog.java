/*
 * Wraps android.util.Log so every message shares one tag, carries the calling thread's name, and
 * is written only when the static level set through setLevel enables that call. The level starts
 * at NONE, which keeps all output off until setLevel is called.
 */
package ro.seldedex.encryptedprefs.utils;

import android.util.Log;

public final class ESLog {

    private static final String TAG = "EncryptedPrefs";

    private ESLog() {
    }

    private static String formatLog(String msg) {
        // For message "x" on thread "main" this gives "[EncryptedPrefs][main]x", and Log receives
        // the same tag again as its own tag.
        return String.format("[%s][%s]%s", TAG, Thread.currentThread().getName(), msg);
    }

    public enum Level {
        VERBBOSE(0),
        DEBUG(1),
        INFO(2),
        WARN(3),
        ERROR(4),
        WTF(5),

        NONE(-1);
        private final int threshold;

        Level(int threshold) {
            this.threshold = threshold;
        }

        /**
         * A call is enabled when its threshold is at or below the configured one: setLevel(INFO)
         * enables v, d and i but not w, e or wtf, and NONE (-1) sits below every threshold, so it
         * enables none.
         */
        private boolean lowerThan(Level another) {
            return threshold <= another.threshold;
        }
    }

    private static Level level = Level.NONE;

    public static void setLevel(Level userLevel) {
        level = userLevel;
    }

    public static void v(String text, Object... args) {
        if (Level.VERBBOSE.lowerThan(level)) {
            Log.v(TAG, formatLog(String.format(text, args)));
        }
    }

    public static void d(String text, Object... args) {
        if (Level.DEBUG.lowerThan(level)) {
            Log.d(TAG, formatLog(String.format(text, args)));
        }
    }

    public static void i(String text, Object... args) {
        if (Level.INFO.lowerThan(level)) {
            Log.i(TAG, formatLog(String.format(text, args)));
        }
    }

    public static void e(String text, Object... args) {
        if (Level.ERROR.lowerThan(level)) {
            Log.e(TAG, formatLog(String.format(text, args)));
        }
    }

    public static void w(String text, Object... args) {
        if (Level.WARN.lowerThan(level)) {
            Log.w(TAG, formatLog(String.format(text, args)));
        }
    }

    public static void wtf(String text, Throwable throwable) {
        if (Level.WTF.lowerThan(level)) {
            Log.wtf(TAG, formatLog(text), throwable);
        }
    }

}
