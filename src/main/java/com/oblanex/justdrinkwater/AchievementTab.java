/*
 * Shows the achievement grid and the name and description of a tapped achievement. onCreateView
 * reads eighteen unlock flags from Prefs, turns each into a string key for AchievementsAdapter and
 * wires grid taps to the two text views. While resumed, the fragment listens for the local
 * data_update broadcast and rebuilds its views in place on each one. onResume also asks
 * MainActivity to run its achievement check.
 */
package com.oblanex.justdrinkwater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;

public class AchievementTab extends Fragment implements View.OnClickListener {
	
	public static final String PREFS = "Prefs";
	
	public static final String MED_FONT = "Roboto-Medium.ttf";
	public static final String BOLD_FONT = "Roboto-Bold.ttf";
	
	AchievementsAdapter achieveAdapter;
	
	TextView nameTextView;
	TextView descTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastMessage);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastMessage);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registration lasts only until onPause, so updates sent while the tab is paused are not
		// received. The cast below requires the host activity to be MainActivity.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastMessage,
			    new IntentFilter("data_update"));
		
		FlurryAgent.logEvent("Achievements");
		
		//run achievement check in MainActivity
		((MainActivity)getActivity()).backgroundAchievementsCheck();
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.achievementtab_layout, container, false);
		
	    nameTextView = (TextView) v.findViewById(R.id.textName);
	    descTextView = (TextView) v.findViewById(R.id.textDesc);
	    
	    SharedPreferences prefsData = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		// There is one slot per achievement index from 0 to 17, read from the keys achievement0 to
		// achievement17. An unlocked index 3 yields achievements3, and every locked index shares
		// achievementslockeddisabled.
		String[] ACHIEVEMENTS_ARR = new String[18];
		Arrays.fill(ACHIEVEMENTS_ARR, "");
		
		for (int i=0; i<18; i++)	{
			Boolean checkAchievement = prefsData.getBoolean("achievement" + i, false);
			if (checkAchievement) {
				ACHIEVEMENTS_ARR[i] = "achievements" + i;
			}
			else {
				ACHIEVEMENTS_ARR[i] = "achievementslockeddisabled";
			}
		}
		
		// Each entry holds a name and a description separated by a pipe, in grid order, so a tap
		// at position p shows entry p.
		final String[] NAMES_ARR = getResources().getStringArray(R.array.names_array);
		
        gridView = (GridView) v.findViewById(R.id.gridView1);

        achieveAdapter = new AchievementsAdapter(getActivity(), ACHIEVEMENTS_ARR);
        gridView.setAdapter(achieveAdapter);
        

        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent, View v,
        			int position, long id) {
        		
        		// The pipe is escaped because split takes a regular expression. nameSep[0] is the
        		// name and nameSep[1] is the description.
        		String[] nameSep = NAMES_ARR[position].split("\\|");
        		
        		nameTextView.setText(android.text.Html.fromHtml("<font color=#EC2A74>" + nameSep[0] + "</font>"));
        	    descTextView.setText(nameSep[1]);

        	}
		});
        
        Typeface medFont = Typeface.createFromAsset(getActivity().getAssets(), MED_FONT);
		Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), BOLD_FONT);
		
		// This placeholder heading stays until an achievement is tapped.
		nameTextView.setText(android.text.Html.fromHtml("<font color=#EC2A74>Name</font>"));
		nameTextView.setTypeface(boldFont);
		descTextView.setTypeface(medFont);
        
        return v;
	}
	
	GridView gridView;
	
	@Override
	public void onClick(View v) {
		
		
		
	}

	private BroadcastReceiver broadcastMessage = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) { 
	      // onCreateView runs again and its views take the place of the shown ones. Detaching and
	      // attaching the tab would resume it, and onResume starts the check that sends this again.
	      ViewGroup shown = (ViewGroup) getView();
	      // Calling onCreateView again rereads the flags and reassigns gridView, nameTextView and
	      // descTextView to the new views. After the move below, the click handler and text fields
	      // therefore act on what is shown.
	      ViewGroup fresh = (ViewGroup) onCreateView(getActivity().getLayoutInflater(), shown, null);
	      shown.removeAllViews();
	      // Taking index 0 each time works because removeView shifts the rest down. Each child
	      // must leave fresh first, since a view that has a parent cannot be added elsewhere.
	      while (fresh.getChildCount() > 0) {
	        View child = fresh.getChildAt(0);
	        fresh.removeView(child);
	        shown.addView(child);
	      }
	    }
	};

}
