/*
 * Checks achievement awards end to end. LogData entries are written straight into preferences,
 * MainActivity is started through AppDriver, and then the achievementN flags in Prefs, the posted
 * notifications and the Achieve tab's grid are read back. Each test seeds days relative to today,
 * so the streak, window and count rules run without a fixed calendar.
 */
package com.oblanex.justdrinkwater;

import static com.oblanex.justdrinkwater.AppDriver.day;
import static com.oblanex.justdrinkwater.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    /**
     * Writes the same cup amount under each day's yyyy-MM-dd key and commits synchronously, so the
     * data is in place before the activity starts reading it.
     */
    private static void log(float cups, int... daysFromToday) {
        SharedPreferences.Editor editor = prefs("LogData").edit();
        for (int d : daysFromToday) {
            editor.putFloat(day(d), cups);
        }
        editor.commit();
    }

    /**
     * Inclusive at both ends: range(-6, -2) gives {-6, -5, -4, -3, -2}, five days.
     */
    private static int[] range(int from, int to) {
        int[] days = new int[to - from + 1];
        for (int i = 0; i < days.length; i++) {
            days[i] = from + i;
        }
        return days;
    }

    /**
     * Scans the 18 flags achievement0 to achievement17 in index order, so the result can be
     * compared directly with an ascending Arrays.asList.
     */
    private static List<Integer> unlocked() {
        List<Integer> unlocked = new ArrayList<Integer>();
        for (int i = 0; i < 18; i++) {
            if (prefs("Prefs").getBoolean("achievement" + i, false)) {
                unlocked.add(i);
            }
        }
        return unlocked;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resumeAwardsEachOnceWithNotificationAndAchieveTabShowsThem() {
        // Five days at 8 cups, a gap yesterday, then 9 cups today: the run from -6 to -2 earns
        // Five Straight (slot 1), while the gap keeps slot 2, Ten Straight, locked.
        log(8, range(-6, -2));
        log(9, 0);
        ActivityController<MainActivity> controller = AppDriver.start();
        assertEquals(Arrays.asList(0, 1, 10), unlocked());
        // Notifications are posted under the achievement's index, so id 1 is the streak award and
        // id 10 is another award, whose icon must differ.
        ShadowNotificationManager notifications = shadowOf(LogTabTest.notifications());
        assertEquals(3, notifications.size());
        Notification streak = notifications.getNotification(1);
        assertEquals("Five Straight", shadowOf(streak).getContentTitle().toString());
        assertEquals("Meet your goal 5 days in a row.", shadowOf(streak).getContentText().toString());
        Bitmap image = BitmapFactory.decodeResource(controller.get().getResources(), R.drawable.achievements1);
        assertTrue(image.sameAs(streak.getLargeIcon().getBitmap()));
        assertFalse(image.sameAs(notifications.getNotification(10).getLargeIcon().getBitmap()));

        // Clearing the notifications and resuming again must post nothing, which shows each award
        // is flagged and announced only once.
        LogTabTest.notifications().cancelAll();
        controller.pause().resume();
        AppDriver.idle();
        assertEquals(0, notifications.size());

        AchievementTab tab = AppDriver.showTab(controller.get(), 2);
        assertEquals(18, tab.gridView.getAdapter().getCount());
        ImageView cell = (ImageView) tab.gridView.getAdapter().getView(10, null, tab.gridView);
        assertEquals(R.drawable.achievements10, shadowOf(cell.getDrawable()).getCreatedFromResId());
        cell = (ImageView) tab.gridView.getAdapter().getView(2, null, tab.gridView);
        assertEquals(R.drawable.achievementslockeddisabled, shadowOf(cell.getDrawable()).getCreatedFromResId());
        // Tapping a locked slot still shows its name and description.
        tab.gridView.performItemClick(cell, 2, 2);
        assertEquals("Ten Straight", tab.nameTextView.getText().toString());
        assertEquals("Meet your goal 10 days in a row.", tab.descTextView.getText().toString());
    }

    @Test
    public void openAchieveTabShowsANewlyUnlockedSlotWhenMainActivityResumes() {
        // A single far-off day unlocks only slot 0. The tab is opened before the streak is logged,
        // so the open grid must refresh on resume.
        log(1, -10);
        ActivityController<MainActivity> controller = AppDriver.start();
        AchievementTab tab = AppDriver.showTab(controller.get(), 2);
        assertEquals(Arrays.asList(0), unlocked());
        log(9, range(-4, 0));
        controller.pause().resume();
        AppDriver.idle();
        assertTrue(prefs("Prefs").getBoolean("achievement1", false));
        assertTrue(tab.gridView.isShown());
        ImageView cell = (ImageView) tab.gridView.getAdapter().getView(1, null, tab.gridView);
        assertEquals(R.drawable.achievements1, shadowOf(cell.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRunAtGoalFromTheFirstLogAwardsStreaksAndTheWholeWindow() {
        // firstLog is set to the first day of the run, so both the run and the time since the
        // first log reach 21 days back.
        prefs("Prefs").edit().putString("firstLog", day(-21)).commit();
        log(8, range(-21, 0));
        AppDriver.start();
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 8, 9), unlocked());
    }

    @Test
    public void windowCountsCalendarDaysFromTheFirstLog() {
        prefs("Prefs").edit().putString("firstLog", day(-14)).commit();
        // Only one day is logged, so slots 5 and 6 come from the days elapsed since firstLog, not
        // from amounts: moving firstLog from 14 to 18 days back adds slot 6 with no new log.
        log(8, -14);
        AppDriver.start();
        assertEquals(Arrays.asList(0, 5), unlocked());
        prefs("Prefs").edit().putString("firstLog", day(-18)).commit();
        // A second start on the same preferences keeps the slots already earned and adds the new
        // one.
        AppDriver.start();
        assertEquals(Arrays.asList(0, 5, 6), unlocked());
    }

    @Test
    public void goalAndLoggedDaysCountSeparately() {
        // 9.5 cups against a goal of 10 never meets the goal in 64 days, so slot 12 comes from the
        // count of logged days alone, and totalLogs counts each dated entry once.
        prefs("Prefs").edit().putFloat("goal", 10).commit();
        log(9.5f, range(-63, 0));
        AppDriver.start();
        assertEquals(Arrays.asList(0, 12), unlocked());
        assertEquals(64f, prefs("Prefs").getFloat("totalLogs", 0), 0);
    }
}
