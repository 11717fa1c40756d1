/*
 * A screen where the user picks a day on a date picker and an amount on a spinner, then stores
 * that amount in the "LogData" preferences under a yyyy-MM-dd key. onCreateView chooses the
 * spinner list from the "unit" preference, reads the stored amount for the shown day and
 * preselects it. Changing the date reloads that day's stored value. After the first spinner
 * callback, each pick saves at once. The Log button saves, calls two MainActivity methods and
 * switches to tab 0. Each save can also unlock achievements kept in "Prefs".
 */
package com.oblanex.justdrinkwater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogTab extends Fragment implements View.OnClickListener, android.widget.AdapterView.OnItemSelectedListener {

	private static final String TAG = "LogTab";
	/**
	 * Amount written by logValueInSettings. In cups mode each spinner position is 0.5, otherwise
	 * 0.2, so a stored value maps back to a position by multiplying by 2 or 5.
	 */
	float selectedCups;
	DatePicker theDatePicker;
	Button buttonPushCups;
	Spinner spinner;
	String unitOfMeasure = "cups";
	TextView cupsLabel;
	/**
	 * Counts spinner selection callbacks. The first one does not save; it only reapplies
	 * spinnerSelection.
	 */
	int spinnerFixer = 0;
	/**
	 * Position computed from the stored value, kept uncapped, for the first selection callback to
	 * reapply; that callback then resets it to 0.
	 */
	int spinnerSelection = 0;
	public static final String PREFS = "Prefs";
	public static final String MED_FONT = "Roboto-Medium.ttf";
	public static final String BOLD_FONT = "Roboto-Bold.ttf";
	/**
	 * Key format for each day in "LogData", shared with the date listener.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	public LogTab(){

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

	    // Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.logtab_layout, container, false);
		buttonPushCups = (Button) v.findViewById(R.id.button3);
		buttonPushCups.setOnClickListener(this);
		theDatePicker = (DatePicker) v.findViewById(R.id.datePicker1);
		spinner = ((Spinner) v.findViewById(R.id.spinnerChickenDinner));
		cupsLabel = (TextView) v.findViewById(R.id.cupsLabel);
		final SharedPreferences prefs = getActivity().getSharedPreferences(PREFS, Activity.MODE_PRIVATE); 
		unitOfMeasure = prefs.getString("unit", "cups");
		spinnerFixer = 0;
		ArrayAdapter<CharSequence> adapter;
		if (unitOfMeasure.equals("cups")){
			adapter = ArrayAdapter.createFromResource(getActivity(),
						R.array.cups_array, android.R.layout.simple_spinner_item);
			cupsLabel.setText("cups");
		}else{
			adapter = ArrayAdapter.createFromResource(getActivity(),
					R.array.milliliters_array, android.R.layout.simple_spinner_item);
			cupsLabel.setText("mL");
		}
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		Calendar theCal = Calendar.getInstance();
		int year = theCal.get(Calendar.YEAR);
		int monthOfYear = theCal.get(Calendar.MONTH);
		int dayOfMonth = theCal.get(Calendar.DAY_OF_MONTH);
		theDatePicker.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {
				@SuppressWarnings("deprecation")
				@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The deprecated Date constructor takes the year minus 1900 and a zero-based
					// month, which matches the picker's month. The picker's getters are read here
					// instead of the callback arguments.
					Date realDate = new Date(theDatePicker.getYear() - 1900, theDatePicker.getMonth(), theDatePicker
							.getDayOfMonth());
					String dateString = sdf.format(realDate);
					SharedPreferences settings = getActivity().getSharedPreferences(
							"LogData", 0);
					// A day with nothing stored reads as 0, which selects position 0.
					float thisDateInfo = settings.getFloat(dateString, 0);
					int spinnerPos;
					if (unitOfMeasure.equals("cups")){
						// Example in cups mode: a stored 1.5 gives round(3.0) = 3. In mL mode a
						// stored 0.6 gives round(3.0) = 3.
						spinnerPos = Math.round(thisDateInfo * 2);
					}else{
						spinnerPos = Math.round(thisDateInfo * 5);
					}
					spinner.setSelection(spinnerCheck(spinnerPos), true);
					spinnerSelection = spinnerPos;
					selectedCups = thisDateInfo;
				}
			});
		// Same lookup as the date listener, run once for the date the picker shows at creation.
		Date realDate = new Date(theDatePicker.getYear() - 1900, theDatePicker.getMonth(), theDatePicker
						.getDayOfMonth());
		String dateString = sdf.format(realDate);
		SharedPreferences settings = getActivity().getSharedPreferences(
				"LogData", 0);
		float thisDateInfo = settings.getFloat(dateString, 0);
		int spinnerPos;
		if (unitOfMeasure.equals("cups")){
			spinnerPos = Math.round(thisDateInfo * 2);
		}else{
			spinnerPos = Math.round(thisDateInfo * 5);
		}
		spinner.setOnItemSelectedListener(this);
		spinner.setSelection(spinnerCheck(spinnerPos), true);
		spinnerSelection = spinnerPos;
		// the Log button saves the shown day's own amount until another one is chosen
		selectedCups = thisDateInfo;
		
		// Touching the background hides the keyboard. Returning false leaves the touch for other
		// handlers.
		v.findViewById(R.id.logParent).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                    	hideSoftKeyboard(getActivity());
                        return false;
                    }
                });
		final Typeface MedType = Typeface.createFromAsset(getActivity().getAssets(), MED_FONT);
		final Typeface BoldType = Typeface.createFromAsset(getActivity().getAssets(), BOLD_FONT);
		TextView textRec = (TextView) v.findViewById(R.id.textDaily);
		textRec.setText(Html.fromHtml("<font color=#EC2A74>Enter Daily Total</font>"));
		textRec.setTypeface(BoldType);
	    return v;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		FlurryAgent.logEvent("Log");
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		// Saves before switching tabs, so tab 0 is shown after the write is committed.
		if (v.equals(buttonPushCups)){
			Date realDate = new Date(theDatePicker.getYear() - 1900, theDatePicker.getMonth(), theDatePicker
					.getDayOfMonth());
			logValueInSettings(selectedCups, realDate);
			((MainActivity) getActivity()).triggerEGH();
			((MainActivity) getActivity()).switchToTab(0);
		}
	}
	
	/**
	 * Writes the amount under the day's key and then checks the first-log, reminder and early-bird
	 * rules. The stored amount is the selectedCups field; every caller here passes that same field
	 * as val.
	 */
	public void logValueInSettings(float val, Date logDate){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = sdf.format(logDate);
		SharedPreferences settings = getActivity().getSharedPreferences(
				"LogData", 0);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putFloat(dateString, selectedCups);
		
		// commit writes synchronously, so the value is stored before the achievement checks below
		// read "Prefs".
		preferencesEditor.commit();
		
		SharedPreferences prefs = getActivity().getSharedPreferences(
				PREFS, 0);			
		// Only the first log ever sets achievement0. It also records that log's day as "firstLog"
		// and tells the activity to show achievement 0.
		Boolean firstLog = prefs.getBoolean("achievement0", false);
		if (firstLog == false){
			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putBoolean("achievement0", true);
			prefsEdit.putString("firstLog", dateString);
			prefsEdit.commit();	
			((MainActivity) getActivity()).showAchievementNotification(0);
		}
		// When the "logNot" preference is true, logging asks the activity to remove its alarm
		// notification.
		Boolean logNot = prefs.getBoolean("logNot", false);
		if (logNot){
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.removeAlarmNotification();
		}
		// Early bird achievement
		Boolean earlyBird = prefs.getBoolean("achievement7", false);
		Calendar rightNow = Calendar.getInstance();
        int hourOfDay = rightNow.get(Calendar.HOUR_OF_DAY);
		// Granted only when the logged day is today's date and the current hour is 0 to 7. Logging
		// a past day, or logging after 8:00, does nothing.
		if (!earlyBird){
			long currentDate = rightNow.getTimeInMillis();
			SimpleDateFormat sdfActual = new SimpleDateFormat("yyyy-MM-dd");
			String todaysDateActual = sdfActual.format(currentDate);
			if (dateString.equals(todaysDateActual)){
				if (hourOfDay < 8){
					SharedPreferences.Editor prefsActual = prefs.edit();
					prefsActual.putBoolean("achievement7", true);
					prefsActual.commit();	
					((MainActivity) getActivity()).showAchievementNotification(7);
				}
			}
		}	
	}
	
	/**
	 * Caps a position at 40, so a stored value that maps past the list still selects an item.
	 * Example: 45 becomes 40 and 12 stays 12; lower values pass through unchanged.
	 */
	public int spinnerCheck(int spinnerPos){
		int toReturn;
		if (spinnerPos > 40){
			toReturn = 40;
		}else{
			toReturn = spinnerPos;
		}
		return toReturn;
	}
	
	/**
	 * Both buttons only close the dialog. Because it is not cancelable, the user must press one of
	 * them.
	 */
	public void showDialog(String theTitle, String theMessage){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()); 
		alertDialogBuilder.setTitle(theTitle);
		alertDialogBuilder
			.setMessage(theMessage)
			.setCancelable(false)
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			  })
			.setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
 
		AlertDialog alertDialog = alertDialogBuilder.create();// create alert dialog
		alertDialog.show();// show it
	}
	
	public static void hideSoftKeyboard(Activity activity) { 
	    InputMethodManager inputMethodManager =
	        (InputMethodManager) activity.getSystemService(
	            Activity.INPUT_METHOD_SERVICE);
	    View focused = activity.getCurrentFocus();
	    // With no focused view there is no window token to use, so nothing is hidden.
	    if (focused != null) {
	        inputMethodManager.hideSoftInputFromWindow(
	            focused.getWindowToken(), 0);
	    }
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		hideSoftKeyboard(getActivity());
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The first callback after the view is built does not save. If a stored position exists,
		// it is applied again, capped, and then cleared.
		if (spinnerFixer < 1){
			spinnerFixer++;
			if (spinnerSelection != 0){
				spinner.setSelection(spinnerCheck(spinnerSelection), true);
				spinnerSelection = 0;
			}
		}else{
			String selection = parent.getItemAtPosition(pos).toString().trim();
			if (unitOfMeasure.equals("cups")){
				// Example: position 3 gives 1.5 in cups mode, and 3 / 5 = 0.6 in mL mode.
				selectedCups = (float) (pos * 0.5);
			}else{
				selectedCups = pos / 5f;
			}
			Date realDate = new Date(theDatePicker.getYear() - 1900, theDatePicker.getMonth(), theDatePicker
					.getDayOfMonth());
			// Every later pick is stored at once for the picker's current date, without pressing
			// Log.
			logValueInSettings(selectedCups, realDate);
		}
	}
	
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
}
