package com.obvorix.foaeobwx311050;

import android.app.Activity;

/**
 * The library's activity that shows an ad and starts the intents its ad asks for, such as the
 * calendar event of CalendarEvent.
 */
public class BrowserActivity extends Activity {
}
