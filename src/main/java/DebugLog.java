/*
 * Keeps a rolling log of the last five messages in static fields and remembers the newest;
 * logWithFlag writes only when its flag or the static verbose switch is set.
 */
import javax.microedition.lcdui.Font;

public class DebugLog {

    private static String[] logLines = new String[5];

    private static int logCount = 0;

    private static String lastMessage = "";

    private static String pendingText = "";

    private static boolean verbose = false;

    private static long lastFlushTime = 0L;

    private static long flushInterval = 10000L;

    private static Font font = Font.getFont(32, 0, 8);

    private static int scrollOffset = 0;

    public static void log(String text) {
        // Keeps the last five lines, the newest last.
        if (logCount == logLines.length) {
            System.arraycopy(logLines, 1, logLines, 0, logLines.length - 1);
            logCount--;
        }
        logLines[logCount++] = text;
        lastMessage = text;
    }

    public static void logWithFlag(boolean flag, String message) {
        if (flag || verbose) {
            log(message);
        }
    }

}
