/*
 * Static logging entry points, one per level, each taking a tag and a message; every method body
 * is empty, so calls produce no output.
 */
package jp.co.valrarel.digtaiwan.utility;

public class Log {

    private static final String PROJECT = "DigTaiwan";

    public static void v(String tag, String message) {
    }

    public static void d(String tag, String message) {
    }

    public static void i(String tag, String message) {
    }

    public static void w(String tag, String message) {
    }

    public static void e(String tag, String message) {
    }

    public static void e(String tag, String message, Throwable throwable) {
    }
}
