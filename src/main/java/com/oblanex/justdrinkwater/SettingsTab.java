/*
 * A settings screen fragment that lets the user choose a daily water goal from a dropdown in cups
 * or mL, switch between those units, and set or cancel a daily repeating reminder. Its state is
 * kept in the "Prefs" shared preferences under "unit", "goal", "alarm" and "alarmTime". Choosing a
 * unit calls setCupsOrMl, which stores the unit and calls goalSetup to rebuild the dropdown from
 * the stored goal; picking an item then writes the goal back through onItemSelected. Creating a
 * reminder goes through setupAlarm and getPickerTimeInMillis to schedule a daily AlarmManager
 * broadcast to AlarmHandler, and removeAlarm cancels it by rebuilding the same PendingIntent.
 */
package com.oblanex.justdrinkwater;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class SettingsTab extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	//setup
	public static final String PREFS = "Prefs";
	/**
	 * Holds either "cups" or "mL"; goalSetup and onItemSelected both read it to choose how a
	 * dropdown position maps to a goal value.
	 */
	String unitOfMeasure = "cups";
	private static final String TAG = "SettingsTab";
	
	//fonts
	public static final String MED_FONT =  "Roboto-Medium.ttf";
	public static final String BOLD_FONT =  "Roboto-Bold.ttf";
	
	//dropdowns
	float selectedCups;
	int spinnerFixer = 0;
	
	//interface
	Button buttonCreateReminder;
	Button buttonCheat;
	Button buttonFaq;
	Button buttonEGH;
	Button buttonCancelAlarm;
	TextView alarmMessage;
	TimePicker theTimePicker;
	Spinner spinner;
	TextView cupsLabel;
	ToggleButton cupsToggleCups;
	ToggleButton cupsToggleMl;
	/**
	 * Records the position goalSetup last applied to the dropdown.
	 */
	int spinnerSelection = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is also unregistered in onPause, so it only receives broadcasts between
        // onResume and onPause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastMessage);
    }

	
    @Override
	public void onPause()
	{
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver (broadcastMessage);
	}
	
    
    /**
     * Receives local "data_update" broadcasts while the fragment is resumed and only writes a
     * debug log line.
     */
    private BroadcastReceiver broadcastMessage = new BroadcastReceiver(){
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		Log.d("GRAPH", "Message Received");
    	}
    };

    
    @Override
	public void onResume()
	{
		super.onResume();
		// Runs again on every resume so the picker, the reminder message and the button visibility
		// match the stored alarm, which may have changed while the fragment was away.
		updateTimePicker();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastMessage,
	      		  new IntentFilter("data_update"));
		SharedPreferences prefsData = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		unitOfMeasure = prefsData.getString("unit", "cups");
		// setCupsOrMl writes the unit back and rebuilds the dropdown, so the toggles and the list
		// match the stored unit.
		if(unitOfMeasure.equals("cups"))
		{
			setCupsOrMl(true);
		}
		else
		{
			setCupsOrMl(false);
		}
		
	    goalSetup();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.settingstab_layout, container, false);
		
		//alloc buttons
		
		buttonCreateReminder = (Button)v.findViewById(R.id.button1);
		buttonCreateReminder.setOnClickListener(this);
		
		buttonFaq = (Button)v.findViewById(R.id.button_faq);
		buttonFaq.setOnClickListener(this);
		
		buttonEGH = (Button)v.findViewById(R.id.button_egh);
		buttonEGH.setOnClickListener(this);
		
		buttonCancelAlarm = (Button)v.findViewById(R.id.button2);
		buttonCancelAlarm.setOnClickListener(this);
		
		theTimePicker = (TimePicker)v.findViewById(R.id.timePicker1);
		
		alarmMessage = (TextView)v.findViewById(R.id.alarmMessage);
		
		spinner = (Spinner)v.findViewById(R.id.spinnerChickenDinner);
		
		cupsLabel = (TextView)v.findViewById(R.id.cupsLabel);
	
		//get old alarm data
	
		updateTimePicker();
		
		//cupsToggleCups, cupsToggleMl
		
		cupsToggleCups = (ToggleButton) v.findViewById(R.id.toggle_button_cups);
		 
		cupsToggleMl = (ToggleButton) v.findViewById(R.id.toggle_button_ml);
		// This has to come after the two toggles, the label and the dropdown are bound, because
		// setCupsOrMl and goalSetup use all of them.
		SharedPreferences theData = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		unitOfMeasure = theData.getString("unit", "cups");
		if(unitOfMeasure.equals("cups"))
		{
			setCupsOrMl(true);
		}
		else
		{
			setCupsOrMl(false);
		}

	    goalSetup();
		spinner.setOnItemSelectedListener(this);
		
		//make milliliters or cups toggle buttons work
		
		cupsToggleCups.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView,
	                boolean isChecked) {
	            if(isChecked)
				{
					setCupsOrMl(true);
				}
				else
				{
					setCupsOrMl(false);
				}
	        }
	    });
		
		cupsToggleMl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView,
	                boolean isChecked) {
	            if(isChecked)
				{
					setCupsOrMl(false);
				}
				else
				{
					setCupsOrMl(true);
				}
	        }
	    });
		
		
		// Touching the background hides the soft keyboard. Returning false leaves the touch
		// unconsumed, so normal touch handling still runs.
		v.findViewById(R.id.settingsParent).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyboard(getActivity());
				return false;
			}
		});
		
        Typeface medFont = Typeface.createFromAsset(getActivity().getAssets(), MED_FONT);
        Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), BOLD_FONT);
    
        TextView textGoal = (TextView) v.findViewById(R.id.textGoal);
        // Html.fromHtml lets the heading text carry its own font color.
        textGoal.setText(Html.fromHtml("<font color=#EC2A74>Set Goal</font>"));
        textGoal.setTypeface(boldFont);
	
        TextView textReminder = (TextView) v.findViewById(R.id.textReminder);                
        textReminder.setText(Html.fromHtml("<font color=#0DC0E1> Set Reminder</font>"));        
        textReminder.setTypeface(boldFont);
        
        
		return v;
	}
	
	public void openContentActivity()
	{
        Intent intent = new Intent(getActivity(), ContentPager.class);
        startActivityForResult(intent, 0);
	}
	
