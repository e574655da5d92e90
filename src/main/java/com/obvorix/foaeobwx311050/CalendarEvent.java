/*
 * Turns a JSON event description into an Android intent that carries calendar extras, and starts
 * that intent from the given activity for a result. addToCalendar reads each field under a key
 * rebuilt from a private byte table. It converts start, end and non-prefixed reminders to epoch
 * milliseconds through parseToMillis. It hands the recurrence JSON to the nested Recurrence class,
 * whose getRrule output and formatted exception dates become further extras. Recurrence keeps its
 * own table and decoder, and its constructor fills the fields that getRrule, getDays, getNumbers
 * and getDate later read. All key, action, type, pattern and time zone strings come from these two
 * decoders.
 */
package com.obvorix.foaeobwx311050;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so it is used without creating an instance.
 */
abstract class CalendarEvent {
  /**
   * Delta table walked by decode(int, int, int): each output byte is the previous one minus the
   * next entry, starting at an index chosen by the caller.
   */
  private static final byte[] table = {95, 20, -123, -80, -13, 10, -14, 3, 6, 5, 54, -59, -5, -6, 15, -9, -6, 70, -51, -2,
      -17, 11, -6, 1, 64, -27, -5, -5, 14, -13, -2, 1, 17, -45, 0, 3, -3, 82, -73, -5, 78, -82, 13, 2, -18, 3, 0,
      13, -9, 11, -2, 0, -3, 9, 7, 5, -3, -2, -2, -5, 26, -21, -4, 8, 2, -11, 7, -9, 10, 3, -17, 19, -10, 5, 4,
      -5, -7, 1, 15, -14, 13, 2, -18, 3, 0, 13, -9, 11, -2, 2, 17, -13, -5, 3, 15, -17, 13, -9, 11, -22, -1, 19,
      -19, -1, 2, -19, 20, 3, -19, 15, -13, 10, -14, 3, 6, 5, 54, -59, -5, -6, 15, -9, -6, 70, -51, -2, -17, 11,
      -6, 1, 64, -23, 1, -5, -11, -1, -14, 16, -15, 9, -7, -4, 11, -6, 1, 0, 0, 0, 76, -32, 0, 32, -55, 0, 61,
      -45, 45, -33, 0, 14, -51, 0, 51, -57, 0, 25, 11, -11, 8, 7, -9, 10, 8, 10, 54, -51, -13, 10, -14, 3, 6, 5,
      54, -53, -18, 3, -1, 4, -3, 68, -59, -11, 15, -8, 62, -54, -17, 17, -9, -6, -2, 8, 0, 12, -17, -7, 13, -8,
      4, -5, 10, -1, -13, -17, 17, -9, -6, 40, -35, 12, 2, -19, 11, -6, 1, -1, 19, -17, -2, -17, 17, -9, -6, 21,
      -10, 5, -17, 17, -9, -6, 33, -33, 19, -19, -1, 2, -3, 12, 2, -19, 11, -6, 1, -9, 10, 16, -21, -4, 8};

  /**
   * Mixed into several decode arguments and only read in this class; with 49, 200 | key is 249 and
   * key >>> 1 is 24.
   */
  private static int key = 49;

