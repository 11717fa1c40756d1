package com.oblanex.justdrinkwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class, MainActivityLauncher.launcherIntent()).setup().get();
    }

    @Test
    public void startShowsGraphTabAndOpensIntroOnFirstLaunchOnly() {
        MainActivity activity = launch();
        assertEquals("Just Drink Water", activity.getSupportActionBar().getTitle().toString());
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals(Arrays.asList("Graph", "Log", "Achieve", "Settings"), MainActivityLauncher.tabTags(tabHost));
        assertEquals("Graph", tabHost.getCurrentTabTag());
        assertEquals("Week Total: 0.0 cups", ((TextView) activity.findViewById(R.id.weekText)).getText().toString());
        assertEquals("Total: 0.0 cups", ((TextView) activity.findViewById(R.id.totalText)).getText().toString());
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentPager.class.getName(), intro.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertNull(shadowOf(launch()).getNextStartedActivity());
    }
}
