/*
 * Exercises the Log tab inside MainActivity. Choosing a spinner entry logs an amount for the day
 * the date picker shows, awards and announces achievements, and clears the standing reminder. The
 * spinner's positions map to amounts according to the unit. notifications() is shared with
 * AchievementsTest for reading posted notifications.
 */
package com.oblanex.justdrinkwater;

import static com.oblanex.justdrinkwater.AppDriver.day;
import static com.oblanex.justdrinkwater.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTabTest {

    @Test
    public void choosingAmountsLogsThePickedDayAndReopeningTheTabKeepsIt() {
        MainActivity activity = AppDriver.start().get();
        LogTab log = AppDriver.showTab(activity, 1);
        assertEquals("cups", log.cupsLabel.getText().toString());
        // Cup positions step by half a cup, so position 6 logs 3 cups; as the first log, it also
        // earns slot 0 with notification 0.
        AppDriver.select(log.spinner, 6);
        assertEquals(3f, prefs("LogData").getFloat(day(0), 0), 0);
        assertTrue(prefs("Prefs").getBoolean("achievement0", false));
        Notification first = shadowOf(notifications()).getNotification(0);
        assertEquals("First Sip", shadowOf(first).getContentTitle().toString());

        // Picking day -2 sends later spinner choices to that day, leaving today's 3 cups
        // untouched.
        pickDay(log, -2);
        AppDriver.select(log.spinner, 4);
        AppDriver.select(log.spinner, 3);
        assertEquals(1.5f, prefs("LogData").getFloat(day(-2), 0), 0);
        assertEquals(3f, prefs("LogData").getFloat(day(0), 0), 0);

        // The button writes nothing further; it only switches to the Graph tab.
        log.buttonPushCups.performClick();
        assertEquals(1.5f, prefs("LogData").getFloat(day(-2), 0), 0);
        assertEquals("Graph", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());

        // Reopening the tab and pushing again leaves both days as they were.
        log = AppDriver.showTab(activity, 1);
        assertEquals(1.5f, prefs("LogData").getFloat(day(-2), 0), 0);
        log.buttonPushCups.performClick();
        assertEquals(3f, prefs("LogData").getFloat(day(0), 0), 0);
    }

    @Test
    public void spinnerPositionsFollowTheUnitAndStopAtForty() {
        prefs("Prefs").edit().putString("unit", "mL").commit();
        prefs("LogData").edit().putFloat(day(0), 2f).putFloat(day(-1), 30f).commit();
        MainActivity activity = AppDriver.start().get();
        LogTab log = AppDriver.showTab(activity, 1);
        // In mL, 2 cups shows as 500. Positions step by 50 mL, so position 12 is 600 mL, logged as
        // 2.4 cups.
        assertEquals("500", log.spinner.getSelectedItem().toString());
        AppDriver.select(log.spinner, 12);
        assertEquals(2.4f, prefs("LogData").getFloat(day(0), 0), 0.0001f);

        prefs("Prefs").edit().putString("unit", "cups").commit();
        AppDriver.showTab(activity, 0);
        log = AppDriver.showTab(activity, 1);
        pickDay(log, -1);
        // 30 cups would be position 60, but the spinner stops at position 40, which shows as 20
        // cups.
        assertEquals("20", log.spinner.getSelectedItem().toString());
    }

    @Test
    public void loggingRemovesTheStandingReminder() {
        Context app = RuntimeEnvironment.getApplication();
        // Calling the alarm receiver directly posts the reminder under id 411.
        new AlarmHandler().onReceive(app, new Intent());
        assertNotNull(shadowOf(notifications()).getNotification(411));
        LogTab log = AppDriver.showTab(AppDriver.start().get(), 1);
        // Any log cancels that reminder and clears the logNot flag.
        AppDriver.select(log.spinner, 2);
        assertNull(shadowOf(notifications()).getNotification(411));
        assertFalse(prefs("Prefs").getBoolean("logNot", true));
    }

    @Test
    public void earlyBirdOnlyForTodayBeforeEight() {
        // The default zone is swapped to control the local hour, and it is restored in finally so
        // later tests see the usual zone.
        TimeZone original = TimeZone.getDefault();
        LogTab log = AppDriver.showTab(AppDriver.start().get(), 1);
        try {
            TimeZone.setDefault(zoneWhereHourIs(false));
            // Slot 7 needs both a log dated today and a local hour before 8: today at 8 or later
            // fails, yesterday before 8 fails, and today before 8 succeeds.
            log.logValueInSettings(0, new Date());
            assertFalse(prefs("Prefs").getBoolean("achievement7", false));
            TimeZone.setDefault(zoneWhereHourIs(true));
            log.logValueInSettings(0, AppDriver.dateFromToday(-1));
            assertFalse(prefs("Prefs").getBoolean("achievement7", false));
            log.logValueInSettings(0, new Date());
            assertTrue(prefs("Prefs").getBoolean("achievement7", false));
        } finally {
            TimeZone.setDefault(original);
        }
    }

    private static void pickDay(LogTab log, int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.setTime(AppDriver.dateFromToday(daysFromToday));
        // Calendar months are zero-based, which matches what DatePicker.updateDate expects.
        log.theDatePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        AppDriver.idle();
    }

    private static TimeZone zoneWhereHourIs(boolean beforeEight) {
        for (String id : TimeZone.getAvailableIDs()) {
            TimeZone zone = TimeZone.getTimeZone(id);
            // Returns the first zone whose current hour is on the wanted side of 8; the assertion
            // error fires only if no zone is.
            if (Calendar.getInstance(zone).get(Calendar.HOUR_OF_DAY) < 8 == beforeEight) {
                return zone;
            }
        }
        throw new AssertionError("no such zone");
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
