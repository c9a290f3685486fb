package fm.liveswitch;

/**
 * The library log: writes each message to android.util.Log at the matching level, under one tag.
 */
public class Log {

    /** Tag of every message that the library logs. */
    public static final String TAG = "fm.liveswitch";

    public static void debug(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void debug(String message, Exception exception) {
        android.util.Log.d(TAG, message, exception);
    }

    public static void info(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void warn(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void error(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void error(String message, Exception exception) {
        android.util.Log.e(TAG, message, exception);
    }

    public static void fatal(String message) {
        android.util.Log.println(android.util.Log.ASSERT, TAG, message);
    }
}
