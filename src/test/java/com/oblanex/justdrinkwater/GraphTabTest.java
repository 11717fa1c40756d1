/*
 * Drives the Graph tab inside MainActivity. It seeds LogData, checks the week and total labels in
 * either unit, toggles between the 7-day and 21-day charts, and pages the chart with synthetic
 * swipes, checking that paging stops at today.
 */
package com.oblanex.justdrinkwater;

import static com.oblanex.justdrinkwater.AppDriver.day;
import static com.oblanex.justdrinkwater.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GraphTabTest {

    @Test
    public void showsWeekAndTotalAndPagesBackAndForwardUpToToday() {
        // The week covers today and the six days before it, so day -6 counts toward it while day
        // -7 only reaches the total: 4 + 2 = 6 for the week and 10 overall.
        prefs("LogData").edit().putFloat(day(0), 4f).putFloat(day(-6), 2f).putFloat(day(-7), 4f).commit();
        MainActivity activity = AppDriver.start().get();
        GraphTab graph = AppDriver.showTab(activity, 0);
        assertEquals("Week Total: 6.0 cups", graph.weekText.getText().toString());
        assertEquals("Total: 10.0 cups", graph.totalText.getText().toString());

        graph.buttonRefreshChart.performClick();
        // The button names the mode it switches to, so after the first click selects the 21-day
        // chart, it offers the 7-day view.
        assertEquals("7-day view", graph.buttonRefreshChart.getText().toString());
        // The view is laid out and drawn onto an off-screen bitmap, so the assertion reads the
        // value left by a real draw.
        graph.drawView.layout(0, 0, 480, 400);
        graph.drawView.draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(21, graph.drawView.graphColumns);
        graph.buttonRefreshChart.performClick();
        assertEquals("21-day view", graph.buttonRefreshChart.getText().toString());

        fling(graph.drawView, 100, 500);
        // A rightward swipe pages back a week; the millisecond gap is rounded to whole days, so
        // the time the test takes does not matter.
        assertEquals(-7, Math.round((graph.drawView.pagingDate.getTimeInMillis() - System.currentTimeMillis()) / (float) DateUtils.DAY_IN_MILLIS));
        fling(graph.drawView, 500, 100);
        assertTrue(DateUtils.isToday(graph.drawView.pagingDate.getTimeInMillis()));
        assertNull(graph.endPageView.getAnimation());
        // Another leftward swipe while already at today leaves pagingDate alone and instead starts
        // an animation on endPageView.
        fling(graph.drawView, 500, 100);
        assertTrue(DateUtils.isToday(graph.drawView.pagingDate.getTimeInMillis()));
        assertNotNull(graph.endPageView.getAnimation());
    }

    @Test
    public void showsLitresWhenUnitIsMl() {
        prefs("Prefs").edit().putString("unit", "mL").commit();
        prefs("LogData").edit().putFloat(day(0), 4f).putFloat(day(-1), 2f).putFloat(day(-20), 4f).commit();
        GraphTab graph = AppDriver.showTab(AppDriver.start().get(), 0);
        // With mL the labels switch to litres at 250 mL a cup: 4 + 2 cups is 1.5 L and 10 cups is
        // 2.5 L, while day -20 falls outside the week.
        assertEquals("Week Total: 1.5 L", graph.weekText.getText().toString());
        assertEquals("Total: 2.5 L", graph.totalText.getText().toString());
    }

    @Test
    public void openGraphTabShowsNewDataWhenMainActivityResumes() {
        ActivityController<MainActivity> controller = AppDriver.start();
        GraphTab graph = AppDriver.showTab(controller.get(), 0);
        assertEquals("Week Total: 0.0 cups", graph.weekText.getText().toString());
        // The unit and the data change while the tab is open, so the labels must refresh on
        // resume.
        prefs("Prefs").edit().putString("unit", "mL").commit();
        prefs("LogData").edit().putFloat(day(-1), 6f).commit();
        controller.pause().resume();
        AppDriver.idle();
        assertEquals("Week Total: 1.5 L", graph.weekText.getText().toString());
        assertEquals("Total: 1.5 L", graph.totalText.getText().toString());
        assertTrue(graph.weekText.isShown());
    }

    /**
     * Sends a down, one move at the midpoint and an up along y = 300 within 40 ms, timed from
     * uptimeMillis, so the 400 px gesture reads as a quick horizontal swipe.
     */
    static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }
}
