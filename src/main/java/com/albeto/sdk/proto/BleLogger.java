/*
 * Wraps Android logging behind a swappable LogPrinter, with every entry tagged as the SDK tag plus
 * a caller sub-tag. Each level has three overloads: message with format args, throwable alone, and
 * throwable plus message; all funnel into log, which drops entries below logLevel, formats the
 * message, appends any stack trace and prints line by line. The printer, level and file path are
 * static state shared by the whole process. Separate helpers append a timestamped line to a file
 * and build a short tag from a hash of a user token.
 */
package com.albeto.sdk.proto;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * android上打印日志的封装
 */
public class BleLogger {
  public static final String TAG = "PenBleSDK";
  /**
   * Minimum priority that log lets through; it defaults to VERBOSE, so nothing is filtered until
   * setLogLevel raises it.
   */
  public static int logLevel = Log.VERBOSE;


  /**
   * Fallback printer that writes each line straight to logcat; setPrinter returns to it whenever
   * it is given null.
   */
  public static final LogPrinter DEFAULT_PRINTER = new LogPrinter() {
    @Override
    public void print(int logLevel, String TAG, String message) {
      Log.println(logLevel, TAG, message);
    }
  };

  public static LogPrinter printer = DEFAULT_PRINTER;
  public static boolean debugEnabled = false;

  public static void setPrinter(LogPrinter printer) {
    if (printer == null) {
      BleLogger.printer = DEFAULT_PRINTER;
    } else {
      BleLogger.printer = printer;
    }
  }

  /**
   * The final tag is the shared TAG, a dash and the sub-tag, so a sub-tag of "Scan" logs under
   * "PenBleSDK-Scan".
   */
  public static void error(String subTAG, String message, Object... args) {
    log(TAG + "-" +subTAG, Log.ERROR, null, message, args);
  }

  public static void info(String subTAG, String message, Object... args) {
    log(TAG + "-" + subTAG, Log.INFO, null, message, args);
  }

  public static void verbose(String subTAG, String message, Object... args) {
    log(TAG + "-" + subTAG, Log.VERBOSE, null, message, args);
  }

  public static void warn(String subTAG, String message, Object... args) {
    log(TAG + "-" + subTAG, Log.WARN, null, message, args);
  }

  /**
   * These throwable-only overloads pass no format args, so the exception message is printed
   * literally; if getMessage returns null, log falls back to the stack trace alone.
   */
  public static void error(String subTAG, Throwable throwable) {
    log(TAG + "-" + subTAG, Log.ERROR, throwable, throwable.getMessage());
  }

  public static void info(String subTAG, Throwable throwable) {
    log(TAG + "-" + subTAG, Log.INFO, throwable, throwable.getMessage());
  }

  public static void verbose(String subTAG, Throwable throwable) {
    log(TAG + "-" + subTAG, Log.VERBOSE, throwable, throwable.getMessage());
  }

  public static void warn(String subTAG, Throwable throwable) {
    log(TAG + "-" + subTAG, Log.WARN, throwable, throwable.getMessage());
  }

  public static void error(String subTAG, Throwable throwable, String message, Object... args) {
    log(TAG + "-" + subTAG, Log.ERROR, throwable, message, args);
  }

  public static void info(String subTAG, Throwable throwable, String message, Object... args) {
    log(TAG + "-" +subTAG, Log.INFO, throwable, message, args);
  }

  public static void verbose(String subTAG, Throwable throwable, String message, Object... args) {
    log(TAG + "-" + subTAG, Log.VERBOSE, throwable, message, args);
  }

  public static void warn(String subTAG, Throwable throwable, String message, Object... args) {
    log(TAG + "-" + subTAG, Log.WARN, throwable, message, args);
  }
  /**
   * Set the debug flag.
   *
   * @param enabled new value of the flag
   */
  public static void setDebugEnabled(boolean enabled) {
    debugEnabled = enabled;
  }

  /**
   * Set flag to control log level.
   *
   * @param level minimum priority that is printed
   */
  public static void setLogLevel(int level) {
    logLevel = level;
  }

  public static void debug(String subTAG, String message, Object... args) {
    log(TAG + "-" + subTAG, Log.DEBUG, null, message, args);
  }

  public static void debug(String subTAG, Throwable throwable) {
    log(TAG + "-" + subTAG, Log.DEBUG, throwable, throwable.getMessage());
  }

  public static void debug(String subTAG, Throwable throwable, String message, Object... args) {
    log(TAG + "-" + subTAG, Log.DEBUG, throwable, message, args);
  }

  public static String formatMessage(String message, Object... args) {
    // With no args the message is returned untouched, so a literal '%' in it is never run through
    // String.format and cannot throw.
    return (args.length == 0) ? message : String.format(message, args);
  }

  public static void log(
          String TAG, int priority, Throwable throwable, String message, Object... args) {
    // The priority check comes before any formatting, so filtered entries cost no String.format or
    // stack-trace work.
    if (priority >= logLevel) {
      String logMessage = formatMessage(message, args);

      if (logMessage == null || logMessage.length() == 0) {
        if (throwable == null) {
          return; // Swallow message if it's null and there's no throwable.
        }
        logMessage = Log.getStackTraceString(throwable);
      } else {
        if (throwable != null) {
          logMessage += "\n" + Log.getStackTraceString(throwable);
        }
      }

      printLines(priority, TAG, logMessage);
    }
  }

  /**
   * Each line is printed as its own entry, so a multi-line stack trace keeps the tag on every
   * line; split also drops trailing empty lines.
   */
  public static void printLines(int logLevel, String TAG, String message) {
    for (String line : message.split("\n")) {
      printer.print(logLevel, TAG, line);
    }
  }

  public static String logFilePath;
  public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

  /**
   * Appends one line prefixed with "INFO: " and a timestamp to logFilePath; if the path is unset
   * or cannot be opened, the exception is caught and printed, and nothing is written.
   */
  public static void writeToFile(String message) {
    FileOutputStream outputStream = null;
    BufferedWriter bufferedWriter = null;
    try {
      outputStream = new FileOutputStream(logFilePath, true);
      bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
      bufferedWriter.write("INFO: " + dateFormat.format(new Date()) + "[Android Native]: " + message);
      bufferedWriter.newLine();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (bufferedWriter != null) {
        try {
          // Closing the BufferedWriter flushes the buffered text to disk; without it the line
          // could be lost.
          bufferedWriter.close();
          outputStream.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  public interface LogPrinter {
    /**
     * print log
     *
     * @param logLevel log level
     * @param TAG      log tag
     * @param message  log message
     */
    void print(int logLevel, String TAG, String message);
  }

  /**
   * Produces a tag plus the first four bytes of the token's SHA-256 as eight hex digits, so the
   * same token always gets the same marker while the token itself stays out of the log; null,
   * empty or hashing failure gives eight dashes of the same width.
   */
  public static String tagWithHash(String tag, String userToken) {
    if (userToken == null || userToken.isEmpty()) {
      return tag + ":[--------]";
    }

    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(userToken.getBytes(StandardCharsets.UTF_8));

      return String.format("%s:[%02x%02x%02x%02x]",
              tag,
              hash[0] & 0xFF,
              hash[1] & 0xFF,
              hash[2] & 0xFF,
              hash[3] & 0xFF);
    } catch (NoSuchAlgorithmException e) {
      return tag + ":[--------]";
    }
  }

  /**
   * SOURCE retention means the annotation is dropped at compile time and cannot be seen by
   * reflection at runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface SourceOnly {
  }
}
