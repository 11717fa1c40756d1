package com.oblanex.justdrinkwater;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a phone's launcher does and prints what the main screen shows. Not part of
 * the test run: mvn test -Dtest=MainActivityLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLauncher {

    @Test
    public void launch() {
        String server = System.getProperty("eghServer");
        if (server != null) {
            org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0)
                    .edit().putString("EGHServer", server).commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        tabHost.setCurrentTab(Integer.getInteger("tab", 0));
        activity.getSupportFragmentManager().executePendingTransactions();
        System.out.println("Tabs: " + tabTags(tabHost) + " (open: " + tabHost.getCurrentTabTag() + ")");
        printTexts(activity.findViewById(R.id.tabFrameLayout));
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.oblanex.justdrinkwater", MainActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Robolectric's TabHost builds no indicator views, so the tabs are read from its specs. */
    static List<String> tabTags(TabHost tabHost) {
        List<String> tags = new ArrayList<String>();
        for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(Shadows.shadowOf(tabHost), "tabSpecs")) {
            tags.add(spec.getTag());
        }
        return tags;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
