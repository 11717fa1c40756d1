/*
 * Hosts four fragment tabs and, whenever the activity resumes, awards achievements computed from
 * the per-day log kept in SharedPreferences. If the stored account flag is set and the device is
 * online, onResume starts a chain of AsyncTasks: UsernameCheckTask checks the stored credentials,
 * RetrieveStepsTask merges the server's per-day values into the log, and SendStepsTask posts the
 * last 30 days back. Every branch of that chain ends in AchievementCheckTask; without the flag or
 * a connection, the check runs at once. The check walks each day up to today, commits earned
 * flags, posts one notification per new achievement and then sends a local "data_update"
 * broadcast.
 */
package com.oblanex.justdrinkwater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
    /**
     * Names of the preference files. LOGDATA maps yyyy-MM-dd keys to float daily amounts. PREFS
     * holds the goal, the earned achievement flags, the first-log date and the stored account
     * fields.
     */
    public static final String LOGDATA = "LogData";
    public static final String GOALDATA = "GoalData";
    public static final String PREFS = "Prefs";
    private FragmentTabHost mTabHost;
    /**
     * Set by triggerEGH on each resume. connected is also updated by
     * UsernameCheckTask.onPostExecute.
     */
    Boolean areOnline;
    Boolean connected;
    /**
     * Built in onCreate and read later by SendStepsTask and UsernameCheckTask, so those tasks rely
     * on onCreate having run first.
     */
    SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SharedPreferences prefsData = getSharedPreferences(PREFS, 0);
        // The "1.0" flag is false only until the end of the first onCreate, which opens the
        // content pager once.
        Boolean currentVersion = prefsData.getBoolean("1.0", false);
        setContentView(R.layout.activity_main);
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, and the tab fragments are placed in
        // tabFrameLayout.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.tabFrameLayout);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(Html.fromHtml("<b><font color=#494949>Just</font> <font color=#EC2A74>Drink</font> <font color=#0DC0E1>Water</font></b>"));
        // Tabs are added in order, so Graph is index 0, the only index switchToTab acts on.
        TabHost.TabSpec graphTab = mTabHost.newTabSpec("Graph").setIndicator(null, getResources().getDrawable(R.drawable.ic_graph));
        mTabHost.addTab(graphTab, GraphTab.class, null);
        TabHost.TabSpec logTab = mTabHost.newTabSpec("Log").setIndicator(null, getResources().getDrawable(R.drawable.ic_log));
        mTabHost.addTab(logTab, LogTab.class, null);
        TabHost.TabSpec achieveTab = mTabHost.newTabSpec("Achieve").setIndicator(null, getResources().getDrawable(R.drawable.ic_achieve));
        mTabHost.addTab(achieveTab, AchievementTab.class, null);
        TabHost.TabSpec settingsTab = mTabHost.newTabSpec("Settings").setIndicator(null, getResources().getDrawable(R.drawable.ic_settings));
        mTabHost.addTab(settingsTab, SettingsTab.class, null);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Each time the tab changes, hide the soft keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTabHost.getApplicationWindowToken(), 0);
            }
        });
        // Writes the flag with commit before opening the pager, so later launches skip the pager.
        if (!currentVersion) {
            currentVersion = true;
            SharedPreferences.Editor preferencesEditor = prefsData.edit();
            preferencesEditor.putBoolean("1.0", true);
            preferencesEditor.commit();
            openContentActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // triggerEGH returns true only when a sync chain was started. In that case the achievement
        // check runs where the chain ends, after the synced days are stored.
        if (!triggerEGH()) {
            // if EGH is connected and online, it syncs with the server instead
            // if no EGH, run achievement checks right here
            new AchievementCheckTask().execute();
        }
    }

    /**
     * Reads the online state and the stored flag into the fields. It starts the chain with the
     * stored username and pin, which arrive as params[0] and params[1] in UsernameCheckTask, and
     * reports whether it did so.
     */
    public boolean triggerEGH() {
        areOnline = Utility.isOnline(this);
        SharedPreferences prefsData = this.getSharedPreferences(MainActivity.PREFS, 0);
        connected = prefsData.getBoolean("EGHConnected", false);
        if (connected && areOnline) {
            new UsernameCheckTask().execute(prefsData.getString("EGHUsername",""), prefsData.getString("EGHMobilePin",""));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from each task's onPostExecute that ends the sync chain, so the check sees the days
     * the chain stored.
     */
    public void backgroundAchievementsCheck() {
        new AchievementCheckTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.faq_item:
                openContentActivity();
                break;
            case R.id.egh_item:
                openEGHActivity();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    public void openContentActivity(){
        Intent intent = new Intent(this, ContentPager.class);
        startActivityForResult(intent, 0);
    }

    public void openEGHActivity(){
        Intent intent = new Intent(this, EGHActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getSupportActionBar().hide();
        }
        else
        {
            getSupportActionBar().show();
        }
    }

    /**
     * Sent after every achievement check, even one that threw. Only receivers registered with
     * LocalBroadcastManager for "data_update" get it.
     */
    public void sendBroadcast() {
        Intent intent = new Intent("data_update");
        intent.putExtra("message", "Achievements Updated");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Each names_array entry must hold a '|': the part before it becomes the title and the part
     * after it the text, so "A|B" gives title A and text B. The large icon is the drawable named
     * "achievements" plus the number, for example achievements5. The number also serves as the
     * PendingIntent request code and the notification id, so each achievement gets its own
     * notification and posting the same number again replaces it.
     */
    public void showAchievementNotification(int achievementNum) {
        Calendar cal = Calendar.getInstance();

        // log event
        FlurryAgent.logEvent("Achievement " + Integer.toString(achievementNum) + " earned");

        String[] NAMES_ARR = this.getResources().getStringArray(R.array.names_array);
        String nameString = NAMES_ARR[achievementNum];
        String[] nameSep = nameString.split("\\|");
        PendingIntent pi = PendingIntent.getActivity(this, achievementNum, new Intent(this, MainActivity.class), 0);

        String imageName = "achievements" + achievementNum;
        int resID = getResources().getIdentifier(imageName, "drawable", "com.oblanex.justdrinkwater");

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), resID);
        Notification notification = new NotificationCompat.Builder(this)
                .setTicker("Just Drink Water!")
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(largeIcon)
                .setWhen(cal.getTimeInMillis())
                .setContentTitle(nameSep[0])
                .setContentText(nameSep[1])
                .setContentIntent(pi)
                .build();
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(achievementNum, notification);
    }

    /**
     * Cancels the notification posted with id 411 and stores logNot as false, so both stay in
     * step.
     */
    public void removeAlarmNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(411);
        SharedPreferences prefs = getSharedPreferences(MainActivity.PREFS, 0);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        preferencesEditor.putBoolean("logNot", false);
        preferencesEditor.commit();
    }

    /**
     * Runs on the AchievementCheckTask thread. Each award first reads its flag, then commits it at
     * once. Since committed edits show up in later reads of the same prefs, each achievement is
     * notified at most once, even within one walk.
     */
    public void checkForAchievements() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SharedPreferences logData = getSharedPreferences(MainActivity.LOGDATA, 0);
        SharedPreferences prefsData = getSharedPreferences(MainActivity.PREFS, 0);
        String firstLog = prefsData.getString("firstLog", "");
        SharedPreferences.Editor preferencesEditor = prefsData.edit();

        // quick way to check whether they've logged
        Map<String,?> keys = logData.getAll();
        Boolean startAchievementChecks = false;
        if(!keys.isEmpty()){
            if (!prefsData.getBoolean("achievement0", false)) {
                preferencesEditor.putBoolean("achievement0", true);
                // A blank firstLog is set to today and committed, but the local firstLog was read
                // before that, so the 21-day window starts only on a later check.
                firstLog = prefsData.getString("firstLog", "");
                if (firstLog.equals("")) {
                    String newFirstLog = sdf.format(Calendar.getInstance().getTimeInMillis());
                    preferencesEditor.putString("firstLog", newFirstLog);
                }
                preferencesEditor.commit();
                showAchievementNotification(0);
            }
            startAchievementChecks = true;
        }

        Calendar today = Calendar.getInstance();
        Calendar loopDate = Calendar.getInstance();
        // Scanning starts at this fixed day, so logs dated earlier are never counted.
        String oldTime = "2013-09-01"; // first date scanned for logs
        try {
            loopDate.setTimeInMillis(sdf.parse(oldTime).getTime());
        } catch (ParseException e) {
        }
        // The daily goal, 8 when none is stored. A day meets the goal when its value is at least
        // this amount.
        float stepsToMeet = prefsData.getFloat("goal", 8);
        int achievementRun = 0;
        int totalLogs = 0;
        int totalLogsGoalMet = 0;
        Boolean missedDay = false;
        Boolean missedDayThenDay = false;
        Boolean firstTwentyOne = false;
        int firstTwentyOneLogs = 0;
        int firstTwentyOneLogsMetGoal = 0;
        // walk every day up to today
        if (startAchievementChecks) {
            // loopDate starts at midnight and today carries the current time, so today itself is
            // still walked. At 10:00 on day D, D 00:00 is before now and is processed, while D+1
            // 00:00 is after now and ends the loop.
            while (today.after(loopDate)) {
                String loopDateString = sdf.format(loopDate.getTimeInMillis());
                float numStepsForDay = logData.getFloat(loopDateString, 0);
                if (numStepsForDay > 0) {
                    totalLogs++;
                }
                if (numStepsForDay >= stepsToMeet) {
                    totalLogsGoalMet++;
                }
                // The window opens on the day that equals firstLog and counts each following day,
                // logged or not. Its 15th day awards 5 and its 19th awards 6. On its 21st day it
                // awards 8 if all 21 days met the goal, then closes.
                if (firstLog.equals(loopDateString) ) {
                    firstTwentyOne = true;
                }
                if (firstTwentyOne) {
                    firstTwentyOneLogs++;
                    if (numStepsForDay >= stepsToMeet) {
                        firstTwentyOneLogsMetGoal++;
                    }
                    if (firstTwentyOneLogs >= 15 && !prefsData.getBoolean("achievement5", false)) {
                        preferencesEditor.putBoolean("achievement5", true);
                        preferencesEditor.commit();
                        showAchievementNotification(5);
                    }
                    if (firstTwentyOneLogs >= 19 && !prefsData.getBoolean("achievement6", false)) {
                        preferencesEditor.putBoolean("achievement6", true);
                        preferencesEditor.commit();
                        showAchievementNotification(6);
                    }
                    if (firstTwentyOneLogs >= 21) {
                        if (firstTwentyOneLogsMetGoal >= 21 && !prefsData.getBoolean("achievement8", false)) {
                            preferencesEditor.putBoolean("achievement8", true);
                            preferencesEditor.commit();
                            showAchievementNotification(8);
                        }
                        firstTwentyOne = false;
                    }
                }
                // achievementRun counts consecutive goal days. The run thresholds 5, 10, 15, 18,
                // 22, 90, 180, 270 and 365 award achievements 1, 2, 3, 4, 9, 13, 14, 15 and 16.
                if (numStepsForDay >= stepsToMeet) {
                    achievementRun++;
                    // missedDay is set only when a run of at least one day breaks. A goal day
                    // after that sets missedDayThenDay. With goal 8 and days 8, 0, 9, the run goes
                    // 1, then 0 with missedDay, then 1 with missedDayThenDay, which awards 10
                    // after the loop.
                    if (missedDay) {
                        missedDayThenDay = true;
                    }
                    if (achievementRun >= 5 && !prefsData.getBoolean("achievement1", false)) {
                        preferencesEditor.putBoolean("achievement1", true);
                        preferencesEditor.commit();
                        showAchievementNotification(1);
                    }
                    if (achievementRun >= 10 && !prefsData.getBoolean("achievement2", false)) {
                        preferencesEditor.putBoolean("achievement2", true);
                        preferencesEditor.commit();
                        showAchievementNotification(2);
                    }
                    if (achievementRun >= 15 && !prefsData.getBoolean("achievement3", false)) {
                        preferencesEditor.putBoolean("achievement3", true);
                        preferencesEditor.commit();
                        showAchievementNotification(3);
                    }
                    if (achievementRun >= 18 && !prefsData.getBoolean("achievement4", false)) {
                        preferencesEditor.putBoolean("achievement4", true);
                        preferencesEditor.commit();
                        showAchievementNotification(4);
                    }
                    if (achievementRun >= 22 && !prefsData.getBoolean("achievement9", false)) {
                        preferencesEditor.putBoolean("achievement9", true);
                        preferencesEditor.commit();
                        showAchievementNotification(9);
                    }
                    if (achievementRun >= 90 && !prefsData.getBoolean("achievement13", false)) {
                        preferencesEditor.putBoolean("achievement13", true);
                        preferencesEditor.commit();
                        showAchievementNotification(13);
                    }
                    if (achievementRun >= 180 && !prefsData.getBoolean("achievement14", false)) {
                        preferencesEditor.putBoolean("achievement14", true);
                        preferencesEditor.commit();
                        showAchievementNotification(14);
                    }
                    if (achievementRun >= 270 && !prefsData.getBoolean("achievement15", false)) {
                        preferencesEditor.putBoolean("achievement15", true);
                        preferencesEditor.commit();
                        showAchievementNotification(15);
                    }
                    if (achievementRun >= 365 && !prefsData.getBoolean("achievement16", false)) {
                        preferencesEditor.putBoolean("achievement16", true);
                        preferencesEditor.commit();
                        showAchievementNotification(16);
                    }
                } else {
                    // A day under the goal resets the run. A day with no log reads as 0 and breaks
                    // the run too.
                    if(achievementRun>0) {
                        missedDay = true;
                    }
                    achievementRun=0;
                }
                loopDate.add(Calendar.DATE, 1);
            }
            if (missedDayThenDay && !prefsData.getBoolean("achievement10", false)) {
                preferencesEditor.putBoolean("achievement10", true);
                preferencesEditor.commit();
                showAchievementNotification(10);
            }
            // totalLogs counts days with a value above zero in the walk: more than 63 awards 12.
            // More than 365 logged days with more than 328 goal days awards 17.
            if (totalLogs > 63 && !prefsData.getBoolean("achievement12", false)) {
                preferencesEditor.putBoolean("achievement12", true);
                preferencesEditor.commit();
                showAchievementNotification(12);
            }
            if (totalLogs > 365 && totalLogsGoalMet > 328 && !prefsData.getBoolean("achievement17", false)) {
                preferencesEditor.putBoolean("achievement17", true);
                preferencesEditor.commit();
                showAchievementNotification(17);
            }
            if (totalLogs > 0) {
                // Stored as a float in PREFS after each walk that found any logged day.
                preferencesEditor.putFloat("totalLogs", totalLogs);
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Only index 0 (Graph) is handled. Any other id leaves the current tab as it is.
     */
    public void switchToTab(int tabId) {
        switch (tabId) {
            case 0:
                mTabHost.setCurrentTab(0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts and ends the Flurry session in onStart and onStop, so the logEvent calls made
        // while the activity is visible fall inside a session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Posts the last 30 days to the server and then ends the sync chain. It runs after
     * RetrieveStepsTask, so the values sent already include the merged server values.
     */
    private class SendStepsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                SharedPreferences logData = getSharedPreferences(LOGDATA, 0);
                String jsonData = "{";
                float thisWeekLogs = 0;
                Calendar todayDate = Calendar.getInstance();
                // k = 0 is today and k = 29 is 29 days back, newest first. Each pair is written as
                // date:hundredths, so 2.5 becomes 250 and a day with no log becomes 0. The string
                // looks like {yyyy-MM-dd:250,...} with 29 commas in total.
                for (int k = 0; k <= 29; k++) {
                    Calendar someDate = Calendar.getInstance();
                    someDate.setTimeInMillis(todayDate.getTimeInMillis());
                    someDate.add(Calendar.DATE, -k);
                    String formattedDate = dateFormat.format(someDate.getTime());
                    float thisDateInfo = logData.getFloat(formattedDate, 0);
                    int thisDateInfoFormatted = Math.round(thisDateInfo * 100);
                    jsonData += formattedDate + ":" + thisDateInfoFormatted;
                    if (k < 29) { jsonData += ","; }
                    thisWeekLogs += thisDateInfo;
                }
                jsonData += "}";
                Log.v("OUTPUT", jsonData);
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getSharedPreferences(PREFS, 0).getString("EGHServer", "https://tracker.example") + "/itrack/water/cups/");
                SharedPreferences prefsData = getSharedPreferences(PREFS, 0);
                Boolean connected = prefsData.getBoolean("EGHConnected", false);
                String username = prefsData.getString("EGHUsername", "");
                String mobilePin = prefsData.getString("EGHMobilePin","");
                // Nothing is sent when the flag is off. The response body is read and then
                // ignored.
                if (connected) {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("username", username));
                    nameValuePairs.add(new BasicNameValuePair("password", mobilePin));
                    nameValuePairs.add(new BasicNameValuePair("trackData", jsonData));
                    // The send time in epoch milliseconds from the device clock.
                    nameValuePairs.add(new BasicNameValuePair("lastSyncTimeStamp", Long.toString(System.currentTimeMillis())));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpclient.execute(httppost);
                    Utility.inputStreamToString(response.getEntity().getContent());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.v("ERROR SEND", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // the sync chain ends here: check the achievements against the synced days
            backgroundAchievementsCheck();
        }
    }

    private class UsernameCheckTask extends AsyncTask<String, String, String> {
        /**
         * Holds the start date from the server's answer. It is returned only when that date
         * parses.
         */
        String startStringDate;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Any failure, including a startdate that does not parse as yyyy-MM-dd, returns "0",
            // but an unreachable server returns null. The parse only validates the date and its
            // result is discarded.
            String uResponse = usernameCheck(params[0], params[1]);
            if (uResponse == null) {
                return null;
            }

            try {
                JSONObject jsonResponse = new JSONObject(uResponse);
                startStringDate = jsonResponse.getString("startdate");
                // getString throws when "startdate" is missing, so an answer without it also
                // yields "0".
                dateFormat.parse(startStringDate);
            } catch (Exception e) {
                e.printStackTrace();
                Log.v("ERROR", e.toString());
                return "0";
            }
            return startStringDate;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // "0" covers both a rejected login and an answer that does not parse, so either one
            // clears the stored account. null, an unreachable server, keeps it. Both end the sync
            // chain, so the achievement check runs.
            if (s == null) {
                backgroundAchievementsCheck();
            } else if (s.equals("0")) {
                // there was an error, disconnect the EGH account
                connected = false;
                SharedPreferences prefsData = getSharedPreferences(PREFS, 0);
                SharedPreferences.Editor preferencesEditor = prefsData.edit();
                preferencesEditor.putString("EGHUsername", null);
                preferencesEditor.putString("EGHMobilePin", null);
                preferencesEditor.putBoolean("EGHConnected", false);
                preferencesEditor.commit();
                FlurryAgent.logEvent("EGH_Disconnected");
                backgroundAchievementsCheck();
            } else {
                // Credentials were accepted. The chain goes on to RetrieveStepsTask, then
                // SendStepsTask, and the achievement check runs after the send.
                connected = true;

                // if successful, start Retrieve Steps task which automatically triggers the Send task as well
                new RetrieveStepsTask().execute();
            }
        }
    }

    /**
     * Does network I/O, so it is called from UsernameCheckTask.doInBackground and not from the
     * main thread. It returns the raw response body. A body of exactly "0" means the credentials
     * were rejected and clears the stored account here. Any other body counts as accepted and logs
     * an analytics event.
     */
    public String usernameCheck(String username, String mobilePin) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(getSharedPreferences(PREFS, 0).getString("EGHServer", "https://tracker.example") + "/itrack/water/startdate/");
        SharedPreferences prefsData = getSharedPreferences(MainActivity.PREFS, 0);
        Boolean connected = false;
        // If the request throws, outputResult stays null: the server was not reached, which is no
        // rejection.
        String outputResult = null;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("password", mobilePin));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            // The body must equal "0" exactly to count as a rejection. Anything else, even an
            // error page, goes on to the JSON parse in doInBackground.
            outputResult = Utility.inputStreamToString(response.getEntity().getContent()).toString();
            if (outputResult.equals("0")) {
                // rejected credentials, clear the stored EGH account
                SharedPreferences.Editor preferencesEditor = prefsData.edit();
                preferencesEditor.putString("EGHUsername", null);
                preferencesEditor.putString("EGHMobilePin", null);
                preferencesEditor.putBoolean("EGHConnected", false);
                preferencesEditor.commit();
            } else {
                Log.d("LOG", "OUTPUT GOAL: " + outputResult);
                FlurryAgent.logEvent("EGHConnected");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputResult;
    }

    /**
     * Merges server values into the local log, then always starts SendStepsTask, even if the merge
     * failed.
     */
    private class RetrieveStepsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String uResponse = retrieveSteps();
            String trackDate;
            Float steps;

            try {
                // An empty response, which retrieveSteps returns when the flag is off or the
                // request fails, makes this constructor throw. The catch then skips the merge and
                // nothing is written.
                JSONObject jsonResponse = new JSONObject(uResponse);
                SharedPreferences logData = getSharedPreferences(LOGDATA, 0);
                SharedPreferences.Editor preferencesEditor = logData.edit();
                Iterator<String> keys = jsonResponse.keys();

                while(keys.hasNext()){
                    trackDate = keys.next();
                    // Server values are in hundredths, so "250" becomes 2.5. The larger of the
                    // server and local value is kept, so a merge never lowers a day's amount.
                    steps = Float.parseFloat(jsonResponse.getString(trackDate));
                    steps /= 100;
                    Float savedSteps = logData.getFloat(trackDate,0);
                    preferencesEditor.putFloat(trackDate, steps > savedSteps ? steps : savedSteps);
                }
                // A single commit for all keys, so the log is written only after every entry has
                // been read.
                preferencesEditor.commit();
            } catch (Exception e) {
                e.printStackTrace();
                Log.v("ERROR", e.toString());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            new SendStepsTask().execute();
        }
    }

    /**
     * Returns the server's body for the requestcups call, or an empty string when the flag is off
     * or the request throws.
     */
    public String retrieveSteps() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(getSharedPreferences(PREFS, 0).getString("EGHServer", "https://tracker.example") + "/itrack/water/requestcups/");
        SharedPreferences prefsData = getSharedPreferences(PREFS, 0);
        Boolean connected = prefsData.getBoolean("EGHConnected", false);
        String username = prefsData.getString("EGHUsername", "");
        String mobilePin = prefsData.getString("EGHMobilePin","");
        String outputResult = "";
        if (connected) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("username", username));
                nameValuePairs.add(new BasicNameValuePair("password", mobilePin));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                outputResult = Utility.inputStreamToString(response.getEntity().getContent()).toString();
                Log.v("OUTPUT RETRIEVE", outputResult);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            outputResult = "";
        }
        return outputResult;
    }

    /**
     * Runs checkForAchievements off the main thread. Any exception from the walk is dropped, and
     * the broadcast is still sent so the tabs refresh.
     */
    private class AchievementCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                checkForAchievements();
            } catch (Exception e) {
            }
            sendBroadcast();

            return null;
        }
    }
}
