/*
 * Drives the app inside Robolectric and asserts nothing. It can seed the EGH server address, then
 * starts MainActivity, opens the tab given by -Dtab, and prints the title, the tab tags with the
 * open one, and each visible text. With -Degh=user:pin it goes on to log in on the EGH screen and
 * prints the outcome, the stored goal and the count of logged days.
 */
package com.oblanex.justdrinkwater;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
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
        // Written before the activity exists, so the value under EGHServer is already in place
        // when the activity starts; without the property the stored value is left untouched.
        if (server != null) {
            AppDriver.prefs(MainActivity.PREFS).edit().putString("EGHServer", server).commit();
        }
        MainActivity activity = AppDriver.start().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        // Integer.getInteger falls back to 0, the first tab, when -Dtab is missing or is not a
        // number.
        AppDriver.showTab(activity, Integer.getInteger("tab", 0));
        System.out.println("Tabs: " + tabTags(tabHost) + " (open: " + tabHost.getCurrentTabTag() + ")");
        printTexts(activity.findViewById(R.id.tabFrameLayout));

        String account = System.getProperty("egh");
        // The value is split on ':' into user and PIN: one with no colon fails on index 1, and a
        // PIN containing ':' is cut at it.
        if (account != null) {
            Shadows.shadowOf(activity).clickMenuItem(R.id.egh_item);
            // Robolectric only records the intent that the menu click starts, so the EGH screen is
            // built here from an equivalent intent.
            EGHActivity egh = AppDriver.open(EGHActivity.class, new Intent(activity, EGHActivity.class)).get();
            egh.usernameText.setText(account.split(":")[0]);
            egh.mobilePinText.setText(account.split(":")[1]);
            egh.buttonLogin.performClick();
            AppDriver.idle();
            // Null when no dialog was shown, which prints an empty middle field.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("EGH: " + egh.buttonLogin.getText() + " | " + (dialog == null ? "" : Shadows.shadowOf(dialog).getMessage())
                    + " | goal " + AppDriver.prefs(MainActivity.PREFS).getFloat("goal", 0)
                    + " | days logged " + AppDriver.prefs(MainActivity.LOGDATA).getAll().size());
        }
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.oblanex.justdrinkwater", MainActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Robolectric's TabHost builds no indicator views, so the tabs are read from its specs. */
    static List<String> tabTags(TabHost tabHost) {
        List<String> tags = new ArrayList<String>();
        // Reads the shadow's private tabSpecs list by reflection, so the tags come out in the
        // order the tabs were added.
        for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(Shadows.shadowOf(tabHost), "tabSpecs")) {
            tags.add(spec.getTag());
        }
        return tags;
    }

    /**
     * Walks depth first, parent before children; a view that is not VISIBLE ends the walk for its
     * whole subtree, and empty texts are skipped. Buttons are TextViews, so their labels print
     * too.
     */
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
