/*
 * Builds the last intro page: it styles the water facts text views with Roboto fonts and lets
 * either of its two image buttons close the pages. Both buttons send their clicks to this
 * fragment's onClick, which finishes the host activity.
 */
package com.oblanex.justdrinkwater;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class ContentPageThree extends Fragment implements View.OnClickListener {

	public static final String MED_FONT = "Roboto-Medium.ttf";
	public static final String BOLD_FONT = "Roboto-Bold.ttf";
	
	//Dismiss Button
	ImageButton buttonDismiss;
	ImageButton buttonLogo;
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.contentpagethree_layout, container, false);
	    
		Typeface medFont = Typeface.createFromAsset(getActivity().getAssets(), MED_FONT);
		Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), BOLD_FONT);
		
		
		buttonDismiss = (ImageButton) v.findViewById(R.id.button_dismiss);
		buttonDismiss.setOnClickListener(this);
		
		// The logo button shares the dismiss handler, so tapping it also closes the pages.
		buttonLogo = (ImageButton) v.findViewById(R.id.logoButton);
		buttonLogo.setOnClickListener(this);
		
		TextView textFacts = (TextView) v.findViewById(R.id.textFacts);
		// The ampersand is written as &amp; because the string is parsed as HTML.
		textFacts.setText(android.text.Html.fromHtml("<font color=#EC2A74>Water Facts &amp; Tips</font>"));
		textFacts.setTypeface(boldFont);
		
		
		// The remaining text views keep their layout text and only receive the medium font.
		TextView textFill = (TextView) v.findViewById(R.id.textFill);
		textFill.setTypeface(medFont);
		
		TextView textDrink = (TextView) v.findViewById(R.id.textDrinking);
		textDrink.setTypeface(medFont);
		
		TextView textDrink2 = (TextView) v.findViewById(R.id.textDrinking2);
		textDrink2.setTypeface(medFont);

		TextView textTap = (TextView) v.findViewById(R.id.textTap);
		textTap.setTypeface(medFont);
	    
		TextView textDrink3 = (TextView) v.findViewById(R.id.textDrinking3);
		textDrink3.setTypeface(medFont);

		TextView textUp = (TextView) v.findViewById(R.id.textUp);
		textUp.setTypeface(medFont);
		
	    return v;
	    
	}

	/**
	 * The handler does not check which button was clicked. The cast requires the host to be
	 * ContentPager; any other host throws ClassCastException.
	 */
	@Override
	public void onClick(View v) {

		((ContentPager)getActivity()).finish();


	}

	
}