  /**
   * Adds a calendar event to the device calendar.
   *
   * @param context the activity that starts the calendar intent
   * @param jsonString the JSON string representation of the calendar event
   * @throws ActivityNotFoundException a calendar event activity is not found
   *         / cannot be initiated (possibly not supported by the device)
   * @throws Exception all errors not caught by the other exceptions
   */
  public static void addToCalendar(BrowserActivity context, String jsonString)
      throws ActivityNotFoundException, Exception {

    // A malformed string makes this throw JSONException, which propagates out of addToCalendar
    // before any intent exists.
    JSONObject event = new JSONObject(jsonString);
    
    // isNull is true both for an absent key and for an explicit JSON null, so every missing field
    // becomes "" rather than null.
    String description = event.isNull(decode(table[5], 118, table[233])) ?
        "" : event.getString(decode(table[5], 118, table[233]));
    String id = event.isNull(decode(table[23], 198, table[137])) ?
        "" : event.getString(decode(table[23], 198, table[137]));
    String summary = event.isNull(decode(table[8], -table[183], table[8])) ?
        "" : event.getString(decode(table[8], -table[183], table[8]));
    String location = event.isNull(decode(table[54], table[54], table[42])) ?
        "" : event.getString(decode(table[54], table[54], table[42]));
    // Start and end stay raw strings here; an empty one later makes parseToMillis throw, which
    // aborts the whole call.
    String start = event.isNull(decode(table[74], table[74]+24, table[8])) ?
        "" : event.getString(decode(table[74], table[74]+24, table[8]));
    String end = event.isNull(decode(table[43], table[43]+81, table[1])) ?
        "" : event.getString(decode(table[43], table[43]+81, table[1]));
    String status = event.isNull(decode(table[9], 153, table[8])) ?
        "" : event.getString(decode(table[9], 153, table[8]));
    String transparency = event.isNull(decode(table[21], 164, table[9])) ?
        "" : event.getString(decode(table[21], 164, table[9]));
    String reminder = event.isNull(decode(table[54], table[54]+40, table[54])) ?
        "" : event.getString(decode(table[54], table[54]+40, table[54]));
    String recurrence = event.isNull(decode(table[53], table[53]+164, table[54])) ?
        "" : event.getString(decode(table[53], table[53]+164, table[54]));

    // The mask arithmetic gives 249 for the offset and 249 & 0x1E = 24 for the start value.
    String action = decode(-table[25], 200 | key, (200 | key) & 0x1E);

    Intent intent = new Intent(action);
    // setAction replaces the action passed to the constructor, so the intent ends up with this
    // second decoded action.
    intent.setAction(decode(table[165], 143, key >>> 1));
    intent.putExtra(decode(table[5], 140 | key, -table[99]), id);
    intent.putExtra(decode(table[203], table[217], table[1]), location);
    // Start and end are stored as long extras, not strings.
    intent.putExtra(decode(table[63], 197, -table[131]), parseToMillis(start));
    intent.putExtra(decode(table[8], table[34], table[1]), parseToMillis(end));
    intent.putExtra(decode(table[5], table[32], table[1]), status);
    // Status and transparency are passed through as raw strings, unlike start and end above, which
    // are converted to epoch milliseconds.
    intent.putExtra(decode(table[21], 164, table[9]), transparency);

    // Recurrence failures are reported and swallowed, so the event still launches; if getRrule
    // succeeds but getDate then throws, only the rule extra is set.
    if (recurrence != null && !recurrence.equals("")) {
      try {
        Recurrence r = new Recurrence(recurrence);
        intent.putExtra(decode(table[74], 202, table[54]), 
            r.getRrule());

        // An absent exception-date key leaves exdates null, which becomes an empty-string extra.
        intent.putExtra(decode(table[9], 148, table[1]), (r.exdates!=null?r.getDate(r.exdates):""));
      } catch(Exception e)  {
        ErrorReporter.report(
                decode(-table[44], 220, key + 3), e);
      }
    }
    
    // Any failure here is only printed, so a bad reminder leaves the intent without these extras
    // but does not stop the launch.
    try {
      if(reminder != null && !reminder.equals("")) {
        // The event id is also stored under a second key whenever a reminder is present.
        intent.putExtra(decode(table[54], key>>>1, table[1]), id);
        // Both branches use the same extra key, so its type depends on the prefix: a prefixed
        // reminder is stored as the original String, any other as a long.
        if(reminder.startsWith(decode(table[34], table[34] + 173, table[148]))) {
          intent.putExtra(decode(table[8], 130 | key, table[203]), reminder);
        } else {
          intent.putExtra(decode(table[8], 130 | key, table[203]), parseToMillis(reminder));
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    intent.setType(decode(28, table[37] - 1, table[7]));
    intent.putExtra(decode(table[74], table[74] + 83, table[9]), summary);
    intent.putExtra(decode(table[5], 118, table[233]), description);

    // Request code 7 identifies this launch in the activity's result callback; if no activity
    // handles the intent, ActivityNotFoundException propagates.
    context.startActivityForResult(intent, 7);
  }

  private static long parseToMillis(final String date) throws Exception {

    // The first formatter parses the input with a decoded pattern in a decoded time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat(decode(table[233], 108, table[34]));
    dateFormat.setTimeZone(TimeZone.getTimeZone(decode(table[43], 
        table[43]+220, 36)));

    Date d = dateFormat.parse(date);
    System.out.println(d);

    // The no-argument formatter uses the default locale pattern but is pinned to the same decoded
    // zone.
    dateFormat = new SimpleDateFormat();
    dateFormat.setTimeZone(TimeZone.getTimeZone(decode(table[43], 
        table[43]+220, 36)));

    // DateFormat.getInstance() parses in the JVM default zone, so the round trip reinterprets the
    // wall-clock time of the decoded zone as local time; precision is limited to what the default
    // short pattern keeps.
    return DateFormat.getInstance().parse(dateFormat.format(d)).getTime();
  }

  // Rebuilds a string of count + 1 chars by walking the delta table from the given offset.
  private static String decode(int count, int offset, int start) {
    byte[] data = table;
    // The offset counts back from 253, so offset 118 starts reading at index 135.
    int pos = 253 - offset;
    int value = 121 - start;
    // count 2 yields three bytes: 121 - start, then that value minus table[pos], then minus
    // table[pos + 1].
    byte[] out = new byte[count + 1];
    for (int i = 0; ; i++) {
      out[i] = (byte) value;
      if (i == count) {
        // The high-byte constructor maps each byte to a char in 0–255 (negative bytes become
        // 128–255); intern returns the shared canonical instance.
        return new String(out, 0).intern();
      }
      value -= data[pos++];
    }
  }

  /**
   * Parses one recurrence JSON object into typed fields and renders them as a rule string; the
   * constructor must run first, since it fills names and all parsed fields.
   */
  public static class Recurrence {
    /**
     * Separate delta table, read only by the nested decode(int, int, int), which shadows the outer
     * one inside this class.
     */
    private static final byte[] table = {5, 48, -102, 104, -11, 8, -10, -16, -18, 32, -47, 23, -44, -9, -16, 2, -15, -16, 5
        , -23, -14, 11, -21, 5, -33, 2, -12, -9, -16, 2, -6, -7, -34, 18, -22, 3, -22, -14, 6, -19, 1, -32, -33, 2, -12, -9, -16, 2, 1, -26, 48,
        16, -42, -13, -1, -3, 33, 16, -12, -33, -8, 8, -10, -16, -13, -11, 8, -7, -34, -4, 32, -47, 13, -24, -10, -16, -15, -16, 5, -23, -14,
        11, -21, -29, 11, -12, -21, -14, 1, -16, -9, 32, -39, -29, 5, -24, -33, 11, -7, -34, 18, -10, -10, -10, 34, -10, -33, -10, 51, -55, 35,
        -43, -10, -47, -10, -16, -10, 66, -61, 41, -3, -16, 1, -13, 5, -29, -2, -3, -19, 3, -24, -22, 3, -22, 10, -33, -10, 10, -6, -27, 4, -7,
        -34, 18, -22, 8, 8, -12, -9, -16, 2, -21, 32, -47, 11, -22, -6, -27, -12, -7, -34, -4, 32, -47, 23, -44, -9, -16, 2, 2, -10, -10, -10,
        66, -42, -10, 22, -65, -10, -7, -34, -4, 32, -47, 11, -22, -6, -27};

    private static int key = 71;
    
    /**
     * Field initializers run before the constructor body, so these keys exist when the JSON is
     * read; they are decoded again for every instance.
     */
    final String freqKey = decode(58, 145, table[21]),
        intervalKey = decode(-table[118], key | 0x20, -table[26]),
        untilKey = decode(57, 54, table[72]),
        exdateKey = decode(57, 96, table[38]),
        byDayKey = decode(56, 112, table[134]),
        byMonthDayKey = decode(56, 20, -table[13]),
        byYearDayKey = decode(56, table[40] - 1, table[134]),
        byWeekNoKey= decode(key + 4, 174, table[5]),
        byMonthKey = decode(-table[177], table[9], table[5]);
    
    /**
     * Kept so that parseShortArray can read further arrays after construction.
     */
    final JSONObject json;

    String freq,
           until;

    /**
     * Zero doubles as "not set", so an explicit interval of 0 is omitted from the rule.
     */
    short interval;

    String[] exdates,
             names;

    short[] byDay, byMonthDay, byYearDay,
            byWeekNo, byMonth;

    public Recurrence(String recurrence) throws NullPointerException, JSONException {
      // Seven display names indexed by the byDay values; an index outside 0–6 makes getDays throw
      // ArrayIndexOutOfBoundsException.
      names = new String[] {
          decode(-table[92], -table[22], table[33]),
          decode(table[56], table[56] | 0x58, table[33]),
          decode(table[119] - 1, (table[119] - 1) | 0x87, table[33]),
          decode(-table[111], table[104], table[33]),
          decode(table[119] - 1, table[134], table[33]),
          decode(-table[49], table[110], table[33]),
          decode(-table[92], table[56], table[33])
      };

      json = new JSONObject(recurrence);

      freq = (json.isNull(freqKey) ? "" :
          json.getString(freqKey));
      // A value above 32767 makes Short.parseShort throw NumberFormatException, which reaches the
      // catch in addToCalendar.
      interval = (json.isNull(intervalKey) ? 0 :
          Short.parseShort(json.getString(intervalKey)));
      until = (json.isNull(untilKey) ? "" :
          json.getString(untilKey));
      // Null here means the key is absent, and exdates then stays null.
      JSONArray exdatesJsonArray = json.isNull(exdateKey) ? null : 
        json.getJSONArray(exdateKey);
      
      if(exdatesJsonArray != null) {
        exdates = new String[exdatesJsonArray.length()];
        for(int i = 0; i < exdates.length; i++) {
          exdates[i] = exdatesJsonArray.getString(i);
        }
      }
      
      byDay = parseShortArray(byDayKey);
      byMonthDay = parseShortArray(byMonthDayKey);
      byYearDay = parseShortArray(byYearDayKey);
      byWeekNo = parseShortArray(byWeekNoKey);
      byMonth = parseShortArray(byMonthKey);
    }

    /**
     * Returns null when the key is absent or null, so getRrule can tell "unset" from an empty
     * array, which still emits its prefix and terminator.
     */
    private short[] parseShortArray(final String name) 
        throws NullPointerException, JSONException {
      JSONArray array = json.isNull(name) ? null : 
        json.getJSONArray(name);
      if(array != null) {
        short[] s = new short[array.length()];
        for(int i = 0; i < s.length; i++) {
          // The cast truncates silently: 70000 becomes 4464 (70000 - 65536).
          s[i] = (short) array.getInt(i);
        }
        return s;
      }
      return null;
    }

    public String getDays(final short[] dayIndices) {
      String days = "";

      // An empty array returns "", and the separator goes only between names, never before the
      // first.
      for(int i = 0; i < dayIndices.length; i++) {
        if(i == 0) {
          days = names[dayIndices[i]];
        } else {
          days += decode(table[40] - 1, (table[40] - 1) | 0x70, -table[39]) +names[dayIndices[i]];
        }
      }
      return days;
    }

    /**
     * Joins the numbers with the same separator getDays(short[]) puts between days.
     */
    private String getNumbers(final short[] numbers) {
      String text = "";

      // For {1, 15} this gives "1", then the separator, then "15".
      for(int i = 0; i < numbers.length; i++) {
        text += (i == 0 ? "" : decode(table[40] - 1, (table[40] - 1) | 0x70, -table[39]))
            + numbers[i];
      }
      return text;
    }

    /**
     * Each date is reparsed from the input pattern and reformatted; the results are joined with
     * the same separator getDays(short[]) uses, and an empty array gives an empty string.
     */
    public String getDate(final String[] dates) throws Exception {
      String date = "";

      for(int i = 0; i < dates.length; i++) {
        if(i == 0) {
          // Both branches build fresh formatters per element, parsing with one decoded pattern and
          // formatting with another, both in the JVM default zone.
          SimpleDateFormat format = new SimpleDateFormat(decode(77, -table[13], table[134]));
          Date d = format.parse(dates[i]);
          System.out.println(decode(56, 130, table[51])+d);
          SimpleDateFormat dateFormat = new SimpleDateFormat(decode(77, 78, table[40] - 1));

          date = dateFormat.format(d);
        } else {
          SimpleDateFormat format = new SimpleDateFormat(decode(77, -table[13], table[134]));
          Date d = format.parse(dates[i]);
          System.out.println(decode(56, 130, table[51])+d);
          SimpleDateFormat dateFormat = new SimpleDateFormat(decode(77, 78, table[40] - 1));

          date += decode(table[40] - 1, (table[40] - 1) | 0x70, -table[39]) +dateFormat.format(d);
        }
      }
      return date;
    }

    /**
     * Single-date form used for until; unlike parseToMillis it sets no time zone, so the default
     * zone applies.
     */
    public String getDate(final String date) throws Exception {
      SimpleDateFormat format = new SimpleDateFormat(decode(77, -table[13], table[134]));
      Date d = format.parse(date);
      System.out.println(decode(56, 130, table[51])+d);
      SimpleDateFormat dateFormat = new SimpleDateFormat(decode(77, 78, table[40] - 1));

      return dateFormat.format(d);
    }

    /**
     * Each part is appended only when set, and each ends with the same terminator; any exception
     * is printed and passed on, so no partial rule is returned.
     */
    public String getRrule() throws Exception {
      StringBuilder rrule = new StringBuilder();

      try {
        // Parts are appended in a fixed order: frequency, interval, until, then each by-list;
        // unset parts are skipped.
        if(freq != null && !freq.equals("")) {
          rrule.append(decode(-table[49], table[1], -table[16]) +
                      freq +
                      decode(-table[16], 83, -table[39]));
        }

        if(interval != 0) {
          rrule.append(decode(-table[83], 163, table[21]) +
                      interval +
                      decode(-table[16], 83, -table[39]));
        }

        if(until != null && !until.equals("")) {
          rrule.append(decode(table[119], table[119] | 0x12, -table[20]) +
                      getDate(until) +
                      decode(-table[16], 83, -table[39]));
        }

        if(byDay != null) {
          rrule.append(decode(table[176], 83, -table[20]) + 
                      getDays(byDay) +
                      decode(-table[16], 83, -table[39]));
        }

        if(byMonthDay != null) {
          rrule.append(decode(table[176], 155, -table[13]) +
                      getNumbers(byMonthDay) +
                      decode(-table[16], 83, -table[39]));
        }

        if(byYearDay != null) {
          rrule.append(decode(table[176], -table[12], table[134]) +
                      getNumbers(byYearDay) +
                      decode(-table[16], 83, -table[39]));
        }

        if(byWeekNo!= null) {
          rrule.append(decode(table[176], 120, table[21]) +
                      getNumbers(byWeekNo) +
                      decode(-table[16], 83, -table[39]));
        }

        if(byMonth != null) {
          rrule.append(decode(table[176], 137, -table[26]) +
                      getNumbers(byMonth) +
                      decode(-table[16], 83, -table[39]));
        }
        new StringBuilder().append(decode(38, 127, table[72])).append(rrule.toString());
        
        // Runs only when every part was appended without an exception.
        ErrorReporter.flush();
      } catch(Exception e) {
        e.printStackTrace();
        // The rethrow reaches the catch in addToCalendar, which reports it and leaves the rule
        // extra unset.
        throw e;
      }
      return rrule.toString();
    }

    // Rebuilds a string of (20 - count) chars by walking the delta table from the given offset.
    private static String decode(int start, int offset, int count) {
      byte[] data = table;
      // count 11 gives 9 bytes, and offset 145 starts reading at index 34.
      int length = 20 - count;
      int pos = 179 - offset;
      int value = start + 44;
      byte[] out = new byte[length];
      int i = 0;
      while (true) {
        out[i++] = (byte) value;
        if (i == length) {
          return new String(out, 0).intern();
        }
        // Each step subtracts the table entry plus a further 10.
        value = value - data[pos++] - 10;
      }
    }
  }
}
