/*
 * Writes timestamped lines to standard error, each as time, level, thread name and message. The
 * INFO, ERROR and CRITICAL entry points all go through one formatter.
 */
package Common;

import java.time.LocalDateTime;

/**
 * The unit's log, written to standard error.
 */
public class AtolaLogger {
    /**
     * The method is static synchronized, so concurrent threads never interleave characters within
     * one line.
     */
    private static synchronized void Log(String level, String message) {
        System.err.printf("%s %s [%s] %s%n", LocalDateTime.now(), level, Thread.currentThread().getName(), message);
    }

    public static void Write(String message) {
        Log("INFO", message);
    }

    public static void Write(Throwable e) {
        Log("INFO", String.valueOf(e));
    }

    public static void WriteError(String message) {
        Log("ERROR", message);
    }

    /**
     * The stack trace is printed outside Log's lock, so another thread's line can fall between the
     * message and its trace.
     */
    public static void WriteError(Throwable e) {
        Log("ERROR", String.valueOf(e));
        e.printStackTrace();
    }

    public static void WriteCritical(String message) {
        Log("CRITICAL", message);
    }
}
