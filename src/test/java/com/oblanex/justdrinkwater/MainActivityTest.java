/*
 * Checks the main screen in Robolectric. The first start shows the title and the four tabs in
 * order with Graph open and zero totals, and starts the intro pager exactly once. The menu items
 * and the Settings buttons start the intro pager or the EGH screen. A rotation keeps the same
 * activity and hides the action bar only in landscape. The reminder receiver posts its
 * notification and brings up the app.
 */
package com.oblanex.justdrinkwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsGraphTabAndOpensIntroOnFirstLaunchOnly() {
        MainActivity activity = AppDriver.start().get();
        assertEquals("Just Drink Water", activity.getSupportActionBar().getTitle().toString());
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals(Arrays.asList("Graph", "Log", "Achieve", "Settings"), MainActivityLauncher.tabTags(tabHost));
        assertEquals("Graph", tabHost.getCurrentTabTag());
        assertEquals("Week Total: 0.0 cups", ((TextView) activity.findViewById(R.id.weekText)).getText().toString());
        assertEquals("Total: 0.0 cups", ((TextView) activity.findViewById(R.id.totalText)).getText().toString());
        // getNextStartedActivity takes intents off a queue, so the null on the next call shows
        // that only the intro was started.
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentPager.class.getName(), intro.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Prefs written by the first start are still there for the second, which must start
        // nothing; Robolectric resets them between tests, so every test begins as a first launch.
        assertNull(shadowOf(AppDriver.start().get()).getNextStartedActivity());
    }

    @Test
    public void menuAndSettingsOpenIntroAndEghAndLandscapeHidesTheActionBar() {
        ActivityController<MainActivity> controller = AppDriver.start();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // Drops the intro intent of the first launch, so each later read sees only the start
        // caused by the click just before it.
        shadow.getNextStartedActivity();
        shadow.clickMenuItem(R.id.faq_item);
        assertEquals(ContentPager.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.egh_item);
        assertEquals(EGHActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Index 3 is the Settings tab in the tag order checked by the first test.
        SettingsTab settings = AppDriver.showTab(activity, 3);
        settings.buttonFaq.performClick();
        assertEquals(ContentPager.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        settings.buttonEGH.performClick();
        assertEquals(EGHActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AppDriver.idle();
        // configurationChange recreates the activity unless its manifest entry handles the change,
        // so the same instance shows the rotation was handled in place.
        assertSame(activity, controller.get());
        assertFalse(activity.getSupportActionBar().isShowing());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        AppDriver.idle();
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void reminderAlarmPostsTheNotificationAndOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Called directly with an empty intent, so the receiver needs no extras to post the
        // reminder.
        new AlarmHandler().onReceive(app, new Intent());
        Notification reminder = shadowOf(LogTabTest.notifications()).getNotification(411);
        assertEquals("Log your water intake.", shadowOf(reminder).getContentText().toString());
        assertTrue(AppDriver.prefs(MainActivity.PREFS).getBoolean("logNot", false));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from the application context, not from an activity, and that needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
