/*
 * Lets the user choose a measuring unit and a daily water goal during the intro pages. The unit,
 * saved as unit in Prefs, decides which string array fills the goal spinner. The goal, saved as
 * goal, is one number that both lists map to positions. setCupsOrMl keeps the toggles opposite,
 * saves the unit and rebuilds the spinner through goalSetup. onItemSelected turns the chosen
 * position back into that number and saves it.
 */
package com.oblanex.justdrinkwater;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

public class ContentPageTwo extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	public static final String MED_FONT = "Roboto-Medium.ttf";
	public static final String BOLD_FONT = "Roboto-Bold.ttf";
	public static final String TAG = "ContentPages";
	public static final String PREFS = "Prefs";
	
	Spinner spinner;
	TextView cupsLabel;
	
	ToggleButton cupsToggleCups;
	ToggleButton cupsToggleMl;
	
	/**
	 * Mirrors the unit pref. goalSetup and onItemSelected both branch on it, so it must be set
	 * before either runs.
	 */
	String unitOfMeasure = "cups";
	
	//Goal Values
	float selectedCups;
	
	int spinnerFixer = 0;
	int spinnerSelection = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.contentpagetwo_layout, container, false);
	    
	    spinner = (Spinner) v.findViewById(R.id.spinnerChickenDinner);
	    cupsLabel = (TextView) v.findViewById(R.id.cupsLabel);
	    SharedPreferences prefsData = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		Boolean alarm = prefsData.getBoolean("alarm", false);
	    
		
		cupsToggleCups = (ToggleButton) v.findViewById(R.id.toggle_button_cups);
		cupsToggleMl = (ToggleButton) v.findViewById(R.id.toggle_button_ml);
		
		// Restoring the saved unit goes through setCupsOrMl before the toggle and spinner
		// listeners are attached, so none of them fire. It still writes the unit back and builds
		// the spinner once.
		unitOfMeasure = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("unit","cups");
		if (unitOfMeasure.equals("cups")) {
			setCupsOrMl(true);	
		}
		else {
			setCupsOrMl(false);
		}
		
	    
	    spinner.setOnItemSelectedListener(this);
	    
	    // The spinner is built again now that its listener is set, so its selection can reach
	    // onItemSelected.
	    goalSetup();
	    
	    // Each setCupsOrMl call flips the other toggle, which fires that toggle's listener once
	    // more. The chain stops because setChecked notifies only on a real change. Turning mL on,
	    // for example, runs setCupsOrMl(false) twice, and goalSetup with it.
	    cupsToggleCups.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					setCupsOrMl(true);	
				}
				else {
					setCupsOrMl(false);
				}
			}
		});
	    
	    cupsToggleMl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					setCupsOrMl(false);	
				}
				else {
					setCupsOrMl(true);
				}
			}
		});
	    
	    // Returning false leaves touches unconsumed, so they go on to normal handling.
	    v.findViewById(R.id.contentParent).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	    
		Typeface medFont = Typeface.createFromAsset(getActivity().getAssets(), MED_FONT);
		Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), BOLD_FONT);
		
		
	    TextView textRec = (TextView) v.findViewById(R.id.contentBoldText);
		textRec.setText(android.text.Html.fromHtml("<font color=#EC2A74>Water Recommendation</font>"));
		textRec.setTypeface(boldFont);
		
		TextView textMayo = (TextView) v.findViewById(R.id.textMayo);
		textMayo.setTypeface(medFont);
		
		TextView textMayo2 = (TextView) v.findViewById(R.id.textMayo2);
		textMayo2.setTypeface(medFont);
		
		TextView textChoose = (TextView) v.findViewById(R.id.textChoose);
		textChoose.setText(android.text.Html.fromHtml("<font color=#0DC0E1>Choose your measurement"));
		textChoose.setTypeface(boldFont);
		
		TextView textGoal = (TextView) v.findViewById(R.id.textGoal);
		textGoal.setText(android.text.Html.fromHtml("<font color=#EC2A74>Set Goal</font>"));
		textGoal.setTypeface(boldFont);
		
		TextView textModify = (TextView) v.findViewById(R.id.textModify);
		textModify.setTypeface(medFont);
		
		
	    return v;
	}
	
	private void goalSetup()	{

		SharedPreferences prefsData = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A missing or zero goal falls back to 8.
		float goalValue = prefsData.getFloat("goal", 0);
		
		if (goalValue == 0)	{
			goalValue = 8;
		}
		spinnerFixer = 0;
		
		int spinnerPos;
		ArrayAdapter<CharSequence> adapter;
		
		if (unitOfMeasure.equals("cups"))	{
			adapter = ArrayAdapter.createFromResource(getActivity(),
					R.array.cups_array, android.R.layout.simple_spinner_item);
			cupsLabel.setText("cups");
			// The cups list steps by half a cup, so a goal of 8 lands on position 16. A goal of
			// 2.2 saved from the mL list rounds to position 4, which reads back as 2.0.
			spinnerPos = Math.round(goalValue * 2);
		}
		else {
			adapter = ArrayAdapter.createFromResource(getActivity(),
					R.array.milliliters_array, android.R.layout.simple_spinner_item);
			cupsLabel.setText("mL");
			// The mL list has five positions per unit of the stored goal, so a goal of 8 lands on
			// position 40.
			spinnerPos = Math.round(goalValue * 5);
		}
		
		adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		
		spinnerSelection = spinnerPos;
		// The adapter is set before setSelection so that the position refers to the new list.
		spinner.setAdapter(adapter);
		spinner.setSelection(spinnerPos, true);
		
	}
	
	public void setCupsOrMl(Boolean useCups) {
		
		// Setting both toggles from one flag leaves exactly one of them checked.
		cupsToggleCups.setChecked(useCups);
		cupsToggleMl.setChecked(!useCups);
		
		SharedPreferences settings = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		
		if (useCups)	{
			unitOfMeasure = "cups";	
			preferencesEditor.putString("unit", "cups");
		}
		else {
			preferencesEditor.putString("unit", "mL");
			unitOfMeasure = "mL";
		}
		preferencesEditor.commit();
		
		// Rebuilding for the new unit also resaves the goal, rounded to that list's step, once the
		// selection is reported.
		goalSetup();
		
	}

	public static void hideSoftKeyboard(Activity activity) { 
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    hideSoftKeyboard(getActivity());
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		
		String countNum = parent.getItemAtPosition(pos).toString().trim();
		
		if (unitOfMeasure.equals("cups"))	{
			// This is the inverse of goalSetup: position 16 in cups and position 40 in mL both
			// give 8.0.
			selectedCups = pos * 0.5f;
		}
		else {
			selectedCups = pos / 5f;
		}
		logGoalInSettings();
		
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	public void logGoalInSettings() {

		SharedPreferences prefs = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		  
		// Written with commit, so the goal is stored by the time this returns.
		preferencesEditor.putFloat("goal", selectedCups);
		
		preferencesEditor.commit();
		
	}

	@Override
	public void onClick(View v) {
		
	}

}
