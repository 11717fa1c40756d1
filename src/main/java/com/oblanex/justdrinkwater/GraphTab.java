/*
 * Shows the user's water intake as totals and a bar chart, reading per-day amounts from the
 * "LogData" preferences, where each key is a yyyy-MM-dd date. onCreateView adds up every logged
 * value and the last seven days for the two text views, while the inner DrawView draws one bar per
 * day ending at its pagingDate. GestureListener moves pagingDate by one page of graphColumns days
 * on a swipe, and the button resets it to now and switches between 7 and 21 columns. A local
 * "data_update" broadcast, listened for only while the tab is resumed, rebuilds the view with
 * fresh totals.
 */
package com.oblanex.justdrinkwater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class GraphTab extends Fragment implements View.OnClickListener {
	private static final String TAG = "GraphTab";

	TextView weekText;
	TextView totalText;
	Button buttonRefreshChart;
	Button buttonReset;

	DrawView drawView;

	FrameLayout theFrameLayout;

	ImageView endPageView;

	/**
	 * Set from the "unit" preference each time onCreateView runs and read by DrawView.onDraw, so
	 * the chart uses the unit from the last view creation.
	 */
	String unitOfMeasure = "cups";

	public static final String PREFS = "Prefs";

	public static final String MED_FONT = "Roboto-Medium.ttf";
	public static final String BOLD_FONT = "Roboto-Bold.ttf";

	private BroadcastReceiver broadcastMessage = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Detaching and attaching the tab runs onCreateView again with the new data.
			getFragmentManager().beginTransaction().detach(GraphTab.this).attach(GraphTab.this).commitAllowingStateLoss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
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
		// Registered here and unregistered in onPause, so updates are only received while the tab
		// is in the foreground.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastMessage, new IntentFilter("data_update"));
		FlurryAgent.logEvent("Graph");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Typeface font_medium = Typeface.createFromAsset(getActivity().getAssets(), MED_FONT);
		Typeface font_bold = Typeface.createFromAsset(getActivity().getAssets(), BOLD_FONT);

		View v = inflater.inflate(R.layout.graphtab_layout, container, false);

		drawView = new DrawView(getActivity());

		drawView.setBackgroundColor(Color.TRANSPARENT);

		buttonRefreshChart = (Button) v.findViewById(R.id.button2);
		buttonRefreshChart.setOnClickListener(this);

		theFrameLayout = (FrameLayout) v.findViewById(R.id.frmLayout);

		theFrameLayout.addView(drawView);

		endPageView = (ImageView) v.findViewById(R.id.overscrollView);
		endPageView.setVisibility(ImageView.INVISIBLE);

		// Read the logged data from the shared preferences
		SharedPreferences prefs = getActivity().getSharedPreferences(PREFS, 0);
		// Each entry maps a yyyy-MM-dd date string to a float amount in cups.
		SharedPreferences logData = getActivity().getSharedPreferences("LogData", 0);
		unitOfMeasure = prefs.getString("unit", "cups");

		// Get the total water drank since install and over the last 7 days

		Float totalLogs = 0F;
		Float thisWeekLogs = 0F;

		// get total of all logs

		for (Map.Entry<String, ?> entry : logData.getAll().entrySet()) {
			// Every key in LogData is summed, so the all-time total counts each stored day once.
			totalLogs += logData.getFloat(entry.getKey(), 0F);

		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		Calendar todayDate = Calendar.getInstance();
		// k = 0..6 covers today and the six days before it, looked up with the same date keys used
		// in LogData; a missing day adds 0.
		for (int k = 0; k < 7; k++) {
			Calendar someDate = Calendar.getInstance();
			// A fresh copy of today is shifted each pass so the subtraction is always from today
			// rather than piling up.
			someDate.setTimeInMillis(todayDate.getTimeInMillis());
			someDate.add(Calendar.DAY_OF_YEAR, -k);
			String formattedDate = dateFormat.format(someDate.getTime());
			float thisDateInfo = logData.getFloat(formattedDate, 0);
			thisWeekLogs += thisDateInfo;

		}

		String totalWeekValueShow;
		String totalValueShow;

		// Cups are converted to litres at 250 mL per cup
		if (unitOfMeasure.equals("mL")) {
			// For example, 12 cups this week gives 5 * 12 * 50 = 3000 mL, shown as "3.0 L".
			totalWeekValueShow = String.format("%.1f", (5f * thisWeekLogs * 50f) / 1000) + " L";
			totalValueShow = String.format("%.1f", (5f * totalLogs * 50f) / 1000) + " L";

		} else {
			totalWeekValueShow = String.format("%.1f", thisWeekLogs) + " cups";
			totalValueShow = String.format("%.1f", totalLogs) + " cups";

		}

		weekText = (TextView) v.findViewById(R.id.weekText);
		totalText = (TextView) v.findViewById(R.id.totalText);

		weekText.setText(Html.fromHtml("<font color=#0DC0E1>Week Total: " + totalWeekValueShow + "</font>"));
		totalText.setText(Html.fromHtml("<font color=#EC2A74>Total: " + totalValueShow + "</font>"));

		weekText.setTypeface(font_bold);
		totalText.setTypeface(font_bold);

		// Swipe handling

		final GestureDetector gdt = new GestureDetector(new GestureListener());

		drawView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Every touch goes to the detector, and returning true keeps the view receiving
				// the whole gesture so onFling gets its matching down and up events.
				gdt.onTouchEvent(event);

				return true;
			}

		});
		return v;

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		// Define swipe threshold values
		private static final int SWIPE_MIN_DISTANCE = 100;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A leftward drag of more than 100 px, faster than 200 px per second horizontally,
			// pages toward later days; the opposite drag pages back with no lower limit.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				// Increase offset -->
				if (!DateUtils.isToday(drawView.pagingDate.getTimeInMillis())) {
					// Paging forward stops once the page end is today, so no future days are shown.
					drawView.pagingDate.add(Calendar.DAY_OF_YEAR, drawView.graphColumns);

					// draw chart again
					drawView.invalidate();

				} else {
					// Already on the page ending today, so the overlay image is faded in and out
					// instead of paging.
					showEndOfPage();
				}

			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				// Decrease offset -->
				drawView.pagingDate.add(Calendar.DAY_OF_YEAR, drawView.graphColumns * -1);

				// draw chart again
				drawView.invalidate();
			}

			return false;
		}

	}

	@Override
	public void onClick(View v) {
		if (v.equals(buttonRefreshChart)) {

			// Resetting to now makes each mode switch start from the page that ends today.
			drawView.pagingDate = Calendar.getInstance();

			if (drawView.detailGraph) {
				drawView.setDetailGraph(false);
				// The button label names the mode the next click will switch to.
				buttonRefreshChart.setText("21-day view");
			}

			else {
				drawView.setDetailGraph(true);
				buttonRefreshChart.setText("7-day view");
			}

			drawView.invalidate();
		}

	}

	/**
	 * Builds a non-cancelable yes/no dialog in which both buttons only close it.
	 */
	public void showDialog(String theTitle, String theMessage) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		// set title
		alertDialogBuilder.setTitle(theTitle);

		// set dialog message
		alertDialogBuilder.setMessage(theMessage).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();

			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}

	class DrawView extends View {

		Paint paint = new Paint();
		Paint guideLinesPaint = new Paint();
		public boolean detailGraph = false;
		private int viewWidth = 0;
		private int viewHeight = 0;
		/**
		 * Also the paging step used by GestureListener; setDetailGraph and onDraw keep it at 7 or
		 * 21 to match detailGraph.
		 */
		int graphColumns = 7;
		int scaleTextSize = 20;
		/**
		 * The last day shown, drawn as the rightmost bar; the page covers this day and the
		 * graphColumns - 1 days before it.
		 */
		Calendar pagingDate = Calendar.getInstance();

		public DrawView(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The layout is sized from the current clip bounds on each draw, overwriting the
			// values stored by onSizeChanged.
			Rect viewableArea = canvas.getClipBounds();
			viewWidth = viewableArea.width();
			viewHeight = viewableArea.height();

			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);

			// Densities not listed keep the previous value, starting at 20.
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH:
				scaleTextSize = 15;
				break;
			case DisplayMetrics.DENSITY_LOW:
				scaleTextSize = 12;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				scaleTextSize = 14;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
			case DisplayMetrics.DENSITY_XXHIGH:
				scaleTextSize = 18;
				break;
			}

			// Axis positions are fractions of the view with pixel minimums; for a 300 px wide
			// view, 0.08 * 300 = 24 is raised to 30.
			int axis_StartX = (int) (0.08 * viewWidth);

			if (axis_StartX < 30) {
				axis_StartX = 30;
			}

			int axis_EndX = (int) (0.10 * viewWidth);

			if (axis_EndX < 34) {
				axis_EndX = 34;
			}

			int axis_xAxisEndX = (int) (0.96 * viewWidth);

			int axis_EndY = (int) (0.10 * viewHeight);

			if (axis_EndY < 22) {
				axis_EndY = 22;
			}

			int axis_xAxisY = (int) (0.95 * viewHeight);

			// The x axis keeps at least 25 px below it for the date range label; for a height of
			// 400, 380 leaves 20, so it moves to 375.
			if (viewHeight - axis_xAxisY < 25) {
				axis_xAxisY = viewHeight - 25;
			}

			guideLinesPaint.setColor(Color.BLACK);
			guideLinesPaint.setStrokeWidth(2);
			// draw axis
			canvas.drawLine(axis_StartX, axis_EndY, axis_StartX, axis_xAxisY, guideLinesPaint);
			canvas.drawLine(axis_StartX, axis_xAxisY, axis_xAxisEndX, axis_xAxisY, guideLinesPaint);
			canvas.drawLine(axis_StartX, axis_EndY, axis_EndX, axis_EndY, guideLinesPaint);

			// Month - Date format
			SimpleDateFormat month_date = new SimpleDateFormat("MMM d");
			Calendar otherDate = Calendar.getInstance();
			otherDate.setTimeInMillis(drawView.pagingDate.getTimeInMillis());
			// The first day of the label is pagingDate minus graphColumns - 1 days, so 7 columns
			// show day D-6 through D.
			otherDate.add(Calendar.DAY_OF_YEAR, (drawView.graphColumns - 1) * -1);
			String monthGraphText = month_date.format(otherDate.getTime()) + " - " + month_date.format(drawView.pagingDate.getTime());

			// Draw month - date
			Paint graphTextPaint = new Paint();
			graphTextPaint.setColor(Color.BLACK);
			graphTextPaint.setTextSize(scaleTextSize + 6);
			Rect bounds = new Rect();
			graphTextPaint.getTextBounds(monthGraphText, 0, monthGraphText.length(), bounds);

			int graphTextY = 0;

			// In portrait the label is raised by half the text size; in landscape its baseline
			// sits on the bottom edge.
			if (viewHeight >= viewWidth) {
				graphTextY = viewHeight - Math.round(scaleTextSize / 2);
			} else {
				graphTextY = viewHeight;
			}

			// Centers the label by subtracting half its measured width from the middle of the
			// view.
			int graphTextX = Math.round(0.5f * viewWidth - (bounds.width() / 2));

			canvas.drawText(monthGraphText, graphTextX, graphTextY, graphTextPaint);

			// Get 7 (or 21 in detail mode) days worth back from the paging date
			graphColumns = 7;

			if (detailGraph) {
				graphColumns = 21;
			} else {
				graphColumns = 7;
			}

			float[] dataArray = new float[graphColumns];

			SharedPreferences logData = getActivity().getSharedPreferences("LogData", 0);
			SharedPreferences prefs = getActivity().getSharedPreferences(PREFS, 0);

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

			// dataArray[0] holds pagingDate and dataArray[k] the day k days earlier; in mL mode
			// each cup becomes 250 mL.
			for (int k = 0; k < graphColumns; k++) {
				Calendar someDate = Calendar.getInstance();
				someDate.setTimeInMillis(pagingDate.getTimeInMillis());
				someDate.add(Calendar.DAY_OF_YEAR, -k);
				String formattedDate = dateFormat.format(someDate.getTime());
				float thisDateInfo = logData.getFloat(formattedDate, 0);

				if (unitOfMeasure.equals("mL")) {
					thisDateInfo = 5F * thisDateInfo * 50F;

				}

				dataArray[k] = thisDateInfo;
			}

			float goalNum = prefs.getFloat("goal", 0);

			// A goal of 0, including an unset one, falls back to 8 cups, which is 2000 in mL mode.
			if (goalNum == 0) {
				goalNum = 8;
			}

			if (unitOfMeasure.equals("mL")) {
				goalNum = 5F * goalNum * 50F;
			}

			float maxValue = getMaxValue(dataArray);

			int Y_POS = (int) (0.93 * viewHeight);
			int MAX_HEIGHT = (int) (0.80 * viewHeight);
			int INITIAL_X = (int) (0.15 * viewWidth);
			// Room is left for one gap per five bars because each gap is a fifth of a bar; a 700
			// px view with 7 columns gives 560 / 8 = 70 px bars with 14 px gaps, and with 21
			// columns 560 / 25 = 22 px bars with 4 px gaps.
			int barWidth = (int) (0.8 * viewWidth / (graphColumns + (graphColumns / 5)));

			Integer numOfScales = 5;

			// Five labels step up by viewHeight / 5 from Y_POS with values 0, max/4, max/2, 3max/4
			// and max, so a max of 8 gives 0, 2, 4, 6, 8; only the middle three get ticks, the top
			// label is pinned to the top axis line and the bottom one is moved 10 px down.
			if (maxValue > 0) {
				Paint paint = new Paint();
				paint.setColor(Color.BLACK);
				paint.setTextSize(scaleTextSize);

				for (int i = 0; i < numOfScales; i++) {
					Integer scaleX = Math.round(viewWidth * 0.015f);
					Integer scaleY = Y_POS - (viewHeight / numOfScales) * i;
					double scaleValue = 0;

					if (i == 0) {
						scaleValue = 0;
					} else if (i == (numOfScales - 1)) {
						scaleValue = maxValue;
					} else {
						scaleValue = maxValue * (i / ((double) numOfScales - 1));
						canvas.drawLine(axis_StartX, scaleY, axis_StartX + (int) (0.01 * viewWidth), scaleY, guideLinesPaint); // draw scale tick
					}

					String formatThingy;

					if (unitOfMeasure.equals("cups")) {
						formatThingy = "%.1f";
					} else {
						formatThingy = "%.0f";
					}

					if (i == numOfScales - 1) {
						scaleY = axis_EndY + 4;
					}

					if (i == 0) {
						scaleY = scaleY + 10;
					}

					canvas.drawText(String.format(formatThingy, scaleValue), scaleX, scaleY + 4, paint);
				}

			}

			paint.setColor(Color.parseColor("#0DC0E1"));
			// Bars are drawn as vertical lines, so the stroke width is the bar width.
			paint.setStrokeWidth(barWidth);

			int graphYPos = Y_POS;
			int X_WIDTH = 0;
			int X_GAP = 0;

			if (viewWidth >= viewHeight) {
				if (viewWidth < 1000) {
					// In landscape views narrower than 1000 px the bar baseline is raised by 3% to
					// keep the bars clear of the date label.
					graphYPos = Math.round(Y_POS * 0.97f);
				}

			}

			if (detailGraph) {
				X_WIDTH = barWidth;
				X_GAP = barWidth / 5;
			} else {
				X_WIDTH = barWidth;
				X_GAP = barWidth / 5;
			}

			Integer lilCounter = 0;

			// Walking the array backwards puts the oldest day at lilCounter 0 on the left and
			// pagingDate on the right.
			for (int i = dataArray.length - 1; i >= 0; i--) {

				// Height is relative to the largest day, so the tallest bar fills MAX_HEIGHT (80%
				// of the view); with a max of 8, a 4 cup day is half that height.
				float percent = (dataArray[i]) / maxValue;
				float height = percent * MAX_HEIGHT;

				float x1 = (lilCounter * (X_WIDTH + X_GAP) + INITIAL_X);
				float y1 = (graphYPos);
				float x2 = (lilCounter * (X_WIDTH + X_GAP) + INITIAL_X);
				float y2 = (graphYPos) - height;

				// Days that reach the goal use the accent color and the rest are grey.
				if (dataArray[i] >= goalNum) {
					paint.setColor(Color.parseColor("#0DC0E1"));
				} else {
					paint.setColor(Color.parseColor("#D7D7D7"));
				}

				canvas.drawLine(x1, y1, x2, y2, paint);

				lilCounter++;

			}

		}

		/**
		 * graphColumns is updated at once so a swipe before the next draw already pages by the new
		 * size.
		 */
		public void setDetailGraph(Boolean graphBool) {
			detailGraph = graphBool;

			if (detailGraph) {
				graphColumns = 21;
			} else {
				graphColumns = 7;
			}
		}

		@Override
		protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
			super.onSizeChanged(xNew, yNew, xOld, yOld);
			viewWidth = xNew;
			viewHeight = yNew;

			invalidate();
		}

		/**
		 * Scans for the largest value starting from numbers[0], then applies a floor of 8 in
		 * either unit, which keeps the scale non-zero and the percent division in onDraw defined
		 * when a page has no data.
		 */
		public float getMaxValue(float[] numbers) {
			float maxValue = numbers[0];
			for (int i = 1; i < numbers.length; i++) {
				if (numbers[i] > maxValue) {
					maxValue = numbers[i];
				}
			}

			if (maxValue < 8) {
				maxValue = 8;
			}
			return maxValue;
		}
	}

	/**
	 * The 400 ms fade-in and the 600 ms fade-out starting at 100 ms run together in one set with
	 * their own interpolators; fillAfter keeps the final alpha of 0, so the image stays hidden
	 * after the flash.
	 */
	public void showEndOfPage() {

		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(400);

		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setStartOffset(100);
		fadeOut.setDuration(600);

		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeIn);
		animation.addAnimation(fadeOut);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			endPageView.setVisibility(ImageView.VISIBLE);

			endPageView.setVisibility(ImageView.INVISIBLE);
		}

		animation.setFillAfter(true);
		endPageView.startAnimation(animation);

	}

	/**
	 * Hides the keyboard using the window token of the activity's currently focused view.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}
}
