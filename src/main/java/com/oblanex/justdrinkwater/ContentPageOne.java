/*
 * Builds the first intro page: it inflates the layout, fills the intro text and the 21-Day
 * Challenge heading with colored HTML, and applies Roboto fonts loaded from assets.
 */
package com.oblanex.justdrinkwater;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ContentPageOne extends Fragment {

	public static final String MED_FONT = "Roboto-Medium.ttf";
	public static final String BOLD_FONT = "Roboto-Bold.ttf";
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.contentpageone_layout, container, false);
    
		// Both faces are loaded from assets every time the view is created. The medium face goes
		// to body text and the bold face to the heading.
		Typeface medFont = Typeface.createFromAsset(getActivity().getAssets(), MED_FONT);
		Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), BOLD_FONT);

        
        TextView one = (TextView) v.findViewById(R.id.contentText1);
        one.setText(android.text.Html.fromHtml("The Just <font color=#EC2A74>Drink</font> <font color=#0DC0E1>Water</font> Challenge helps you improve your health by drinking at least 8 cups of water each day."));
        one.setTypeface(medFont);

        TextView header21 = (TextView) v.findViewById(R.id.contentBoldText2);
        header21.setText(android.text.Html.fromHtml("<font color=#EC2A74>21-Day Challenge</font>"));
        header21.setTypeface(boldFont);
        
        // Only the font is set here; this text comes from the layout.
        TextView two = (TextView) v.findViewById(R.id.contentText2);
        two.setTypeface(medFont);
        
	    
	    return v;
	}
	
}
