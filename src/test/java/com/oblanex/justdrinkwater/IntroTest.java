/*
 * Walks the intro pager page by page. It checks that the unit and goal page writes its choices to
 * Prefs and that both buttons on the last page finish the activity.
 */
package com.oblanex.justdrinkwater;

import static com.oblanex.justdrinkwater.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private static ContentPager open() {
        // setup runs the full lifecycle directly, without AppDriver's clock or executor changes.
        return Robolectric.buildActivity(ContentPager.class).setup().get();
    }

    private static <T> T page(ContentPager pager, int index) {
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(index);
        pager.getSupportFragmentManager().executePendingTransactions();
        AppDriver.idle();
        @SuppressWarnings("unchecked")
        T page = (T) pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
        return page;
    }

    @Test
    public void pagesThroughUnitAndGoalToTheClosingButtons() {
        ContentPager pager = open();
        assertTrue(page(pager, 0) instanceof ContentPageOne);
        ContentPageTwo two = page(pager, 1);
        // Merely showing page two stores the defaults: cups, and a goal of 8.
        assertEquals("cups", prefs("Prefs").getString("unit", ""));
        assertEquals(8f, prefs("Prefs").getFloat("goal", 0), 0);

        two.cupsToggleMl.performClick();
        AppDriver.idle();
        assertFalse(two.cupsToggleCups.isChecked());
        assertEquals("mL", prefs("Prefs").getString("unit", ""));
        assertEquals("mL", two.cupsLabel.getText().toString());
        // The goal of 8 cups reads as 2000 in mL, at 250 mL a cup. mL positions step by 50 mL, so
        // position 45 is 2250 mL, a goal of 9 cups.
        assertEquals("2000", two.spinner.getSelectedItem().toString());
        AppDriver.select(two.spinner, 45);
        assertEquals(9f, prefs("Prefs").getFloat("goal", 0), 0);

        two.cupsToggleCups.performClick();
        AppDriver.idle();
        assertFalse(two.cupsToggleMl.isChecked());
        assertEquals("cups", prefs("Prefs").getString("unit", ""));
        // Back in cups the goal shows as 9; cup positions step by half a cup, so position 5 is
        // 2.5.
        assertEquals("9", two.spinner.getSelectedItem().toString());
        AppDriver.select(two.spinner, 5);
        assertEquals(2.5f, prefs("Prefs").getFloat("goal", 0), 0);

        ContentPageThree three = page(pager, 2);
        three.buttonDismiss.performClick();
        assertTrue(pager.isFinishing());
        ContentPager again = open();
        ContentPageThree threeAgain = page(again, 2);
        threeAgain.buttonLogo.performClick();
        assertTrue(again.isFinishing());
    }
}