public void openEGHActivity()
	{
        Intent intent = new Intent(getActivity(), EGHActivity.class);
        startActivityForResult(intent, 0);
	}

	
	/**
	 * Only one of the create and cancel buttons is ever visible. The reminder message is shown
	 * together with the cancel button.
	 */
	private void toggleDeleteAlarmButton(Boolean alarmSet)
	{
		if(alarmSet)
		{
			buttonCancelAlarm.setVisibility(View.VISIBLE);
			alarmMessage.setVisibility(View.VISIBLE);
			buttonCreateReminder.setVisibility(View.GONE);
		}
		else
		{
			buttonCancelAlarm.setVisibility(View.GONE);
			alarmMessage.setVisibility(View.GONE);
			buttonCreateReminder.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reads the alarm flag and the "HH:mm" string saved by setupAlarm. When a reminder exists, the
	 * picker shows its time and the message shows it in 12-hour form. Otherwise the picker shows
	 * the current time.
	 */
	private void updateTimePicker()
	{
		SharedPreferences prefsData = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);

		//get alarm data
		Boolean alarmSet = prefsData.getBoolean("alarm", false);
		String alarmTime = prefsData.getString("alarmTime", "");
		
		//show or hide delete button
		toggleDeleteAlarmButton(alarmSet);
		
		// The empty-string check skips parsing when the time was cleared by removeAlarm.
		if(alarmSet && !alarmTime.equals(""))
		{
			String [] strParts = alarmTime.split(":");
			int hour = Integer.parseInt(strParts[0]);
			int minute = Integer.parseInt(strParts[1]);
			theTimePicker.setCurrentHour(hour);
			theTimePicker.setCurrentMinute(minute);
			String amOrPm = "am";
			// Converts from 24-hour time. For example, "00:30" gives hour 0, which becomes 12:30
			// am; "13:05" becomes 1:05 pm; and "12:00" becomes 12:00 pm.
			if(hour >= 12)
			{
				hour -= 12;
				amOrPm = "pm";
			}
			if(hour == 0)
			{
				hour = 12;
			}
			alarmMessage.setText("Daily reminder set for " + hour + ":" + String.format("%02d", minute) + " " + amOrPm);
		}
		else
		{
			theTimePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
			theTimePicker.setCurrentMinute(Calendar.getInstance().get(Calendar.MINUTE));
		}
	}
	
	
	private void goalSetup()
	{
		// access the goal data
		 
		 SharedPreferences prefsData = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		 // The goal defaults to 8 when none has been stored. The stored value is read back with
		 // the multiplier of the current unit.
		 float goalValue = prefsData.getFloat("goal", 8);
		 ArrayAdapter<CharSequence> adapter;
		 
		// choose the correct spinner 
		spinnerFixer= 0;
		
		int spinnerPos;
		
		if(unitOfMeasure.equals("cups"))
		 {

			 adapter = ArrayAdapter.createFromResource(getActivity(), R.array.cups_array, android.R.layout.simple_spinner_item);
			 cupsLabel.setText("cups");
			 // Each cups entry is half a cup apart, so a goal of 8 selects position 16. This
			 // mirrors pos * 0.5 in onItemSelected.
			 spinnerPos = Math.round(goalValue * 2);
			 
		 }
		 else
		 {
			 adapter = ArrayAdapter.createFromResource(getActivity(), R.array.milliliters_array, android.R.layout.simple_spinner_item);
			 cupsLabel.setText("mL");
			 // This mirrors pos / 5 in onItemSelected: a stored goal of 2.0 selects position 10.
			 spinnerPos = Math.round(goalValue * 5);
		 }
		 
		// map the spinner
	     adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
	     spinnerSelection = spinnerPos;
	     // A new adapter is set on every call, so switching units replaces the whole list before
	     // the selection is applied.
	     spinner.setAdapter(adapter);
	     spinner.setSelection(spinnerPos, true);
	}
	
	//changes which spinner is shown
	
	
	public void setCupsOrMl(Boolean useCups)
	{
		// Setting both toggles keeps exactly one of them checked, whichever toggle started the
		// change.
		cupsToggleCups.setChecked(useCups);
		cupsToggleMl.setChecked(!useCups);

		SharedPreferences theData = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = theData.edit();
		
		if(useCups)
		{
			unitOfMeasure = "cups";
			preferencesEditor.putString("unit", "cups");
		}
		else
		{
			preferencesEditor.putString("unit", "mL");
			unitOfMeasure = "mL";
		}
		// commit writes synchronously, so goalSetup and any later read of "unit" see the new
		// value. The stored goal is not converted and is reinterpreted by the new unit's position
		// mapping.
		preferencesEditor.commit();
		goalSetup();
	}
	
	public void onClick(View v)
	{
		
		//if set alarm button clicked, parse the time
		if(v.equals(buttonCreateReminder))
		{
			// Clearing focus lets the picker commit a value still being edited before the hour and
			// minute are read.
			theTimePicker.clearFocus();
			int hour = theTimePicker.getCurrentHour();
			int minute = theTimePicker.getCurrentMinute();
			// The alarm is scheduled with the 24-hour hour, before the display conversion below
			// changes it.
			setupAlarm(hour, minute);
			String amOrPm = "am";
			
			if(hour >= 12)
			{
				hour -= 12;
				amOrPm = "pm";
			}
			if(hour == 0)
			{
				hour = 12;
			}
			Toast.makeText(getActivity(),
			"Notification set for: " +   hour + ":" + String.format("%02d",minute) + " " + amOrPm,
					Toast.LENGTH_SHORT).show();
			alarmMessage.setText("Daily reminder set for " + hour + ":" + String.format("%02d", minute) + " " + amOrPm);
		}
		// These are separate checks rather than else-if, but a view can equal at most one of the
		// buttons.
		if(v.equals(buttonCancelAlarm))
		{
			removeAlarm();
			toggleDeleteAlarmButton(false);
		}
		if(v.equals(buttonFaq))
		{
			
			openContentActivity();
		}
		
		if(v.equals(buttonEGH))
		{
			
			openEGHActivity();
			
		}
		
		// fills the last 30 days of the log with random amounts
		if(v.equals(buttonCheat))
		{
			Calendar theCal = Calendar.getInstance();
			Random generator = new Random();
			int rand = 0;
			float rollNum;
			String dateString;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			for(int k = 0; k < 30; k++)
			{
				// The date string is formatted before the calendar steps back, so the loop covers
				// today and the 29 days before it.
				dateString = sdf.format(theCal.getTime());

				
			    // nextInt(36) gives 0 to 35, so rand runs from 4 to 39 and the logged amount from
			    // 2.0 to 19.5 in half-unit steps.
			    rand = generator.nextInt(36) + 4;
			    
			    rollNum = (float) (0.5 * rand);
			    
				SharedPreferences settings = getActivity().getSharedPreferences("LogData", Context.MODE_PRIVATE);

				SharedPreferences.Editor logEditor = settings.edit();

				logEditor.putFloat(dateString, rollNum);

				logEditor.commit();
				
				
				
				theCal.add(Calendar.DAY_OF_YEAR, -1);
				
				
			// On the last pass the date string is 29 days ago, the oldest date written, and it is
			// stored as the first logged day.
			if(k == 29)
				{
				

				//store data on first day logged
				Calendar cal = Calendar.getInstance();
				
				SharedPreferences prefsData = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);

				SharedPreferences.Editor prefsEditor = prefsData.edit();

				prefsEditor.putString("firstLog", dateString);

				prefsEditor.commit();
			}
			
			}
		}
			
	}

	
	private Calendar getPickerTimeInMillis()
	{

		Calendar cal = Calendar.getInstance();
	    // getTime forces the calendar to compute its fields before further fields are set.
	    cal.getTime();
	    
	   
	    int theHour = theTimePicker.getCurrentHour();
	    
	    int whichM = Calendar.AM;

	    // Calendar.HOUR takes a 12-hour value with a separate AM_PM field, so an hour such as 15
	    // is stored as 3 with PM.
	    if(theHour > 12)
	    {
	    	theHour -= 12;
	    	whichM = Calendar.PM;
	    }
	    
	    cal.set(Calendar.HOUR, theHour);
	    cal.set(Calendar.MINUTE, theTimePicker.getCurrentMinute());
	    cal.set(Calendar.AM_PM, whichM);
	    // Zeroing the seconds makes the reminder start at the top of the chosen minute.
	    cal.set(Calendar.SECOND, 0); 
	    Calendar nowCal=Calendar.getInstance();
	    cal.getTime();
	    
	    // a time already passed today fires tomorrow
	    if (cal.getTimeInMillis() < nowCal.getTimeInMillis())
	    {
	     // For example, at 15:00 a picked time of 9:30 would already have passed, so the first
	     // trigger moves to 9:30 the next day.
	     cal.add(Calendar.DAY_OF_YEAR, 1);
	    }
	  
	    
	    return cal;
	}
	

	private String prettyPrintDate(Calendar theDate)
	{
	    // Formats a calendar as a 24-hour date and time string.
	    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	    String strDt = simpleDate.format(theDate.getTime());  
	    
		return strDt;
	}
	
	private void setupAlarm(int hour, int minute)
	{
		SharedPreferences prefsData = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		Boolean alarmSet = prefsData.getBoolean("alarm", false);
	
		//get rid of the existing alarm
		if(alarmSet)
		{
			// Clearing any earlier alarm first means only one daily reminder is scheduled.
			removeAlarm();
		}
		
		AlarmManager alarmManager = 
	      (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
	
	          
	    //set the alarm
	    Intent intent = new Intent(getActivity().getBaseContext(), AlarmHandler.class);

	    // Request code 0 and the explicit AlarmHandler component give this PendingIntent the same
	    // identity that removeAlarm rebuilds. This is how cancel finds it. FLAG_UPDATE_CURRENT
	    // reuses that identity instead of creating a second one.
	    PendingIntent pendingIntent = 
	      PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    Intent theIntent = new Intent(getActivity(), AlarmHandler.class);
	    PendingIntent.getBroadcast(getActivity(), 0, theIntent, 0);
	    
	    // RTC_WAKEUP fires at wall-clock time even when the device is asleep. The alarm then
	    // repeats once a day from that first trigger.
	    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
	      getPickerTimeInMillis().getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		
		//set preferences
	    SharedPreferences.Editor preferencesEditor = prefsData.edit();
	    
	    
	    if(!alarmSet)
	    {
	    	preferencesEditor.putBoolean("alarm", true);
	    	
	    	// The time is stored zero-padded as "HH:mm", the format updateTimePicker splits on the
	    	// colon.
	    	preferencesEditor.putString("alarmTime", String.format("%02d",hour) + ":" + String.format("%02d",minute));
	    	preferencesEditor.commit();
	    	alarmSet = true;
	    }

	    toggleDeleteAlarmButton(alarmSet);
	}
	
	private void removeAlarm()
	{
		AlarmManager alarmManager = 
	      (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		
		//get rid of existing alarm
	    Intent intent = new Intent(getActivity().getBaseContext(), AlarmHandler.class);

	    // Rebuilt with the same target class and request code as in setupAlarm, so the cancel
	    // matches the scheduled broadcast.
	    PendingIntent pendingIntent = 
	      PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    

	    alarmManager.cancel(pendingIntent);
	    

		//set preferences
		SharedPreferences prefsData = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor preferencesEditor = prefsData.edit();
		Boolean alarmSet = prefsData.getBoolean("alarm", false);

	    
	    //do this only if previous alarm exists
	    if(alarmSet)
	    {
	    	preferencesEditor.putBoolean("alarm", false);
	    	preferencesEditor.putString("alarmTime", "");
	    	preferencesEditor.commit();
	    }
	    toggleDeleteAlarmButton(false);
	}
	
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = 
            (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so there is nothing to hide.
        if (focused == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(
            focused.getWindowToken(), 0);
    }
	
	@Override
	public void onDetach() {
	  super.onDetach();
	  
		// Hides any open keyboard when the fragment leaves its activity.
		hideSoftKeyboard(getActivity());
	  
	}

	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		String amountString = parent.getItemAtPosition(pos).toString().trim();
		if(unitOfMeasure.equals("cups"))
		{
			// Position to goal is the reverse of goalSetup: in cups, position 16 gives 8.0; in mL,
			// position 10 gives 2.0.
			selectedCups = (float) (pos * 0.5);
		}
		else
		{
			selectedCups = pos / 5.0F;
		}
		
		// The new goal is saved as soon as it is picked, including selections made by goalSetup in
		// code.
		logGoalInSettings();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	public void logGoalInSettings()
	{
		SharedPreferences prefsData = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor preferencesEditor = prefsData.edit();

    	// commit writes the goal synchronously, so a later goalSetup reads the updated value.
    	preferencesEditor.putFloat("goal", selectedCups);
    	preferencesEditor.commit();
	}
}
