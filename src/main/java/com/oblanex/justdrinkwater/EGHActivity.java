/*
 * Links the app to a remote challenge account by username and mobile pin, syncs daily logged
 * values both ways, and draws a two-bar comparison chart. A login click or onResume runs
 * UsernameCheckTask, which posts the credentials through usernameCheck and stores them in the
 * PREFS preferences when accepted. On success it starts RetrieveGoalTask and RetrieveStepsTask,
 * which merges server values into LOGDATA and then chains SendStepsTask to upload the last 30
 * days. The EGHConnected preference is the state that updateUIElements reads to show either the
 * login form or the header labels and graph. setGraphLabels sets inChallenge, which
 * updateUIElements and DrawView both read to choose between team scores and personal versus system
 * averages. Network calls run only in AsyncTask background methods, and the screen changes in
 * their onPostExecute.
 */
package com.oblanex.justdrinkwater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EGHActivity extends ActionBarActivity {
    private static final String TAG = "EGHConnect";
    EditText usernameText;
    EditText mobilePinText;
    Button buttonLogin;
    Button buttonSync;
    LinearLayout headerLabelsLayout;
    LinearLayout loginLayout;
    TextView avgLabel1,avgLabel2;
    /**
     * Progress dialog shown by UsernameCheckTask.onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog pd;
    FrameLayout theFrameLayout;
    DrawView drawView;
    /**
     * Name of the preferences file holding the account keys EGHUsername, EGHMobilePin and
     * EGHConnected, the optional EGHServer base address, and the goal, team score, rank and
     * systemGoalAverage values read elsewhere in this class.
     */
    public static final String PREFS = "Prefs";
    /**
     * Preferences file keyed by yyyy-MM-dd date strings, each holding that day's logged float
     * value; sync merges into it and uploads from it.
     */
    public static final String LOGDATA = "LogData";
    public static final String GOALDATA = "GoalData";
    /**
     * connected mirrors the EGHConnected preference and is reloaded from it by updateUIElements
     * and onResume; areOnline is sampled only in onCreate and onResume, so button clicks use the
     * value from the last resume; inChallenge is set only by setGraphLabels.
     */
    Boolean connected,areOnline,inChallenge;
    public static final String MED_FONT = "Roboto-Medium.ttf";
    public static final String BOLD_FONT = "Roboto-Bold.ttf";
    /**
     * Shared yyyy-MM-dd formatter used both to build LOGDATA keys and to parse the server's start
     * date, so keys written and read always follow this one pattern.
     */
    SimpleDateFormat dateFormat;
    Utility util;
    TextView dayLabel;
    TextView weekLabel;
    Integer weekOfChallenge,dayOfChallenge,daysToChallenge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.egh_layout);

        util = new Utility(this);

        usernameText = (EditText) findViewById(R.id.editText);
        mobilePinText = (EditText) findViewById(R.id.editText2);
        buttonLogin = (Button) findViewById(R.id.button1);
        buttonSync = (Button) findViewById(R.id.button2);
        headerLabelsLayout = (LinearLayout) findViewById(R.id.headerLabelsLayout);
        theFrameLayout = (FrameLayout) findViewById(R.id.frmLayout);
        // The chart view is created in code and layered into frmLayout with a transparent
        // background.
        drawView = new DrawView(this);
        drawView.setBackgroundColor(Color.TRANSPARENT);
        theFrameLayout.addView(drawView);
        loginLayout = (LinearLayout) findViewById(R.id.loginLayout);
        avgLabel1 = (TextView) findViewById(R.id.avgLabel1);
        avgLabel2 = (TextView) findViewById(R.id.avgLabel2);
        // Sync stays disabled until a connection is confirmed; updateUIElements enables it when
        // the stored flag is true.
        buttonSync.setEnabled(false);
        dayLabel = (TextView) findViewById(R.id.dayLabel);
        weekLabel = (TextView) findViewById(R.id.weekLabel);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        areOnline = Utility.isOnline(this);

        //for dynamic label fonts
        Typeface tfMedium = Typeface.createFromAsset(getAssets(), MED_FONT);
        Typeface tfBold = Typeface.createFromAsset(getAssets(), BOLD_FONT);

        avgLabel1.setTypeface(tfBold);
        avgLabel2.setTypeface(tfBold);

        //hide Graph and Average Labels
        theFrameLayout.setVisibility(View.INVISIBLE);
        headerLabelsLayout.setVisibility(View.GONE);
        // Start disconnected and outside a challenge; updateUIElements then reloads connected from
        // preferences, so a stored account restores the connected layout at once, while
        // inChallenge stays false until the first setGraphLabels call.
        connected = false;
        inChallenge = false;
        updateUIElements();

        buttonLogin.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    hideSoftKeyboard(EGHActivity.this);

                    // Both connect and disconnect require areOnline; when it is false, only the
                    // toast is shown.
                    if(areOnline){
                        // Already connected, so the button acts as Disconnect: it blanks the
                        // stored credentials, clears the flag and resets the form, then
                        // updateUIElements re-reads the now false flag.
                        if(connected){
                            buttonLogin.setText("Connect");
                            loginLayout.setVisibility(View.VISIBLE);
                            buttonSync.setEnabled(true);
                            connected = false;
                            buttonSync.setEnabled(false);
                            headerLabelsLayout.setVisibility(View.GONE);
                            theFrameLayout.setVisibility(View.INVISIBLE);

                            SharedPreferences prefsData = getSharedPreferences(PREFS,0);
                            SharedPreferences.Editor preferencesEditor = prefsData.edit();
                            preferencesEditor.putString("EGHUsername", "");
                            preferencesEditor.putString("EGHMobilePin", "");
                            preferencesEditor.putBoolean("EGHConnected", false);
                            preferencesEditor.commit();

                            usernameText.setText("");
                            mobilePinText.setText("");

                            updateUIElements();

                            FlurryAgent.logEvent("Disconnect to EGH Success");
                        }else{

                            // Empty fields are rejected locally so no request is sent; otherwise
                            // the check runs with username first and pin second, the order
                            // doInBackground expects.
                            if(usernameText.getText().toString().equals("") || mobilePinText.getText().toString().equals("")){
                                showDialog("Enter Credentials","Please fill in Username and Mobile Pin");
                            }else{
                                new UsernameCheckTask().execute(usernameText.getText().toString(),mobilePinText.getText().toString());
                            }
                        }
                    }else{
                        Toast toast = Toast.makeText(EGHActivity.this, "The internet is not available.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });

        buttonSync.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    // Sync starts with RetrieveStepsTask, whose onPostExecute chains
                    // SendStepsTask, so the download always comes before the upload.
                    if(areOnline){
                        new RetrieveStepsTask().execute();
                    }else{
                        Toast toast = Toast.makeText(EGHActivity.this, "The internet is not available.", Toast.LENGTH_SHORT);
                        toast.show();
                    }

                }
        });

        View hideSoftKeyboardParent = findViewById(R.id.EGHParent);
        // A touch anywhere on the parent dismisses the keyboard; returning false leaves the event
        // unconsumed, so child views still receive it.
        hideSoftKeyboardParent.setOnTouchListener(new View.OnTouchListener() {
               public boolean onTouch(View v, MotionEvent event) {
                  hideSoftKeyboard(EGHActivity.this);
                  return false;
               }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Re-sample connectivity on every resume, since the click handlers read only this cached
        // flag.
        areOnline = Utility.isOnline(this);

        updateUIElements();

        SharedPreferences prefsData = getSharedPreferences(PREFS,0);
        connected = prefsData.getBoolean("EGHConnected",false);

        // A stored account is re-verified on each resume; acceptance also triggers a full sync and
        // a goal fetch through UsernameCheckTask.onPostExecute.
        if(connected && areOnline){
            String username = prefsData.getString("EGHUsername","");
            String mobilePin = prefsData.getString("EGHMobilePin","");
            new UsernameCheckTask().execute(username,mobilePin);
        }

        FlurryAgent.logEvent("EGH Page");
    }

    /**
     * Makes the layout match the stored EGHConnected flag rather than the field, and overwrites
     * connected first. Labels are refreshed only when inChallenge is already true, and each
     * refresh also shows the Sync Complete toast.
     */
    public void updateUIElements(){
        SharedPreferences prefsData = getSharedPreferences(PREFS,0);
        connected = prefsData.getBoolean("EGHConnected",false);

        if(connected){
            buttonLogin.setText("Disconnect");
            buttonSync.setEnabled(true);
            loginLayout.setVisibility(View.GONE);
            headerLabelsLayout.setVisibility(View.VISIBLE);
            theFrameLayout.setVisibility(View.VISIBLE);

            if(inChallenge){
                setGraphLabels();
            }

        }else{
            buttonSync.setEnabled(false);
            buttonLogin.setText("Connect");
            loginLayout.setVisibility(View.VISIBLE);
            headerLabelsLayout.setVisibility(View.GONE);
            theFrameLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The Activity argument is ignored; both overloads hide the keyboard using this activity's
     * decor view window token.
     */
    public void hideSoftKeyboard(Activity activity) {
        hideSoftKeyboard();
    }

    public void hideSoftKeyboard() {
        // HIDE_NOT_ALWAYS hides the keyboard only if the user did not explicitly force it open.
        InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showDialog(String theTitle,String theMessage){
        // Single-button dialog whose button reads Ok.
        showDialog(theTitle,theMessage,"Ok","Ok");
    }

    /**
     * Only buttonNameOk becomes a button; buttonNameCancel is accepted but not used. The dialog is
     * not cancelable, so only that button closes it.
     */
    public void showDialog(String theTitle,String theMessage,String buttonNameCancel, String buttonNameOk){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(theTitle);
        alertDialogBuilder
                .setMessage(theMessage)
                .setCancelable(false)
                .setPositiveButton(buttonNameOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Called from UsernameCheckTask.doInBackground on a background thread. Posts username and pin
     * as form fields username and password to the startdate endpoint and returns the raw body. A
     * body of exactly "0" clears the stored account. Any other body stores the credentials with
     * EGHConnected true before it is parsed, so a body that later fails JSON parsing is cleared
     * again by onPostExecute.
     */
    public String usernameCheck(String username, String mobilePin){
        HttpClient httpclient = new DefaultHttpClient();
        // The base address comes from the EGHServer preference when set, otherwise from the
        // built-in default; the other endpoints build their URLs the same way.
        HttpPost httppost = new HttpPost(getSharedPreferences(PREFS,0).getString("EGHServer", "https://www.health-challenge.example") + "/itrack/water/startdate/");

        SharedPreferences prefsData = getSharedPreferences(PREFS,0);
        // stays null when the request throws: the server was not reached, which is no rejection
        String outputResult = null;

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("password", mobilePin));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));


            HttpResponse response = httpclient.execute(httppost);
            outputResult = Utility.inputStreamToString(response.getEntity().getContent()).toString();

            if (!outputResult.equals("0")) {

                // The connected field is still false during a first login but already true on a
                // resume re-check, so the success event is logged only for first logins.
                if(!connected){
                    FlurryAgent.logEvent("Connected to EGH Success");
                }

                SharedPreferences.Editor preferencesEditor = prefsData.edit();
                preferencesEditor.putString("EGHUsername", username);
                preferencesEditor.putString("EGHMobilePin", mobilePin);
                preferencesEditor.putBoolean("EGHConnected", true);
                preferencesEditor.commit();

                FlurryAgent.logEvent("EGHConnected");

            } else {
                SharedPreferences.Editor preferencesEditor = prefsData.edit();
                preferencesEditor.putString("EGHUsername", null);
                preferencesEditor.putString("EGHMobilePin", null);
                preferencesEditor.putBoolean("EGHConnected", false);
                preferencesEditor.commit();
            }

        } catch (Exception e) {
            // Any exception from the request or the body read leaves outputResult null, which the
            // caller reports as unreachable and does not treat as a rejection.
            e.printStackTrace();
        }
        return outputResult;
    }

    /* Returns the stored challenge start date as yyyy-MM-dd,
     * falling back to a fixed date on error.
     */
    public String getChallengeStartDateAsString(){
        String returnString = "";
        try{
            returnString = dateFormat.format(util.getChallengeStartDate());
        }catch(Exception e){
            e.printStackTrace();
            Log.v("ERROR",e.toString());
            returnString = "2014-03-01";
        }
        return returnString;
    }


    /* =======================================================
     * REST endpoint requires user credentials.
     * Returns the server's response, or an empty string
     * when not connected.
     * ======================================================= */
    public String retrieveSteps(){
        // Called from RetrieveStepsTask. An empty string is also returned when the request or body
        // read throws; the caller's JSON parse then fails and is caught, so nothing is written to
        // LOGDATA.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(getSharedPreferences(PREFS,0).getString("EGHServer", "https://www.health-challenge.example") + "/itrack/water/requestcups/");

        SharedPreferences prefsData = getSharedPreferences(PREFS,0);
        // This local connected shadows the field and reads the stored flag; retrieveGoal and
        // retrieveAverages do the same.
        Boolean connected = prefsData.getBoolean("EGHConnected",false);
        String username = prefsData.getString("EGHUsername", "");
        String mobilePin = prefsData.getString("EGHMobilePin", "");

        String outputResult = "";

        if(connected){
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("username", username));
                nameValuePairs.add(new BasicNameValuePair("password", mobilePin));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                outputResult = Utility.inputStreamToString(response.getEntity().getContent()).toString();
                Log.v("OUTPUT RETRIEVE",outputResult);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            outputResult = "";
        }

        return outputResult;
    }

    /**
     * Sends the same credential post as retrieveSteps to the goal endpoint. Returns the raw body,
     * or an empty string when not connected or when the request throws; RetrieveGoalTask parses
     * its goal field.
     */
    public String retrieveGoal(){
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(getSharedPreferences(PREFS,0).getString("EGHServer", "https://www.health-challenge.example") + "/itrack/water/goal/");

        SharedPreferences prefsData = getSharedPreferences(PREFS,0);
        Boolean connected = prefsData.getBoolean("EGHConnected",false);
        String username = prefsData.getString("EGHUsername", "");
        String mobilePin = prefsData.getString("EGHMobilePin", "");

        String outputResult = "";

        if(connected){
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("username", username));
                nameValuePairs.add(new BasicNameValuePair("password", mobilePin));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                outputResult = Utility.inputStreamToString(response.getEntity().getContent()).toString();
                Log.v("OUTPUT GOAL",outputResult);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            outputResult = "";
        }

        return outputResult;
    }

    public void redrawGraph(){
    }

    /* =======================================================
     * REST endpoint requires user credentials.
     * ======================================================= */
    public String retrieveAverages(){
        // Posts to the averages endpoint with form fields username and mobilePin. Returns the
        // body, or an empty string on failure or when not connected, like the other retrieve
        // methods.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(getSharedPreferences(PREFS,0).getString("EGHServer", "https://www.health-challenge.example") + "/api/stepup/averages/");

        SharedPreferences prefsData = getSharedPreferences(PREFS,0);
        Boolean connected = prefsData.getBoolean("EGHConnected",false);
        String username = prefsData.getString("EGHUsername", "");
        String mobilePin = prefsData.getString("EGHMobilePin", "");

        String outputResult = "";

        if(connected){
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("username", username));
                nameValuePairs.add(new BasicNameValuePair("mobilePin", mobilePin));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                outputResult = Utility.inputStreamToString(response.getEntity().getContent()).toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            outputResult = "";
        }

        return outputResult;
    }

    /**
     * Reads util.getDayAndWeekOfChallenge. Index 0 equal to 1 marks an active challenge, indexes 1
     * and 2 give the day and week numbers, and index 3 is treated as a day offset from the
     * challenge start. Stores inChallenge, which updateUIElements and DrawView both read.
     */
    public void setGraphLabels(){
        SharedPreferences prefsData = getSharedPreferences(PREFS,0);
        int[] dayAndWeek = util.getDayAndWeekOfChallenge();

        inChallenge = dayAndWeek[0] == 1;
        if(inChallenge){
            dayLabel.setText("Day " + Integer.toString(dayAndWeek[1]));
            weekLabel.setText("Week " + Integer.toString(dayAndWeek[2]));

            avgLabel1.setText("My Team");
            // The second header label shows the next-closest team's rank as an ordinal; with no
            // stored rank, the default 0 gives 0th.
            avgLabel2.setText(ordinal(prefsData.getInt("nextClosestTeamRank",0)));

        }else{
            // A negative offset means the challenge has not started: -1 gives "1 day to
            // challenge." and -5 gives "5 days to challenge."; Math.abs keeps the number positive.
            if(dayAndWeek[3] < 0){
                String days = "days";
                if(Math.abs(dayAndWeek[3]) < 2){
                    days = "day";
                }

                weekLabel.setText(Integer.toString(Math.abs(dayAndWeek[3])) + " " + days + " to challenge.");
                dayLabel.setText("");
            }else if(dayAndWeek[3] >= 21){
                weekLabel.setText("Challenge Completed!");
                dayLabel.setText("");
            }else{
                headerLabelsLayout.setVisibility(View.INVISIBLE);
            }

            avgLabel1.setText("My Average");
            avgLabel2.setText("System Average");
        }

        // Shown on every call, including calls from updateUIElements during onResume, not only
        // after a sync.
        Toast toast = Toast.makeText(EGHActivity.this, "Sync Complete", Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Builds English ordinal text. If the last two digits are 11, 12 or 13, the suffix is always
     * th (111 becomes 111th, 12 becomes 12th). Otherwise the last digit picks the suffix, so 1
     * becomes 1st, 22 becomes 22nd, 103 becomes 103rd and 0 becomes 0th.
     */
    public static String ordinal(int i) {
        String[] suffixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + suffixes[i % 10];
        }
    }

    /**
     * Verifies credentials off the UI thread and reports one of three outcomes as a string: null
     * when the server was not reached, "0" for a rejection or an unusable reply, and the start
     * date text on success. onPostExecute maps these to leaving everything as it is, resetting to
     * the login form, or switching to the connected layout and starting a sync.
     */
    private class UsernameCheckTask extends AsyncTask<String,String,String> {
        /**
         * Start date text from the latest reply, returned on success.
         */
        String startStringDate;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable progress dialog, stored in the activity field pd so that
            // onPostExecute can dismiss it.
            pd = ProgressDialog.show(EGHActivity.this,"","Please Wait",false);
        }

        //username,then mobile pin as params
        @Override
        protected String doInBackground(String... args) {
            String uResponse = usernameCheck(args[0], args[1]);
            if (uResponse == null) {
                return null;
            }

            try {
                // A rejection body of "0" is not a JSON object, so it throws here and the task
                // returns "0"; a missing startdate key or a date not in yyyy-MM-dd form ends the
                // same way.
                JSONObject json = new JSONObject(uResponse);
                startStringDate = json.getString("startdate");

                Date sentStartDate = dateFormat.parse(startStringDate);
                Date currentChallengeDate = util.getChallengeStartDate();

                // Only a changed start date resets local challenge state through
                // util.resetChallengeBasedOnDate; an equal date leaves that state untouched.
                if(!currentChallengeDate.equals(sentStartDate)){
                    util.resetChallengeBasedOnDate(sentStartDate);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.v("ERROR", e.toString());
                return "0";
            }

            return startStringDate;
        }

        @Override
        protected void onPostExecute(String theResult) {
            super.onPostExecute(theResult);
            pd.dismiss();

            if (theResult == null) {
                // the server was not reached: the stored account and the screen stay as they are
                showDialog("EGHConnect", "Could not connect.", "Ok", "Ok");
            } else if (theResult.equals("0")) {
                // A rejection or an unparseable reply reverts the screen to the login form and
                // clears the stored account again. This also covers replies that usernameCheck
                // accepted but that failed to parse.
                showDialog("EGHConnect", "Could not connect.", "Ok", "Ok");

                loginLayout.setVisibility(View.VISIBLE);
                buttonLogin.setText("Connect");
                buttonSync.setEnabled(false);
                headerLabelsLayout.setVisibility(View.INVISIBLE);
                theFrameLayout.setVisibility(View.INVISIBLE);
                connected = false;

                SharedPreferences prefsData = getSharedPreferences(PREFS,0);
                SharedPreferences.Editor preferencesEditor = prefsData.edit();
                preferencesEditor.putString("EGHUsername", null);
                preferencesEditor.putString("EGHMobilePin", null);
                preferencesEditor.putBoolean("EGHConnected", false);
                preferencesEditor.commit();

                FlurryAgent.logEvent("EGH_Disconnected");

            } else {
                // Accepted: switch straight to the connected layout, then start both the
                // download-merge-upload chain and the goal fetch.
                buttonLogin.setText("Disconnect");
                buttonSync.setEnabled(true);
                loginLayout.setVisibility(View.GONE);
                headerLabelsLayout.setVisibility(View.VISIBLE);
                theFrameLayout.setVisibility(View.VISIBLE);
                connected = true;
                new RetrieveStepsTask().execute();
                new RetrieveGoalTask().execute();
            }
        }
    }

    /**
     * Fetches the goal, divides the server number by 100, and stores it under goal in PREFS only
     * when the result lies strictly between 0 and 20. For example, 800 becomes 8.0 and is stored,
     * while 0 and 2500 (25.0) are dropped. An empty or malformed reply throws into the catch and
     * leaves goal unchanged.
     */
    private class RetrieveGoalTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String uResponse = retrieveGoal();

            try {
                JSONObject json = new JSONObject(uResponse);
                float goalVal = Float.parseFloat(json.getString("goal"));
                goalVal = goalVal / 100;

                if(goalVal > 0 && goalVal < 20){
                    SharedPreferences prefsData = getSharedPreferences(PREFS,0);
                    SharedPreferences.Editor preferencesEditor = prefsData.edit();
                    preferencesEditor.putFloat("goal", goalVal);
                    preferencesEditor.commit();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.v("ERROR", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void theNothing) {
            super.onPostExecute(theNothing);
        }
    }

    /**
     * Downloads date-keyed values, scales them down by 100, and merges them into LOGDATA in one
     * commit.
     */
    private class RetrieveStepsTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String uResponse = retrieveSteps();
            Log.d("LOG",uResponse);

            try {
                JSONObject json = new JSONObject(uResponse);
                SharedPreferences logData = getSharedPreferences(LOGDATA,0);
                SharedPreferences.Editor preferencesEditor = logData.edit();

                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    // Each JSON key is used as a LOGDATA key exactly as sent, so merged values
                    // line up with local ones only when the server uses the yyyy-MM-dd form.
                    String trackDate = iter.next();

                    Float valFromServer = Float.parseFloat(json.getString(trackDate));
                    // Server values are hundredths: 250 becomes 2.5.
                    valFromServer = valFromServer/100;

                    // keep the larger of the server and local values
                    Float valSaved = logData.getFloat(trackDate,0f);
                    // For example, server 2.5 against local 3.0 keeps 3.0, and against a missing
                    // local entry (default 0) it keeps 2.5; this merge never lowers a local value.
                    valFromServer = valFromServer > valSaved ? valFromServer : valSaved;

                    preferencesEditor.putFloat(trackDate,valFromServer);
                }

                // A parse failure on any entry jumps to the catch before this commit, so either
                // all merged values are written or none are.
                preferencesEditor.commit();

            } catch (Exception e) {
                e.printStackTrace();
                Log.v("ERROR", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void theNothing) {
            // The upload starts even when the download failed or returned nothing, so local values
            // are still sent.
            super.onPostExecute(theNothing);

            //upload local data after retrieving
            new SendStepsTask().execute();
        }
    }

    /**
     * Uploads the last 30 days of LOGDATA, then refreshes the labels and confirms with a dialog.
     */
    private class SendStepsTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try{

                SharedPreferences logData = getSharedPreferences(LOGDATA,0);

                //prepare and send data of the last 30 days to server
                String jsonData = "{";
                float thisWeekLogs = 0;
                Calendar todayDate = Calendar.getInstance();
                // k runs from 0 to 29, covering today back to 29 days ago, so exactly 30 entries
                // are sent, newest first; days with no entry are sent as 0.
                for (int k=0;k<=29;k++){
                    Calendar someDate = Calendar.getInstance();
                    someDate.setTimeInMillis(todayDate.getTimeInMillis());
                    someDate.add(Calendar.DAY_OF_YEAR,-k);
                    String formattedDate = dateFormat.format(someDate.getTime());

                    float thisDateInfo = logData.getFloat(formattedDate,0);
                    // Values go out as rounded hundredths, the reverse of the download scaling:
                    // 2.5 becomes 250 and 0.333 becomes 33.
                    int thisDateInfoFormatted = Math.round( thisDateInfo * 100);

                    // Each entry takes the form yyyy-MM-dd:number, with no quotes around the key
                    // or the value.
                    jsonData = jsonData.concat(formattedDate + ":" + thisDateInfoFormatted);

                    // A comma follows every entry except the last one (k equals 29), so the list
                    // has no trailing comma.
                    if(k < 29){
                        jsonData = jsonData.concat(",");
                    }

                    thisWeekLogs = thisWeekLogs + thisDateInfo;
                }

                jsonData = jsonData.concat("}");

                Log.v("SEND",jsonData);

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(getSharedPreferences(PREFS,0).getString("EGHServer", "https://www.health-challenge.example") + "/itrack/water/cups/");

                SharedPreferences prefsData = getSharedPreferences(PREFS,0);
                // The upload is skipped when no account is connected, but onPostExecute still runs
                // and shows its dialog.
                Boolean connected = prefsData.getBoolean("EGHConnected",false);
                String username = prefsData.getString("EGHUsername", "");
                String mobilePin = prefsData.getString("EGHMobilePin", "");

                String outputResult = "";

                if(connected){
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("username", username));
                    nameValuePairs.add(new BasicNameValuePair("password", mobilePin));
                    nameValuePairs.add(new BasicNameValuePair("trackData", jsonData));
                    // Sync time in whole Unix seconds.
                    nameValuePairs.add(new BasicNameValuePair("lastSyncTimeStamp", Long.toString(System.currentTimeMillis() / 1000L)));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpclient.execute(httppost);
                    outputResult = Utility.inputStreamToString(response.getEntity().getContent()).toString();
                    Log.v("OUTPUT SEND",outputResult);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.v("ERROR SEND", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void theNothing) {
            super.onPostExecute(theNothing);

            // onPostExecute already runs on the UI thread, so runOnUiThread runs the Runnable at
            // once; isFinishing skips the label update and the dialog once the activity is
            // closing.
            runOnUiThread(new Runnable() {
                public void run() {
                    if(!isFinishing()){
                        // Refreshes inChallenge and the header after the new data, which also
                        // shows the Sync Complete toast.
                        setGraphLabels();
                        new AlertDialog.Builder(EGHActivity.this)
                                .setTitle("EGH Connected")
                                .setMessage("Data Sent & Received")
                                .setCancelable(false)
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).create().show();
                    }
                }
            });
        }
    }

    @Override
        protected void onStart(){
        super.onStart();
        // Opens the Flurry session that onStop closes, bracketing the period when the screen is
        // visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
        protected void onStop(){
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    /**
     * Inner view, drawn over the frame layout, that plots two bars and a five-label vertical
     * scale. It reads the activity's inChallenge flag and preferences on every draw and keeps no
     * data of its own.
     */
    class DrawView extends View {
        Paint paint = new Paint();
        Paint guideLinesPaint = new Paint();
        /**
         * Set by setDetailGraph; onDraw uses two columns either way.
         */
        public boolean detailGraph = false;
        private int viewWidth = 0;
        private int viewHeight = 0;
        int graphColumns = 7;
        int scaleTextSize = 20;
        /**
         * Fixed at construction to the current time; the non-challenge average covers the 30 days
         * ending on that day.
         */
        Calendar pagingDate;

        public DrawView(Context context) {
            super(context);
            pagingDate = Calendar.getInstance();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The size is taken from the clip bounds on each pass, overriding the values stored by
            // onSizeChanged.
            Rect viewableArea = canvas.getClipBounds();
            viewWidth = viewableArea.width();
            viewHeight = viewableArea.height();

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager window = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            window.getDefaultDisplay().getMetrics(metrics);

            // Scale text size depends on screen density; other densities keep the previous value,
            // which starts at 20.
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    scaleTextSize = 12;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    scaleTextSize = 14;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    scaleTextSize = 15;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    scaleTextSize = 18;
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    scaleTextSize = 18;
                    break;
                default:
                    break;
            }

            // The axis origin sits at 10% of the width, but at least 34 px to leave room for the
            // labels: a width of 300 gives 30, which is raised to 34.
            int Y_SCALE_X_START = (int) (viewWidth * 0.1);
            if(Y_SCALE_X_START < 34){
                Y_SCALE_X_START = 34;
            }

            int Y_SCALE_X_END = (int) (viewWidth * 0.96);

            // The top of the axis sits at 10% of the height, but at least 22 px.
            int Y_SCALE_Y_START = (int) (viewHeight * 0.1);
            if(Y_SCALE_Y_START < 22){
                Y_SCALE_Y_START = 22;
            }
            int Y_SCALE_Y_END = (int) (viewHeight * 0.95);

            // Keep at least 25 px below the x axis: a height of 400 gives 380, only 20 px from the
            // bottom, so it becomes 375.
            if((viewHeight - Y_SCALE_Y_END) < 25){
                Y_SCALE_Y_END = viewHeight - 25;
            }

            guideLinesPaint.setColor(Color.BLACK);
            guideLinesPaint.setStrokeWidth(2);


            //Draw guide lines
            canvas.drawLine(Y_SCALE_X_START, Y_SCALE_Y_START, Y_SCALE_X_START, Y_SCALE_Y_END, guideLinesPaint);
            canvas.drawLine(Y_SCALE_X_START, Y_SCALE_Y_END, Y_SCALE_X_END, Y_SCALE_Y_END, guideLinesPaint);
            // Short tick at the top of the axis, reaching 1.2 times the origin x.
            canvas.drawLine(Y_SCALE_X_START, Y_SCALE_Y_START, (int) (Y_SCALE_X_START * 1.2), Y_SCALE_Y_START, guideLinesPaint);

            // Always two columns, whatever setDetailGraph stored.
            graphColumns = 2;

            if(detailGraph){
                graphColumns = 2;
            }else{
                graphColumns = 2;
            }

            int[] dataArray = new int[graphColumns];

            SharedPreferences logData = getSharedPreferences(LOGDATA,0);
            SharedPreferences prefs = getSharedPreferences(PREFS,0);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // In a challenge, index 1 holds the own team's score and index 0 the next-closest
            // team's, each defaulting to 1.
            if(inChallenge){
                dataArray[1] = prefs.getInt("selfTeamScore",1);
                dataArray[0] = prefs.getInt("nextClosestTeamScore",1);
            }else{
                /*
                 * Pulls data from LogData preferences
                 * and systemGoalAverage data from Prefs preferences
                 * and populates dataArray
                 */

                float averageTotal = 0;
                int daysUsed = 0;

                // Averages only days with a positive value in the 30 days ending at pagingDate;
                // empty days are skipped rather than counted as zero.
                for (int k=0;k<30;k++){
                    Calendar someDate = Calendar.getInstance();
                    someDate.setTimeInMillis(pagingDate.getTimeInMillis());
                    someDate.add(Calendar.DAY_OF_YEAR,-k);
                    String formattedDate = dateFormat.format(someDate.getTime());

                    float thisDateInfo = logData.getFloat(formattedDate, 0);
                    if(thisDateInfo > 0){
                        daysUsed++;
                        averageTotal = averageTotal + thisDateInfo;
                    }
                }

                dataArray[0] = prefs.getInt("systemGoalAverage",1);
                // For example, values of 2.5 and 3.5 on two days give 6.0/2 = 3. With no logged
                // days, 0f/0 is NaN and the int cast yields 0.
                dataArray[1] = (int)(averageTotal/daysUsed);
            }

            // getMaxValue floors the result at 8, so the divisor for bar heights is never zero.
            int maxValue = getMaxValue(dataArray);

            // The bar baseline sits at 93% of the height, the tallest bar reaches 80% of the
            // height, the first bar sits at 30% of the width, and bar thickness is 21% of the
            // width.
            int Y_POS = (int) (viewHeight * 0.93);

            int MAX_HEIGHT = (int) (viewHeight * 0.80);

            int INITIAL_X = (int) (viewWidth * 0.3);

            int X_WIDTH = (int) (viewWidth * 0.21);

            // Five labels: 0, three even steps, and the maximum; with maxValue 8 they read 0, 2,
            // 4, 6, 8.
            Integer numOfScales = 5;

            if(maxValue > 0){
                Paint scalePaint = new Paint();
                scalePaint.setColor(Color.BLACK);
                scalePaint.setTextSize(scaleTextSize);

                for (int i = 0; i < numOfScales; i++) {
                    Integer scaleX = Math.round(viewWidth * 0.015f);
                    // Labels step up from Y_POS by a fifth of the view height: a height of 400
                    // gives Y_POS 372 and steps of 80.
                    Integer scaleY = Y_POS - ((viewHeight / numOfScales) * i);
                    double scaleValue;

                    if(i == 0){
                        scaleValue = 0;
                    }else if(i == (numOfScales-1)){
                        scaleValue = maxValue;
                    }else{
                        scaleValue = maxValue * ((double)i/(numOfScales-1));

                        // Tick marks are drawn only for the three middle labels.
                        int Y_SCALE_LINE_LENGTH = (int) (viewWidth * 0.01);
                        canvas.drawLine(Y_SCALE_X_START, scaleY, Y_SCALE_X_START + Y_SCALE_LINE_LENGTH, scaleY, guideLinesPaint);
                    }

                    // %.0f rounds to whole numbers, so a maximum of 10 is labeled 0, 3, 5, 8, 10,
                    // because 2.5 and 7.5 round up.
                    String formatThingy = "%.0f";
                    // The top label is pinned just below the axis top instead of at its stepped
                    // position, and the bottom label moves 10 px down to sit beside the baseline.
                    if(i == (numOfScales-1)){
                        scaleY = Y_SCALE_Y_START + 4;
                    }

                    if(i == 0){
                        scaleY = scaleY + 10;
                    }

                    canvas.drawText(String.format(formatThingy, scaleValue), scaleX, scaleY + 4, scalePaint);
                }
            }

            paint.setColor(Color.parseColor("#00BFE2"));
            paint.setStrokeWidth(X_WIDTH);

            int graphYPos = Y_POS;
            // In landscape-like views narrower than 1000 px, the baseline is raised to 97%: a
            // Y_POS of 372 becomes 361.
            if(viewWidth >= viewHeight && viewWidth <  1000){
                graphYPos = Math.round(graphYPos * 0.97f);
            }

            // Integer division: with a width of 300, the bar width is 63, the gap is 42, and bar
            // centers sit at 90 and 195.
            int X_GAP = (X_WIDTH/3)*2; //gap of two thirds of the bar width

            Integer lilCounter = 0;
            for (int i = 0; i < dataArray.length; i++) {
                //bars are drawn from the last value to the first
                int index = dataArray.length-1-i;
                //Get the percentage: actual value / max height
                float percent = ((float) dataArray[index] / maxValue);
                //Get the actual line length from the maximum possible height
                float height = percent * MAX_HEIGHT;

                // Each bar is a vertical line whose stroke width is X_WIDTH, so it is centered on
                // x1. Heights are the value's share of maxValue times MAX_HEIGHT: a value of 4
                // against 8 fills half. dataArray[1] is drawn on the left and dataArray[0] on the
                // right.
                float x1, y1, x2, y2;
                //set pt 1 start X pos
                x1 = INITIAL_X + (lilCounter * (X_WIDTH + X_GAP));

                //bottom of graph
                y1 = graphYPos;

                //set pt 2 end X pos
                x2 = INITIAL_X + (lilCounter * (X_WIDTH + X_GAP));

                //top of column measured as ending y-pos.
                y2 = graphYPos - height;

                //prevent line from disappearing when the value is zero
                if(y1 == y2){
                    // The stub extends 2 px below the baseline.
                    y2 = y2 + 2;
                }

                // Index 0 is drawn blue and index 1 orange, so the right bar is blue and the left
                // bar orange.
                if((index % 2) == 0){
                    paint.setColor(Color.parseColor("#00BFE2"));
                }else{
                    paint.setColor(Color.parseColor("#F3582C"));
                }

                canvas.drawLine(x1, y1, x2, y2, paint);

                lilCounter++;

            }
        }

        /**
         * Stores the flag and a column count of 21 or 7.
         */
        public void setDetailGraph(Boolean graphBool){
            detailGraph = graphBool;

            if(detailGraph){
                graphColumns = 21;
            }else{
                graphColumns = 7;
            }
        }

        /**
         * Records the new size and requests a redraw.
         */
        @Override
        protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
            super.onSizeChanged(xNew, yNew, xOld, yOld);
            viewWidth = xNew;
            viewHeight = yNew;
            invalidate();
        }

        /**
         * Requires a non-empty array, since it starts from array[0]. Returns the largest element,
         * floored at 8: {3, 5} gives 8 and {12, 5} gives 12, so small values still draw against a
         * 0 to 8 scale.
         */
        public int getMaxValue(int[] array) {
            int maxValue = array[0];
            for (int i = 1; i < array.length; i++) {
                if (array[i] > maxValue) {
                    maxValue = array[i];
                }
            }

            //Default values to be used when no data is present.
            if(maxValue < 8){
                maxValue = 8;
            }

            return maxValue;
        }
    }

}
