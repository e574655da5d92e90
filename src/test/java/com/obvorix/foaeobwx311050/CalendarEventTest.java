/*
 * Checks under Robolectric how CalendarEvent.addToCalendar turns event JSON into a calendar intent
 * that BrowserActivity starts for a result. The tests cover the extras and recurrence rule that
 * intent carries, the exceptions for unreadable input or a missing calendar app, and how a
 * malformed recurrence is dropped and reported. Each test runs in UTC: setUp saves the default
 * time zone and tearDown restores it.
 */
package com.obvorix.foaeobwx311050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Log;

import java.text.ParseException;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventTest {
  // Android's MIME type of one calendar event; android-all holds no constant for it.
  private static final String EVENT_ITEM_TYPE = "vnd.android.cursor.item/event";
  /**
   * Sets every recurrence field. The expected BYDAY=SU,WE for day indexes 0 and 3 shows that index
   * 0 stands for Sunday.
   */
  private static final String RECURRENCE = "{\"frequency\":\"weekly\",\"interval\":\"2\","
      + "\"expires\":\"2027-03-01T00:00:00+0000\",\"exceptionDates\":[\"2026-12-27T12:00:00+0000\"],"
      + "\"daysInWeek\":[0,3],\"daysInMonth\":[1,15],\"daysInYear\":[100],\"weeksInMonth\":[2],"
      + "\"monthsInYear\":[1,6]}";

  private TimeZone zone;
  private BrowserActivity activity;

  @Before
  public void setUp() {
    zone = TimeZone.getDefault();
    // Set before the activity is built, so any date handling that uses the default zone yields the
    // UTC values expected below, such as UNTIL=20270301T000000Z.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(zone);
  }

  private static String event(String recurrence) {
    return "{\"summary\":\"Launch\",\"description\":\"Drinks\",\"location\":\"Main St 1\","
        + "\"start\":\"2026-12-20T12:00:00+0000\",\"end\":\"2026-12-20T14:00:00+0000\","
        + "\"recurrence\":" + recurrence + "}";
  }

  private IntentForResult started() {
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  @Test
  public void addsEventWithItsRecurrenceToTheCalendar() throws Exception {
    CalendarEvent.addToCalendar(activity, event(RECURRENCE));

    IntentForResult started = started();
    Intent intent = started.intent;
    // The calendar request is expected to be started with request code 7.
    assertEquals(7, started.requestCode);
    assertEquals(Intent.ACTION_EDIT, intent.getAction());
    assertEquals(EVENT_ITEM_TYPE, intent.getType());
    assertEquals("Launch", intent.getStringExtra(CalendarContract.Events.TITLE));
    assertEquals("Drinks", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
    assertEquals("Main St 1", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    assertEquals(Instant.parse("2026-12-20T12:00:00Z").toEpochMilli(),
        intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    assertEquals(Instant.parse("2026-12-20T14:00:00Z").toEpochMilli(),
        intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    assertEquals("FREQ=weekly;INTERVAL=2;UNTIL=20270301T000000Z;BYDAY=SU,WE;BYMONTHDAY=1,15;"
        + "BYYEARDAY=100;BYWEEKNO=2;BYMONTH=1,6;",
        intent.getStringExtra(CalendarContract.Events.RRULE));
  }

  @Test
  public void startsNothingForInputItCannotRead() {
    // An array where an object belongs fails as JSON, and an event without a start fails in date
    // parsing.
    assertThrows(JSONException.class, () -> CalendarEvent.addToCalendar(activity, "[]"));
    assertThrows(ParseException.class, () -> CalendarEvent.addToCalendar(activity,
        "{\"summary\":\"Launch\",\"end\":\"2026-12-20T14:00:00+0000\"}"));
    // Neither failure may leave an intent behind.
    assertNull(started());
  }

  @Test
  public void addsEventWithoutMalformedRecurrenceAndLogsItAtNextFlush() throws Exception {
    // The interval "two" is not a number, so the rule is dropped while the event itself is still
    // added.
    CalendarEvent.addToCalendar(activity, event("{\"frequency\":\"daily\",\"interval\":\"two\"}"));

    assertFalse(started().intent.hasExtra(CalendarContract.Events.RRULE));
    // The failure is only queued in ErrorReporter and reaches the log at a later flush.
    assertTrue(ShadowLog.getLogsForTag("ErrorReporter").isEmpty());

    CalendarEvent.addToCalendar(activity, event(RECURRENCE));

    // The second call flushes the queued report, and it is logged once at ERROR level with its
    // NumberFormatException.
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ErrorReporter");
    assertEquals(1, logs.size());
    assertEquals(Log.ERROR, logs.get(0).type);
    assertTrue(logs.get(0).throwable instanceof NumberFormatException);
  }

  @Test
  public void failsWithoutCalendarApp() {
    // With checkActivities on, startActivity throws when no activity resolves the intent, as on a
    // device without a calendar app.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

    assertThrows(ActivityNotFoundException.class,
        () -> CalendarEvent.addToCalendar(activity, event(RECURRENCE)));
  }

  @Test
  public void failsRuleAtDayIndexOutsideWeek() throws Exception {
    // Day index 7 lies past the seven weekdays, so building the rule reads beyond the weekday
    // table.
    CalendarEvent.Recurrence recurrence = new CalendarEvent.Recurrence(
        "{\"frequency\":\"weekly\",\"interval\":\"2\",\"daysInWeek\":[7],\"daysInMonth\":[1]}");

    assertThrows(ArrayIndexOutOfBoundsException.class, recurrence::getRrule);
  }
}
