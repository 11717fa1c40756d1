/*
 * Keeps per-day step goals, challenge dates and achievement flags in SharedPreferences, and
 * derives the user's day and week within a three-week challenge. Goals live in GoalData under
 * yyyy-MM-dd keys, daily step counts in LogData under the same keys, and dates, flags and totals
 * in Prefs. resetChallengeBasedOnDate clears a 30-day window, then writes one goal at the start of
 * each of three weeks. getStepsGoal fills the days between by searching back to the nearest stored
 * goal, stopping at systemLastDate. The achievement scan walks every day of LogData and raises a
 * notification the first time each flag is set; static helpers cover date arithmetic, stream
 * reading and connectivity.
 */
package com.oblanex.justdrinkwater;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Utility{
	/**
	 * Preference file names: PREFS holds challenge dates, the goal setting, the first-log date,
	 * achievement flags and totals, GOALDATA maps day keys to goals, and LOGDATA maps day keys to
	 * step counts; the achievement scan opens the same files by literal name.
	 */
	public static final String PREFS = "Prefs";
	public static final String GOALDATA = "GoalData";
	public static final String LOGDATA = "LogData";

	Context context;
	SimpleDateFormat dateFormat;
	Boolean inChallenge;


	/** CONSTRUCTORS **/
	public Utility(Context newContext){
		context = newContext;
		inChallenge = false;
		// This day-only pattern is the key format for GoalData and for stored dates, so formatting
		// and then parsing a Date drops its time of day.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	}


	/** ACCESSORS **/

	public Date getSystemLastDate()
	{
    	// Returns the earliest day that getStepsGoal will search back to.
    	SharedPreferences prefsData = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	Date date = null;
		try {
	    	String stringLastDate = prefsData.getString("systemLastDate", "");
	    	// An unset value becomes the day 30 days before now and is saved; later calls parse it
	    	// back at midnight, while this first call returns it with the current time of day. A
	    	// parse failure gives the same 30-day default but does not save it.
	    	if (stringLastDate.equals("")){
	    		// default to 30 days ago
	    		 date = addDays(new Date(), -30);
	    		 SharedPreferences.Editor prefsEditor = prefsData.edit();
		         prefsEditor.putString("systemLastDate", dateFormat.format(date));
		         prefsEditor.commit();
	    	}
	    	else{
	    		date = dateFormat.parse(stringLastDate);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("ERROR systemLastDate", e.toString());
			// if any issues, just get default of 30 days ago
    		 date = addDays(new Date(), -30);
		}
    	return date;
	}


	/** CHALLENGE RELATED **/
	public void resetChallengeBasedOnDate(Date sentStartDate){
		// Default week goals of 5000, 7500 and 10000 steps.
		resetChallengeBasedOnDate(sentStartDate, 5000, 7500, 10000);
	}

	/** CHALLENGE RELATED **/
	public void resetChallengeBasedOnDate(Date sentStartDate, Integer week1, Integer week2, Integer week3){
		SharedPreferences prefsData = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefsData.edit();
		
		// Clearing first removes goals left by an earlier challenge in the 30 days from the start.
		// This call also writes challengeStartDate and may move systemLastDate back, so the put
		// below repeats that write.
		this.clearGoalsForwardFromDate(sentStartDate);
        
        prefsEditor.putString("challengeStartDate", dateFormat.format(sentStartDate));
        prefsEditor.commit();

		// Goals are stored only on the first day of each week. For example, a request for start+9
		// has no key of its own and finds the week-2 goal at start+7.
		this.setStepsGoal(sentStartDate, week1);
		this.setStepsGoal(Utility.addDays(sentStartDate, 7), week2);
		this.setStepsGoal(Utility.addDays(sentStartDate, 14), week3);
	}

	/** CHALLENGE RELATED **/
	public void setStepsGoal(int goal){
		// Only the calendar day of this moment matters, because the key is formatted with
		// dateFormat.
		Date setDate = new Date();
		this.setStepsGoal(setDate, goal);
	}

	/** CHALLENGE RELATED **/
	public void setStepsGoal(Date setDate, int goal){
		SharedPreferences goalData = context.getSharedPreferences(GOALDATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor goalEditor = goalData.edit();

        // A second call for the same day overwrites that day's goal.
        String goalStrDate = dateFormat.format(setDate);
        goalEditor.putInt(goalStrDate, goal);

        goalEditor.commit();
	}

	/** CHALLENGE RELATED **/
	public void clearGoalsForward(){
		try {
			// Formatting and then parsing gives today at midnight, so clearing starts at today's
			// key.
			Date challengeStartDate = dateFormat.parse(dateFormat.format(new Date()));
			this.clearGoalsForwardFromDate(challengeStartDate);
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("ERROR clearGoalsForward", e.toString());
		}
	}

	/** CHALLENGE RELATED **/
	public void clearGoalsForwardFromDate(Date fromDate){
		SharedPreferences goalData = context.getSharedPreferences(GOALDATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor goalEditor = goalData.edit();
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();

        // getSystemLastDate may commit a default value to Prefs before this editor commits.
        Date lastSystemLogDate = this.getSystemLastDate();
        // Moving the bound back lets getStepsGoal's backward search reach the start-day goal
        // instead of stopping early at the old bound and using the default.
        if (fromDate.before(lastSystemLogDate)){
        	// if setting challenge before earliest date, change earliest date to challenge start date
        	prefsEditor.putString("systemLastDate", dateFormat.format(fromDate));
        }

        // Removes 30 consecutive keys, fromDate through fromDate+29, which covers the three goal
        // days written by resetChallengeBasedOnDate; keys after that are kept.
        for (int dayCount = 0; dayCount <= 29; dayCount++){
        	Date cursorDate = Utility.addDays(fromDate, dayCount);
        	goalEditor.remove(dateFormat.format(cursorDate));
        }

        // Prefs is committed before GoalData, each with its own editor.
        prefsEditor.putString("challengeStartDate", dateFormat.format(fromDate));
        prefsEditor.commit();
        goalEditor.commit();
	}




	/** STATIC METHODS **/

	public static StringBuilder inputStreamToString(InputStream inputStream) {
		// Lines are joined with their line breaks dropped, so "a\nb" yields "ab". On an
		// IOException the trace is printed and the text read so far is returned.
		StringBuilder answer = new StringBuilder();
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream));
		try {
			for (String line = reader.readLine(); line != null; line = reader
					.readLine())
				answer.append(line);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return answer;
	}
	
	public static Date addDays(Date date, int days)
    {
        // Uses the default time zone's calendar, so the local time of day is kept across
        // daylight-saving changes; a negative count moves back.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        return cal.getTime();
    }
	
	public static Date truncateToDate(Date d) {
	    // A java.sql.Date is returned as is, without truncation.
	    if (d instanceof java.sql.Date) {
	        return d;
	    }
	    // Clones so the caller's Date stays unchanged. The deprecated setters zero the local hour,
	    // minute and second, and the division drops milliseconds, so 14:35:12.789 becomes
	    // 00:00:00.000 of the same day.
	    d = (Date) d.clone();
	    d.setHours(0);
	    d.setMinutes(0);
	    d.setSeconds(0);
	    d.setTime((d.getTime() / 1000) * 1000);
	    return d;
	}
	
	public static long daysBetween(Date startDay, Date lastDay) {
	    // Both ends are truncated to local midnight, then rounded to the nearest whole day, so a
	    // day made shorter or longer by a daylight-saving hour still counts as one day.
	    final int SECONDS_PER_DAY = 60 * 60 * 24;
	    long seconds = (truncateToDate(startDay).getTime() / 1000);
	    long lastSeconds = (truncateToDate(lastDay).getTime() / 1000);
	    seconds = lastSeconds - seconds;
	    // Example: 47 hours is 169200 s, plus 43200 is 212400, and dividing by 86400 gives 2. For
	    // -47 hours, -212400/86400 also gives -2, because Java division truncates toward zero.
	    if (seconds >= 0) {
	        seconds += (SECONDS_PER_DAY / 2);
	    } else {
	        seconds -= (SECONDS_PER_DAY / 2);
	    }
	    return seconds / SECONDS_PER_DAY;
	}
	

	/** CHALLENGE RELATED **/
	public int getStepsGoal(){
		// Goal for today's calendar day.
		return this.getStepsGoal(new Date());
	}

	/** CHALLENGE RELATED **/
	public int getStepsGoalbyString(String goalByStringForDate){
		Date goalDate = new Date();
		try {
			// If the string fails to parse, goalDate stays the current moment, so today's goal is
			// returned.
			goalDate = dateFormat.parse(goalByStringForDate);
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("ERROR", e.toString());
		}
		return this.getStepsGoal(goalDate);
	}
	
	/** CHALLENGE RELATED **/
	public int getStepsGoal(Date goalForDate){
		// Tries the exact day key first; a missing, zero or negative value counts as no goal.
		SharedPreferences goalData = context.getSharedPreferences(GOALDATA, Context.MODE_PRIVATE);
		String goalStrDate = dateFormat.format(goalForDate);
		int goalValue = goalData.getInt(goalStrDate, 0);
		Boolean testMsgs = false;
		Boolean goalFound = false;
		
		// Walks back one day at a time and returns the first positive stored goal. For example,
		// with goals at S and S+7, a request for S+9 probes S+8 and then S+7, and returns the goal
		// stored at S+7.
		if (goalValue <= 0){
			Date cursorDate = goalForDate;
			int counter = 0;
			do {
				if (goalFound){
					goalValue = 5000;
					break;
				}
				counter++;
				Date tmpDate = Utility.addDays(cursorDate, (counter * -1));
				String tmpStrDate = dateFormat.format(tmpDate);
				
				goalValue = goalData.getInt(tmpStrDate, 0);
				if (testMsgs) Log.v("PASS", (tmpStrDate + " : " + Integer.toString(goalValue) + "passed"));

				if (goalValue > 0){
					goalFound = true;
					if (testMsgs) Log.v("GOOD!", (tmpStrDate + " : " + Integer.toString(goalValue)));
					break;
				}
				
				// The bound is read again on each step. Once the probed day is before
				// systemLastDate, the walk ends with 5000, which keeps it finite.
				Date lastDate = getSystemLastDate();
				if (testMsgs) Log.v("LAST", (tmpStrDate + " : " + Integer.toString(goalValue) + lastDate.toString()));
				
				if (tmpDate.before(lastDate)){
					goalFound = true;
					goalValue = 5000; // default
					if (testMsgs) Log.v("DEFAULT", (tmpStrDate + " : " + Integer.toString(goalValue) + " (before last date) "));
					break;
				}
			}
			while (goalValue <= 0);
		}
		else{
			if (testMsgs) Log.v("ERROR", (goalStrDate + " : " + Integer.toString(goalValue)));	
		}
		return goalValue;
	}
	
	/** CHALLENGE RELATED **/
	public Date getChallengeStartDate(){
    	Date date;
		try {
	    	SharedPreferences prefsData = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	    	// An unset start date gives today at midnight; a parse failure gives the current
	    	// moment with its time of day.
	    	String challengeStartDate = prefsData.getString("challengeStartDate", "");
	    	if (challengeStartDate.equals("")){
	    		date = dateFormat.parse(dateFormat.format(new Date()));
	    	}
	    	else{
	    		date = dateFormat.parse(challengeStartDate);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("ERROR", e.toString());
			date = new Date();
		}
    	return date;
	}
	
	/**
     * Fork a background task to do some work.
     */
    public void checkAchievementsInBackground() {
    	// Runs AchievementCheckTask on a worker thread; that task only sends the data_update
    	// broadcast below.
    	new AchievementCheckTask().execute();
    }
    
    /*
     * Notify other parts of app that data has changed.
     */
    public void sendBroadcast(){
    	// Only receivers registered through LocalBroadcastManager for action "data_update" in this
    	// process get this.
    	Intent intent = new Intent("data_update");
        intent.putExtra("message", "Achievements Updated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
/*** CHECK FOR ALL THE ACHIEVEMENTS ***/
 public void checkForAchievements_STEPUP() {

		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Rebuilds achievements from the whole of LogData. Each award checks its "achievementN"
		// flag in Prefs, sets and commits it, then notifies, so each achievement is shown at most
		// once.
		SharedPreferences logData = context.getSharedPreferences("LogData", Context.MODE_PRIVATE);
         SharedPreferences prefsData = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);

         String firstLog = prefsData.getString("firstLog", "");

         SharedPreferences.Editor preferencesEditor = prefsData.edit();

         Map<String,?> keys = logData.getAll();

         Boolean startAchievementChecks = false;

         // Any LogData entry grants achievement0 once and, if no firstLog is stored yet, records
         // today as firstLog.
         if (!keys.isEmpty()){
             // first level achievement of getting a log entry
             if (!prefsData.getBoolean("achievement0", false)){
                 preferencesEditor.putBoolean("achievement0", true);

				/* if no firstLog has been saved yet, today is saved as the first log date */
                 firstLog = prefsData.getString("firstLog", "");
                 if (firstLog.equals("")){
                     Calendar calendar = Calendar.getInstance();
                     String strDate = sdf.format(calendar.getTimeInMillis());
                     preferencesEditor.putString("firstLog", strDate);
                 }

                 preferencesEditor.commit();
                 showAchievementNotification(0);
             }

             startAchievementChecks = true;

         }

		/* achievement 11, more than 62 logs */
         if (keys.size() > 62){
             if (!prefsData.getBoolean("achievement11", false)) {
                 preferencesEditor.putBoolean("achievement11", true);
                 preferencesEditor.commit();
                 showAchievementNotification(11);
             }
         }

         /** Date and time operations **/
         Calendar today = Calendar.getInstance();
         Calendar loopDate = Calendar.getInstance();

         // The scan starts at this fixed day and moves forward one day at a time while today,
         // which carries the current time, is after loopDate, so today's key is included.
         String oldTime = "2014-01-01";
         try {
             loopDate.setTimeInMillis(sdf.parse(oldTime).getTime());
         } catch (ParseException e) {
             // Do nothing
         }

         // The streak and 21-day checks compare against the single "goal" setting in Prefs
         // (default 5000), not the per-day GoalData goals.
         int stepsToMeet = prefsData.getInt("goal", 5000);
         int achievementRun = 0;
         int totalLogs = 0;
         int totalLogsGoalMet = 0;

         Boolean missedDay = false;
         Boolean missedDayThenDay = false;
         Boolean firstTwentyOne = false;
         int firstTwentyOneLogs = 0;
         int firstTwentyOneLogsMetGoal = 0;
         
         if (startAchievementChecks) {
             while (today.after(loopDate)) {
                 String loopDateString = sdf.format(loopDate.getTimeInMillis());
                 int numStepsForDay = logData.getInt(loopDateString, 0);
                 // totalLogs counts every calendar day walked, logged or not; totalLogsGoalMet
                 // counts days with any positive steps.
                 totalLogs++;

                 // count days with any steps logged
                 if (numStepsForDay > 0) {
                     totalLogsGoalMet++;
                 }
                 
                 // track the first 21 days starting from the first log
                 if (firstLog.equals(loopDateString)){
                     firstTwentyOne = true;
                 }
                 if (firstTwentyOne) {
                     firstTwentyOneLogs++;
                     if (numStepsForDay >= stepsToMeet){
                         firstTwentyOneLogsMetGoal++;
                     }
                     if (firstTwentyOneLogs >= 19) {
                         if (!prefsData.getBoolean("achievement6", false)) {
                             preferencesEditor.putBoolean("achievement6", true);
                             preferencesEditor.commit();
                             showAchievementNotification(6);
                         }
                     }
                     if (firstTwentyOneLogs >= 21){
                         if (firstTwentyOneLogsMetGoal >= 21) {
                             if (!prefsData.getBoolean("achievement8", false)) {
                                 preferencesEditor.putBoolean("achievement8", true);
                                 preferencesEditor.commit();
                                 showAchievementNotification(8);
                             }
                         }
                         firstTwentyOne = false;
                     }
                 }
                 
                 // is consecutive number of days where goal is met
                 if (numStepsForDay >= stepsToMeet) {
                     achievementRun++;
                     // A goal day after a broken run sets missedDayThenDay, which grants
                     // achievement10 after the scan.
                     if (missedDay){
                         missedDayThenDay = true;
                     }
                     
                     if (achievementRun >= 5){
                         if (!prefsData.getBoolean("achievement1", false)){
                             preferencesEditor.putBoolean("achievement1", true);
                             preferencesEditor.commit();
                             showAchievementNotification(1);
                         }
                     }
                     
                     if (achievementRun >= 10){
                         if (!prefsData.getBoolean("achievement2", false)){
                             preferencesEditor.putBoolean("achievement2", true);
                             preferencesEditor.commit();
                             showAchievementNotification(2);
                         }
                     }
                     
                     if (achievementRun >= 15){
                         if (!prefsData.getBoolean("achievement3", false)){
                             preferencesEditor.putBoolean("achievement3", true);
                             preferencesEditor.commit();
                             showAchievementNotification(3);
                         }
                     }

                     if (achievementRun >= 18){
                         if (!prefsData.getBoolean("achievement4", false)){
                             preferencesEditor.putBoolean("achievement4", true);
                             preferencesEditor.commit();
                             showAchievementNotification(4);
                         }
                     }

                     if (achievementRun >= 22){
                         if (!prefsData.getBoolean("achievement9", false)){
                             preferencesEditor.putBoolean("achievement9", true);
                             preferencesEditor.commit();
                             showAchievementNotification(9);
                         }
                     }

                     if (achievementRun >= 90){
                         if (!prefsData.getBoolean("achievement12", false)){
                             preferencesEditor.putBoolean("achievement12", true);
                             preferencesEditor.commit();
                         	showAchievementNotification(12);
                         }
                     }

                     if (achievementRun >= 180){
                         if (!prefsData.getBoolean("achievement13", false)){
                             preferencesEditor.putBoolean("achievement13", true);
                             preferencesEditor.commit();
                         	showAchievementNotification(13);
                         }
                     }

                     if (achievementRun >= 270){
                         if (!prefsData.getBoolean("achievement14", false)){
                             preferencesEditor.putBoolean("achievement14", true);
                             preferencesEditor.commit();
                         	showAchievementNotification(14);
                         }
                     }

                     if (achievementRun >= 365){
                         if (!prefsData.getBoolean("achievement15", false)){
                             preferencesEditor.putBoolean("achievement15", true);
                             preferencesEditor.commit();
                         	showAchievementNotification(15);
                         }
                     }
                 } 
                 else
                 {
                     // missedDay is set only when a run of at least one goal day ends; missed days
                     // before the first goal day do not count.
                     if (achievementRun > 0){
                         missedDay = true;
                     }
                     achievementRun = 0;
                 }

                 loopDate.add(Calendar.DAY_OF_YEAR, 1);
             }
             
             if (missedDayThenDay){
                 if (!prefsData.getBoolean("achievement10", false)){
                     preferencesEditor.putBoolean("achievement10", true);
                     preferencesEditor.commit();
                     showAchievementNotification(10);
                 }
             }

			int totalSteps = 0;

			// adds up all the steps that have ever been recorded
			Set set = logData.getAll().entrySet();
			// Obtain an Iterator for the entries Set
			Iterator i = set.iterator();
			// Iterate through HashMap entries(Key-Value pairs)
			while(i.hasNext()){
				Map.Entry me = (Map.Entry)i.next();
				totalSteps = totalSteps + logData.getInt((String) me.getKey(), 0);
			}

			int theHeight = 67;

			// achievement 5, total steps cover a marathon distance (26.2 miles)
			if (totalSteps >= ((63360 / (theHeight * 0.413)) * 26.2)){
				if (!prefsData.getBoolean("achievement5", false)){
					preferencesEditor.putBoolean("achievement5", true);
					preferencesEditor.commit();
					showAchievementNotification(5);
				}
			}

			// longer cumulative distances, in miles
			if (totalSteps >= (63360 / (theHeight * 0.413)) * 2462){
				if (!prefsData.getBoolean("achievement16", false)){
					preferencesEditor.putBoolean("achievement16", true);
					preferencesEditor.commit();
					showAchievementNotification(16);
				}
			}

			if (totalSteps >= (63360 / (theHeight * 0.413)) * 13273){
				if (!prefsData.getBoolean("achievement17", false)){
					preferencesEditor.putBoolean("achievement17", true);
					preferencesEditor.commit();
					showAchievementNotification(17);
				}
			}


         // The number of days walked by the scan is saved in Prefs as "totalLogs".
         if (totalLogs > 0) {
             preferencesEditor.putInt("totalLogs", totalLogs);
             preferencesEditor.commit();
         }
         }
     }


    public void showAchievementNotification(int achievementNum){
		Calendar cal = Calendar.getInstance();
		
		// Each names_array entry must hold a title and text separated by '|'; without the
		// separator, nameSep[1] throws ArrayIndexOutOfBoundsException.
		String[] NAMES_ARR = context.getResources().getStringArray(R.array.names_array);

		String[] nameSep = NAMES_ARR[achievementNum].split("\\|");
		
		/** FLURRY VARS **/
		String event = "Achievement " + Integer.toString(achievementNum) + " earned";
		// Records an analytics event named after the number, e.g. "Achievement 5 earned".
		FlurryAgent.logEvent(event);

        // Used as the request code, the number keeps each achievement's PendingIntent distinct.
        // Used as the notification id, a repeat of the same number replaces the earlier
        // notification.
        int requestID = achievementNum;

        Intent intent = new Intent(context, MainActivity.class);

        PendingIntent pi = PendingIntent.getActivity(context, requestID, intent, 0);

		// The image is looked up as drawable "achievements<number>" in package com.oblanex.stepup.
		String imageName = "achievements" + achievementNum;
        // getIdentifier returns 0 when that package has no drawable with this name.
        int resID = context.getResources().getIdentifier(imageName , "drawable", "com.oblanex.stepup");
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), resID);

     	NotificationCompat.Builder notBuilder = new NotificationCompat.Builder (context).setTicker ("Step-Up").setSmallIcon(R.drawable.ic_launcher)
     		.setLargeIcon(largeIcon)
            .setWhen(cal.getTimeInMillis())
            .setContentTitle(nameSep[0])
            .setContentText(nameSep[1])
            .setContentIntent(pi);

     	Notification note = notBuilder.build();

     	NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    	manager.notify(achievementNum, note);
	}

	/** CHALLENGE RELATED **/
	public int[] getDayAndWeekOfChallenge(){
		// Returns {in-challenge flag, day of week, week number, daysToChallenge}; the flag is 1
		// only when the start date is 0 to 20 days ago.
		int dayOfWeekOfChallenge = 1;
		int weekOfChallenge = 1;
		int daysToChallenge = 0;
		Date challengeDate = getChallengeStartDate();
		int interval = (int) daysBetween(challengeDate, new Date());

		// Outside the three weeks, day and week are computed arithmetically. Interval 23 gives day
		// 3 and week 4. Interval -3 gives day -2, since Java's % keeps the sign, and week
		// floor(-0.43)+1 = 0.
		if (interval >= 21 || interval < 0){
			dayOfWeekOfChallenge = (interval % 7) + 1;
			weekOfChallenge = (int) Math.floor(interval/7f) + 1;
			daysToChallenge = interval;
			
			int[] dayAndWeek = {0, dayOfWeekOfChallenge, weekOfChallenge, daysToChallenge};
			return dayAndWeek;
		}

		int tmpInt = interval;

		// Inside the challenge, interval 9 gives week 2, day 3, and interval 16 gives week 3, day
		// 3. daysToChallenge is set only in week 1, e.g. interval 4 returns {1, 5, 1, 4}; in weeks
		// 2 and 3 it stays 0.
		if (tmpInt > 6){
			// second week
			if (tmpInt > 13){
				// third week
				weekOfChallenge = 3;
				tmpInt = tmpInt - 14;
				dayOfWeekOfChallenge = tmpInt + 1;
			}
			else{
				weekOfChallenge = 2;
				tmpInt = tmpInt - 7;
				dayOfWeekOfChallenge = tmpInt + 1;
			}
		}
		else{
			daysToChallenge = tmpInt;
			dayOfWeekOfChallenge = tmpInt + 1;
		}

		int[] dayAndWeek = {1, dayOfWeekOfChallenge, weekOfChallenge, daysToChallenge};
		return dayAndWeek;
	}
	
	public static boolean isOnline(Context context){
		// True only when an active network exists and is connected or connecting; no active
		// network (null) gives false.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
	}

	private class AchievementCheckTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Utility.this reaches the enclosing instance; doInBackground runs on AsyncTask's
			// worker thread.
			Utility.this.sendBroadcast();
			return null;
		}
	}
}
