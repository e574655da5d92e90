/*
 * Runs CalendarEvent.addToCalendar under Robolectric on a freshly set-up BrowserActivity, with the
 * JSON taken from the event system property. It then prints the action, MIME type, request code
 * and each extra of the intent that the activity started for a result.
 */
package com.obvorix.foaeobwx311050;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Example: mvn -B -q test -Dtest=CalendarEventExample -Devent='<event JSON>'
 * Prints the calendar intent that BrowserActivity starts for the event.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventExample {
  @Test
  public void printCalendarIntent() throws Exception {
    BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
    CalendarEvent.addToCalendar(activity, System.getProperty("event"));

    // The shadow records intents started for a result instead of launching them, so the calendar
    // request can be read back here.
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    Intent intent = started.intent;
    System.out.println("action: " + intent.getAction());
    System.out.println("type: " + intent.getType());
    System.out.println("request code: " + started.requestCode);
    for (String name : intent.getExtras().keySet()) {
      System.out.println(name + ": " + intent.getExtras().get(name));
    }
  }
}
