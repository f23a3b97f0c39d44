/*
 * Shows one blood-pressure or heart-rate sensor as a history chart, with footer buttons that jump
 * to the current time, cycle the visible time span and cycle the sensor. onCreate builds three
 * click listeners and then calls setupGraph, which tears down the previous SenseViewSynchronizer,
 * builds a new one for the chosen span and sensor, adds its chart views to content_holder and
 * hands it to SetTimeListener. The current span and sensor are held in both ChangeTimeSpanListener
 * and ChangeSensorListener, and each click handler pushes its change into the other so the two
 * copies stay equal. onResume rebuilds the header and footer and takes the button labels from that
 * listener state.
 */
package me.fenvoza.library.gui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Date;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;
import si.torvenia.senseview.library.dashboard.SenseViewStyle;
import si.torvenia.senseview.library.dashboard.SenseViewSynchronizer;

public class SenseViewGraphMyTech extends SimplePhoneActivity {
	private static final String TAG = "BrineTra_SenseViewGraph";
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000), multiplied by long day counts in setupGraph.
	 */
	private static final long MILLIS_DAY = 86400000;
	
	/**
	 * Null until the first setupGraph; after the old instance is torn down, it is replaced on
	 * every span or sensor change.
	 */
	private SenseViewSynchronizer svS = null;
	private SimpleFooter footer;
	private ChangeTimeSpanListener changeTimeSpanListener;
	private SetTimeListener setTimeListener;
	private ChangeSensorListener changeSensorListener;
	
	// List sensors
	private enum Sensor {
		/**
		 * Constants cycle in declaration order SYS, DIA, HRA; names and lables are indexed by
		 * ordinal, so a new constant needs an entry at the same position in both arrays.
		 */
		SYS, 
		DIA, 
		/**
		 * HRA is the last constant, so it overrides next to wrap back to the first one instead of
		 * indexing past the end of values().
		 */
		HRA {
			@Override
			public Sensor next() {
				return Sensor.values()[0];
			}
		};

		/**
		 * These are instance fields, so each constant gets its own arrays; getName gives the
		 * identifier passed to the synchronizer and saved in preferences, and getLabel gives the
		 * text shown on the sensor button.
		 */
		final String[] names = { "MYTSYS", "MYTDIA", "MYTHRA" };
		final String[] lables = { "Mytech systolic blood pressure",
				"Mytech diastolic blood pressure", "Mytech heart rate" };

		public Sensor next() {
			// SYS gives DIA and DIA gives HRA; HRA never reaches this line because of its
			// override.
			return Sensor.values()[ordinal() + 1];
		}

		public String getName() {
			return names[ordinal()];
		}

		public String getLabel() {
			return lables[ordinal()];
		}
	};

	private enum TimeSpan {
		DAY, WEEK, MONTH
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senseview_graph);
		// The listeners must exist before setupGraph, which ends by calling
		// setTimeListener.setSvsRef; SetTimeListener starts out referring to null because svS is
		// still null here.
		try {
			changeTimeSpanListener = new ChangeTimeSpanListener(this,
					TimeSpan.DAY, Sensor.SYS);
			setTimeListener = new SetTimeListener(svS);
			changeSensorListener = new ChangeSensorListener(this,
					TimeSpan.DAY, Sensor.SYS);
			setupGraph(TimeSpan.DAY, Sensor.SYS);
			
		} catch (InvalidParameterException e) {
			// The exception can only come from setupGraph's default branch, which handles a span
			// outside the three constants.
			e.printStackTrace();
		}
	}

	/**
	 * Called once from onCreate and again from both listeners on every span or sensor change.
	 */
	private void setupGraph(TimeSpan selectedTime,Sensor selectedSensor) throws InvalidParameterException {
		// Removes the previous charts so that repeated calls don't stack chart views in
		// content_holder.
		clearSenseViewSynchronizer();
		String sensor = selectedSensor.getName();
		double zoomLvl;
		// Visible window width in ms: DAY shows 7 days (604,800,000), WEEK 21 days (1,814,400,000)
		// and MONTH 92 days (7,948,800,000); the long literals keep 92 × 86,400,000 from
		// overflowing int before it becomes a double.
		switch (selectedTime) {
		case DAY:
			zoomLvl = 7L * MILLIS_DAY;
			break;
		case WEEK:
			zoomLvl = 21L * MILLIS_DAY;
			break;
		case MONTH:
			zoomLvl = 92L * MILLIS_DAY;
			break;
		default:
			throw new InvalidParameterException("Wrong value of selectedTime");
		}
		// The single sensor name determines the receivers; the loop below adds the chart of each
		// receiver to the holder at full size.
		svS = new SenseViewSynchronizer(
				this,
				new String[] { sensor },
				 false, true,
				new SenseViewStyle(0xFF7F7FFF, 0xFFBBBBBB, 0xFF555555, 0xFFFFFFFF,
						0xFF4DA8E5, 0xFF1471BD, 6, false, 2.5f, true)
		);
		// History is read from the BrineTra folder at the root of external storage.
		svS.setDBHistoryLocation(new File(Environment
				.getExternalStorageDirectory().toString() + "/BrineTra"));
		svS.setZoomLevel(zoomLvl);
		svS.setHistoryMode(true);
		svS.enableAllReceivers();
		for (int i = 0; i < svS.getReceiverCount(); i++) {
			svS.getReceiver(i).setShowBorderAndChart(true);
			((LinearLayout) findViewById(R.id.content_holder)).addView(svS
					.getReceiver(i).getChart().getView(),
					new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));
		}
		// Move the chart to the current time
		 svS.setTimePosition(new Date().getTime());

		// Pass this new SenseViewSynchronizer to SetTimeListener instance
		setTimeListener.setSvsRef(svS);

	}

	@Override
	public void onResume() {
		// Runs on every resume, so the footer and header are rebuilt and the listeners reattached
		// each time; the span and sensor persist in the listeners.
		super.onResume();
		// Setup simple footer buttons
		footer = new SimpleFooter(this);
		footer.setBackButtonToHome(true);
		Button footer0 = footer.getButton(0);
		Button footer1 = footer.getButton(1);
		Button footer2 = footer.getButton(2);
		footer0.setOnClickListener(setTimeListener);
		footer0.setText(this.getString(R.string.string_now));
		footer1.setOnClickListener(changeTimeSpanListener);
		// Button 1 names the span that a press will switch to, using the same mapping as
		// ChangeTimeSpanListener.onClick, so after a resume the label matches currTime.
		footer1.setText(this.getString(changeTimeSpanListener.currTime == TimeSpan.DAY ? R.string.string_week
				: changeTimeSpanListener.currTime == TimeSpan.WEEK ? R.string.string_month : R.string.string_day));
		footer2.setOnClickListener(changeSensorListener);
		// Button 2 likewise names the next sensor, not the one shown: while SYS is shown it
		// carries the DIA label.
		footer2.setText(changeSensorListener.getCurrSensor().next()
				.getLabel());

		// Setup simple header
		SimpleHeader header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(R.color.sc_light_blue));
		ImageButton[] headerBtns = header.getButtons();
		// Make all header buttons inactive (invisible)
		for (ImageButton button : headerBtns) {
			button.setVisibility(View.GONE);
		}
		TextView headerText = header.getTextView();
		// Setting different text position and drawable according to screen
		// orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait the header gets text with the icon on its left; in landscape only the
			// icon is set, placed above the text.
			headerText.setText("Peers Steps");
			headerText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.launcher_app_icon_peers_steps2, 0, 0, 0);
		} else
			headerText
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							R.drawable.launcher_app_icon_peers_steps2, 0,
							0);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// The preference defaults to true, which gives 30 dip text on all three buttons and the
		// header; false gives 22 dip.
		if(sharedPrefs.getBoolean("use_big_small_font", true)){
			footer0.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
			footer1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
			footer2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
			headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
		}
		else{
			footer0.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
			footer1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
			footer2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
			headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearSenseViewSynchronizer();
	}

	/**
	 * Receivers are disabled, their chart views removed from content_holder, then destroyed; does
	 * nothing before the first setupGraph.
	 */
	private void clearSenseViewSynchronizer() {
		if (svS != null) {
			svS.disableAllReceivers();
			for (int i = 0; i < svS.getReceiverCount(); i++) {
				((LinearLayout) findViewById(R.id.content_holder))
						.removeView(svS.getReceiver(i).getChart().getView());
			}
			svS.destroyAllReceivers();
		}
	}

	/**
	 * Jumps the chart of the current synchronizer to now; setupGraph swaps in the new reference
	 * each time it builds one.
	 */
	private class SetTimeListener implements OnClickListener {
		/**
		 * A weak reference, so the listener does not keep a synchronizer alive by itself; the
		 * activity's svS holds the strong reference.
		 */
		private WeakReference<SenseViewSynchronizer> svsRef;

		public SetTimeListener(SenseViewSynchronizer svs) {
			this.svsRef = new WeakReference<SenseViewSynchronizer>(svs);
		}

		@Override
		public void onClick(View v) {
			svsRef.get().setTimePosition(new Date().getTime());
		}

		public void setSvsRef(SenseViewSynchronizer svs) {
			this.svsRef = new WeakReference<SenseViewSynchronizer>(svs);
		}

	}

	/**
	 * Cycles DAY → WEEK → MONTH → DAY and rebuilds the graph with the sensor it last received from
	 * ChangeSensorListener.
	 */
	private class ChangeTimeSpanListener implements OnClickListener {
		private WeakReference<SenseViewGraphMyTech> actRef;
		private TimeSpan currTime;
		private Sensor currSen;
		
		public ChangeTimeSpanListener(SenseViewGraphMyTech activity, TimeSpan currTime, Sensor currSen) {
			actRef = new WeakReference<SenseViewGraphMyTech>(activity);
			this.currTime = currTime;
			this.currSen = currSen;
		}

		public void updateCurrSen(Sensor newSen) {
			this.currSen = newSen;
		}

		@Override
		public void onClick(View v) {
			TimeSpan newTime;
			// This initial value is overwritten in every case; the label names the span after the
			// new one, e.g. moving to WEEK labels the button with month.
			String buttonLable = actRef.get().getResources().getString(R.string.string_week);
			
			switch (currTime) {
			
			case DAY:
				newTime = TimeSpan.WEEK;
				buttonLable = actRef.get().getResources().getString(R.string.string_month);
				break;
			case WEEK:
				newTime = TimeSpan.MONTH;
				buttonLable = actRef.get().getResources().getString(R.string.string_day);
				break;
			case MONTH:
				newTime = TimeSpan.DAY;
				buttonLable = actRef.get().getResources().getString(R.string.string_week);
				break;
			default:
				throw new InvalidParameterException(
						"Wrong value of selectedTime in ChangeTimeSpanListener");
			}
			currTime = newTime;
			// Keeps ChangeSensorListener's copy of the span equal, so a later sensor change
			// rebuilds with this span.
			actRef.get().changeSensorListener.updateCurrTime(newTime);
			actRef.get().footer.getButton(1).setText(buttonLable);
			actRef.get().setupGraph(newTime, currSen);
		}
	}

	/**
	 * Cycles SYS → DIA → HRA → SYS, rebuilds the graph with the span it last received, and saves
	 * the new sensor name.
	 */
	private class ChangeSensorListener implements OnClickListener {
		private WeakReference<SenseViewGraphMyTech> actRef;
		private TimeSpan currTime;
		private Sensor currSen;

		public ChangeSensorListener(SenseViewGraphMyTech activity, TimeSpan currTime, Sensor currSen) {
			actRef = new WeakReference<SenseViewGraphMyTech>(activity);
			this.currTime = currTime;
			this.currSen = currSen;
		}

		public Sensor getCurrSensor() {
			return currSen;
		}

		public void updateCurrTime(TimeSpan newTime) {
			this.currTime = newTime;
		}

		@Override
		public void onClick(View v) {
			Sensor newSen = currSen.next();
			// The label is two steps ahead of the old sensor: old SYS, new DIA, and the button
			// shows the HRA label.
			String buttonLabel = newSen.next().getLabel();
			currSen = newSen;
			// Mirrors the span sync in ChangeTimeSpanListener so a later span change keeps this
			// sensor.
			actRef.get().changeTimeSpanListener.updateCurrSen(newSen);
			actRef.get().footer.getButton(2).setText(buttonLabel);
			actRef.get().setupGraph(currTime, newSen);
			
			SharedPreferences defaultSharedPrefs = PreferenceManager.
					getDefaultSharedPreferences(SenseViewGraphMyTech.this.getApplicationContext()); 
			SharedPreferences.Editor edt = defaultSharedPrefs.edit();
			// commit writes synchronously; only sensor changes are stored here, so the initial SYS
			// is not written.
			edt.putString(SenseViewGraphMyTech.this.getString(R.string.preference_key_current_mytech_graph), newSen.getName() );
			edt.commit();  

		}
	}
}
