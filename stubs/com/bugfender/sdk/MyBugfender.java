// Stand-in for the remote logging service: writes the log lines to android.util.Log.
package com.bugfender.sdk;

public class MyBugfender {

    public static class Log {

        public static void e(String tag, Throwable throwable) {
            android.util.Log.e(tag, String.valueOf(throwable), throwable);
        }

        public static void e(String tag, String message, Throwable throwable) {
            android.util.Log.e(tag, message, throwable);
        }

        public static void w(String tag, String message) {
            android.util.Log.w(tag, message);
        }

        public static void d(String tag, String message) {
            android.util.Log.d(tag, message);
        }

        public static void d(String tag, String message, int priority) {
            android.util.Log.println(priority, tag, message);
        }
    }
}
