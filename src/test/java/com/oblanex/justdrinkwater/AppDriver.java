package com.oblanex.justdrinkwater;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

/** Drives the app as a user does, with AsyncTasks run in order so that each step settles. */
final class AppDriver {
    private AppDriver() {
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    static Date dateFromToday(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    static String day(int daysFromToday) {
        return new SimpleDateFormat("yyyy-MM-dd").format(dateFromToday(daysFromToday));
    }

    /**
     * Robolectric's framework clock starts in 1970 while java.util.Calendar reads the real one:
     * the framework clock is moved to now, so DateUtils.isToday and Calendar agree on today.
     */
    static void realClock() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystemClock.currentTimeMillis()));
    }

    static ActivityController<MainActivity> start() {
        realClock();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, MainActivityLauncher.launcherIntent()).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T showTab(MainActivity activity, int index) {
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        tabHost.setCurrentTab(index);
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
    }
}
