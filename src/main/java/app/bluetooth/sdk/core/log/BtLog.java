package app.bluetooth.sdk.core.log;

import android.util.Log;

/**
 * 日志输出，debug 为 true 时才写入 Log
 */
public class BtLog {
    public static boolean debug;

    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
