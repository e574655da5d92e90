package com.obvorix.foaeobwx311050;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the errors that the library reports and writes them to Android's log at the next flush.
 */
class ErrorReporter {
  private static final String TAG = "ErrorReporter";

  /**
   * Parallel to exceptions: entry i of each list belongs to the same report.
   */
  private static final List<String> messages = new ArrayList<String>();
  private static final List<Exception> exceptions = new ArrayList<Exception>();

  static void report(String message, Exception e) {
    messages.add(message);
    exceptions.add(e);
  }

  static void flush() {
    for (int i = 0; i < messages.size(); i++) {
      Log.e(TAG, messages.get(i), exceptions.get(i));
    }
    // Cleared after logging, so each report is written only once.
    messages.clear();
    exceptions.clear();
  }
}
