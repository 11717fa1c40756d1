/*
 * Checks the Settings tab in Robolectric. The goal spinner and the cups/mL toggle write goal and
 * unit to Prefs; the goal stays in cups while the Log and Graph tabs follow the unit. Creating a
 * reminder schedules a daily repeating alarm aimed at AlarmHandler, stores its time and swaps the
 * buttons, and cancel undoes all of it. The last test checks the 12-hour text and that onResume
 * restores a saved reminder.
 */
package com.oblanex.justdrinkwater;

import static com.oblanex.justdrinkwater.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    @Test
    public void goalAndUnitAreSavedAndTheOtherTabsShowTheUnit() {
        MainActivity activity = AppDriver.start().get();
        SettingsTab settings = AppDriver.showTab(activity, 3);
        // Position 20 of the cups list stores a goal of 10.
        AppDriver.select(settings.spinner, 20);
        assertEquals(10f, prefs("Prefs").getFloat("goal", 0), 0);

        settings.cupsToggleMl.performClick();
        AppDriver.idle();
        // The two toggles exclude each other: checking mL unchecks cups.
        assertFalse(settings.cupsToggleCups.isChecked());
        assertEquals("mL", prefs("Prefs").getString("unit", ""));
        assertEquals("mL", settings.cupsLabel.getText().toString());
        assertEquals(101, settings.spinner.getAdapter().getCount());
        // The goal stays stored as 10 cups and shows as 2500 mL, so the mL list counts 250 mL to a
        // cup; position 30 then stores 6 cups, that is 1500 mL.
        assertEquals("2500", settings.spinner.getSelectedItem().toString());
        assertEquals(10f, prefs("Prefs").getFloat("goal", 0), 0);
        AppDriver.select(settings.spinner, 30);
        assertEquals(6f, prefs("Prefs").getFloat("goal", 0), 0);

        LogTab log = AppDriver.showTab(activity, 1);
        assertEquals("mL", log.cupsLabel.getText().toString());
        assertEquals("50", log.spinner.getAdapter().getItem(1).toString());
        GraphTab graph = AppDriver.showTab(activity, 0);
        assertEquals("Week Total: 0.0 L", graph.weekText.getText().toString());

        settings = AppDriver.showTab(activity, 3);
        settings.cupsToggleCups.performClick();
        AppDriver.idle();
        assertEquals("cups", prefs("Prefs").getString("unit", ""));
        // Back in cups, the same stored goal of 6 shows directly, with no conversion left over.
        assertEquals("6", settings.spinner.getSelectedItem().toString());
    }

    @Test
    public void setReminderSchedulesADailyAlarmAndCancelRemovesIt() {
        SettingsTab settings = AppDriver.showTab(AppDriver.start().get(), 3);
        assertEquals(View.GONE, settings.buttonCancelAlarm.getVisibility());
        settings.theTimePicker.setCurrentHour(15);
        settings.theTimePicker.setCurrentMinute(30);
        settings.buttonCreateReminder.performClick();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmHandler.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(15, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));
        // The trigger must be the next 15:30, later than now and at most a day ahead; when the
        // test runs at 16:00 that is tomorrow's 15:30, 23.5 hours away.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        assertTrue(prefs("Prefs").getBoolean("alarm", false));
        // Kept as 24-hour "HH:mm" text, while the message uses the 12-hour form.
        assertEquals("15:30", prefs("Prefs").getString("alarmTime", ""));
        assertEquals("Daily reminder set for 3:30 pm", settings.alarmMessage.getText().toString());
        assertEquals(View.VISIBLE, settings.buttonCancelAlarm.getVisibility());
        assertEquals(View.GONE, settings.buttonCreateReminder.getVisibility());

        settings.buttonCancelAlarm.performClick();
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(prefs("Prefs").getBoolean("alarm", true));
        // The default "x" tells a stored empty string apart from a missing key.
        assertEquals("", prefs("Prefs").getString("alarmTime", "x"));
        assertEquals(View.VISIBLE, settings.buttonCreateReminder.getVisibility());
    }

    @Test
    public void reminderTimesReadInTwelveHourForm() {
        SettingsTab settings = AppDriver.showTab(AppDriver.start().get(), 3);
        // Covers the edges of the 12-hour form: hour 0 reads as 12 am and hour 12 as 12 pm, the
        // hour is not padded, and minutes always take two digits.
        int[][] times = {{0, 5}, {7, 5}, {12, 0}, {23, 59}};
        String[] shown = {"12:05 am", "7:05 am", "12:00 pm", "11:59 pm"};
        for (int i = 0; i < times.length; i++) {
            settings.theTimePicker.setCurrentHour(times[i][0]);
            settings.theTimePicker.setCurrentMinute(times[i][1]);
            settings.buttonCreateReminder.performClick();
            assertEquals("Daily reminder set for " + shown[i], settings.alarmMessage.getText().toString());
            Calendar trigger = Calendar.getInstance();
            trigger.setTimeInMillis(alarms().getNextScheduledAlarm().getTriggerAtMs());
            assertEquals(times[i][0], trigger.get(Calendar.HOUR_OF_DAY));
            // Cancelling each round leaves no alarm behind, so the next scheduled alarm read is
            // the one just made, and the create button comes back.
            settings.buttonCancelAlarm.performClick();
        }
        // Writes the saved state directly, as an earlier session would, then onResume must rebuild
        // the message and the picker from "00:05" alone.
        prefs("Prefs").edit().putBoolean("alarm", true).putString("alarmTime", "00:05").commit();
        settings.onResume();
        assertEquals("Daily reminder set for 12:05 am", settings.alarmMessage.getText().toString());
        assertEquals(0, (int) settings.theTimePicker.getCurrentHour());
    }

    private static ShadowAlarmManager alarms() {
        // Shadow of the application's AlarmManager; getNextScheduledAlarm gives null once nothing
        // is scheduled.
        return shadowOf((AlarmManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }
}
