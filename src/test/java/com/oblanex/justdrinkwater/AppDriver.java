/*
 * Shared by the app tests to drive the app as a user does. It reads preferences and date keys the
 * way the app does, and starts activities through a full create, start, resume and visible cycle
 * after first setting up the clock and the AsyncTask executor. It drains the main looper after
 * user actions. Callers must call idle after anything that posts work, since nothing posted runs
 * on its own.
 */
package com.oblanex.justdrinkwater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Spinner;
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
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as a user does. AsyncTasks run in order on the main looper after the work that
 * started them, as a background task finishes after the resume that started it.
 */
final class AppDriver {
    private AppDriver() {
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /**
     * Shifts by calendar days in the default time zone, so -1 is yesterday even across a month or
     * year end.
     */
    static Date dateFromToday(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    /**
     * Produces the yyyy-MM-dd key under which LogData holds each day's cups.
     */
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
        return open(MainActivity.class, MainActivityLauncher.launcherIntent());
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // The clock moves before the activity is built, so anything create reads already sees
        // today.
        realClock();
        ShadowPausedAsyncTask.overrideExecutor(task -> new Handler(Looper.getMainLooper()).post(task));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // AppCompat's TintResources take the JVM's system class loader, which under Robolectric is
        // not the sandbox's, and ProgressDialog's drawables then fail to inflate: point it back.
        Resources resources = controller.get().getResources();
        ReflectionHelpers.setField(Resources.class, resources, "mClassLoader", type.getClassLoader());
        ReflectionHelpers.setField(Resources.class, resources, "mDrawableInflater", null);
        // The patch can only come after create, because the activity's resources exist only then,
        // and it comes before the rest of the lifecycle.
        controller.start().postCreate(null).resume().visible();
        // Runs the tasks posted during resume, such as syncs on start, before the caller asserts.
        idle();
        return controller;
    }

    /** Chooses a spinner entry as a user does; the selection reaches its listener on the next layout. */
    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T showTab(MainActivity activity, int index) {
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        tabHost.setCurrentTab(index);
        // Changing the tab only queues a fragment transaction; running it now attaches the
        // fragment, so the tag lookup below finds it.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        // The fragment's tag is the tab's tag. The unchecked cast lets callers pick the type, and
        // a wrong pick fails with ClassCastException where the result is assigned.
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
    }
}
