/*
 * Shows a history chart of one sensor channel through SenseViewSynchronizer, with footer buttons
 * to jump to the current time, cycle the time span through day, week and month, and cycle through
 * the Sensor constants. setupGraph tears down any previous synchronizer, builds a new one for the
 * chosen sensor and zoom, adds its chart views to content_holder and repoints SetTimeListener at
 * it. The two cycling listeners each keep their own copy of the current span and sensor and push
 * changes to each other through the activity, so the graph is always rebuilt with both current
 * values. Each sensor change is also written to default shared preferences.
 */
package me.fenvoza.library.gui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

public class SenseViewGraphBH3 extends SimplePhoneActivity {
	private static final String TAG = "BrineTra_SenseViewGraph";
	private static final long MILLIS_DAY = 1000 * 60 * 60 * 24;
	
	private SetTimeListener setTimeListener; 
	private ChangeTimeSpanListener changeTimeSpanListener;
	private ChangeSensorListener changeSensorListener;
	private SimpleFooter footer;

	/**
	 * Null until the first setupGraph call; each rebuild clears the old one before replacing it.
	 */
	private SenseViewSynchronizer svS = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senseview_graph);
		try {
			// Order matters: setTimeListener must exist before setupGraph, which calls setSvsRef
			// on it. SetTimeListener starts out referring to null because svS is still null here.
			changeTimeSpanListener = new ChangeTimeSpanListener(this, TimeSpan.DAY, Sensor.GPAHR);
			setTimeListener = new SetTimeListener(svS);
			changeSensorListener = new ChangeSensorListener(this, TimeSpan.DAY, Sensor.GPAHR);
			setupGraph(TimeSpan.DAY, Sensor.GPAHR);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the chart for a span and a sensor. It clears the old synchronizer and its views,
	 * maps the span to a zoom in milliseconds, and creates a synchronizer that reads history from
	 * BrineTra on external storage. It then attaches every receiver's chart to content_holder,
	 * positions the chart at now and updates SetTimeListener. Throws InvalidParameterException for
	 * an unknown span.
	 */
	private void setupGraph(TimeSpan selectedTime, Sensor selectedSensor) throws InvalidParameterException {

		clearSenseViewSynchronizer();

		String sensor = selectedSensor.getName();

		double zoomLvl;
		
		switch (selectedTime) {
		case DAY:
			// The day view zooms to 7 days: 1000*60*60*24*7 = 604,800,000 ms, which fits in an
			// int.
			zoomLvl = 1000 * 60 * 60 * 24 * 7;
			break;
		case WEEK:
			// The week view spans 21 days: 1,814,400,000 ms, still below Integer.MAX_VALUE
			// (2,147,483,647).
			zoomLvl = 1000 * 60 * 60 * 24 * 7 * 3;
			break;
		case MONTH:
			// The month view spans 92 days, 7,948,800,000 ms, which exceeds the int range, so the
			// 1000L literal forces long arithmetic.
			zoomLvl = 1000L * 60 * 60 * 24 * 92;
			break;
		default:
			throw new InvalidParameterException("Wrong value of selectedTime");
		}
		
		svS = new SenseViewSynchronizer(
				this, 
				new String[]{sensor}, 
				false, 
				true, 
				new SenseViewStyle(
						Color.argb(0xff, 0x7f, 0x7f, 0xff), // Color low color coded
						Color.argb(0xff, 0xbb, 0xbb, 0xbb), //Color average color coded
						Color.argb(0xff, 0x55, 0x55, 0x55),	//Color high color coded
						Color.WHITE,						//Color background
						Color.argb(0xff, 0x4d, 0xa8, 0xe5),	//Axis line color
						Color.argb(0xff, 0x14, 0x71, 0xbd),	//Color average
						6,									//No values
						false,								//Auto range Y axis
						2.5f,								//Range from 0 to 2.5
						true));

		svS.setDBHistoryLocation(new File(Environment.getExternalStorageDirectory().toString() + "/BrineTra"));
		svS.setZoomLevel(zoomLvl);
		svS.setHistoryMode(true);

		svS.enableAllReceivers();
		// Each receiver's chart is added with layout params -1, -1, that is MATCH_PARENT in both
		// directions.
		for(int i = 0; i < svS.getReceiverCount(); i++) {
			svS.getReceiver(i).setShowBorderAndChart(true);
			((LinearLayout)findViewById(R.id.content_holder)).addView(svS.getReceiver(i).getChart().getView(), new LinearLayout.LayoutParams(-1, -1));
		}
		
		svS.setTimePosition(new Date().getTime());

		// Repoints the "now" button at the newly built synchronizer; without this the button would
		// act on the discarded one.
		setTimeListener.setSvsRef(svS);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Footer and header are rebuilt on every resume. Both cycling listeners read the footer
		// field to relabel buttons, so they depend on onResume having run.
		footer = new SimpleFooter(this); 
		footer.setBackButtonToHome(true);
		Button footer0 = footer.getButton(0);
		Button footer1 = footer.getButton(1);
		Button footer2 = footer.getButton(2);
		footer0.setOnClickListener(setTimeListener);
		footer0.setText(getString(R.string.string_now));		
		footer1.setOnClickListener(changeTimeSpanListener);
		// Button 1 names the span it will switch to: DAY shows week, WEEK shows month and MONTH
		// shows day, matching ChangeTimeSpanListener's cycle.
		footer1.setText(getString(changeTimeSpanListener.currTime == TimeSpan.DAY ? R.string.string_week
				: changeTimeSpanListener.currTime == TimeSpan.WEEK ? R.string.string_month : R.string.string_day));
		footer2.setOnClickListener(changeSensorListener);
		// Button 2 likewise names the sensor after the current one: while GPAHR is shown, it reads
		// "Zephyr Respiration Rate".
		footer2.setText(changeSensorListener.getCurrSensor().next().getLabel());

		SimpleHeader header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(R.color.sc_light_blue));
		ImageButton[] headerBtns = header.getButtons();
		for(ImageButton button : headerBtns) {
			button.setVisibility(View.GONE);
		}
		TextView headerText = header.getTextView();
		// Portrait sets the title with the icon to its left; landscape places the icon above and
		// sets no text here.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			headerText.setText("Peers Steps");
			headerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.launcher_app_icon_peers_steps2, 0, 0, 0);
		} else {
			headerText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.launcher_app_icon_peers_steps2, 0, 0);
		}
		// A missing preference defaults to true, which gives 30 dip text; false gives 22 dip.
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("use_big_small_font", true)) {
			footer0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			footer1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			footer2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		} else {
			footer0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			footer1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			footer2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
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
	 * Does nothing when no graph has been built. Otherwise it disables the receivers, removes each
	 * chart view from content_holder, then destroys them. Views are removed before
	 * destroyAllReceivers, while getReceiverCount still counts the old receivers.
	 */
	private void clearSenseViewSynchronizer() {
		if(svS != null) {
			svS.disableAllReceivers();
			for(int i = 0; i < svS.getReceiverCount(); i++) {
				((LinearLayout)findViewById(R.id.content_holder)).removeView(svS.getReceiver(i).getChart().getView());
			}
			svS.destroyAllReceivers();
		}
	}

	/**
	 * Jumps the chart to the current time. It holds the synchronizer weakly and must be repointed
	 * with setSvsRef after each rebuild.
	 */
	private class SetTimeListener implements View.OnClickListener {
		private WeakReference<SenseViewSynchronizer> svsRef;
		public SetTimeListener(SenseViewSynchronizer svs) {
			svsRef = new WeakReference<SenseViewSynchronizer>(svs);
		}
		@Override
		public void onClick(View v) {
			svsRef.get().setTimePosition(new Date().getTime());
		}
		
		public void setSvsRef(SenseViewSynchronizer svs) {
			svsRef = new WeakReference<SenseViewSynchronizer>(svs);
		}
	}

	/**
	 * Advances the span DAY to WEEK to MONTH to DAY and relabels footer button 1 with the span
	 * after that. It then tells the sensor listener the new span and rebuilds the graph with its
	 * own copy of the current sensor.
	 */
	private class ChangeTimeSpanListener implements View.OnClickListener {
		private WeakReference<SenseViewGraphBH3> actRef;
		private TimeSpan currTime;
		private Sensor currSen;
		public ChangeTimeSpanListener(SenseViewGraphBH3 activity, TimeSpan currTime, Sensor currSen) {
			actRef = new WeakReference<SenseViewGraphBH3>(activity);
			this.currTime = currTime;
			this.currSen = currSen;
		}

		public void updateCurrSen(Sensor newSen) {
			currSen = newSen;
		}

		@Override
		public void onClick(View v) {
			// Every case of the switch overwrites these defaults.
			TimeSpan newTime = TimeSpan.DAY;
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
				throw new InvalidParameterException("Wrong value of selectedTime in ChangeTimeSpanListener");
			}
			currTime = newTime;
			// Keeps the sensor listener's copy of the span in step, so a later sensor change
			// rebuilds with this span.
			actRef.get().changeSensorListener.updateCurrTime(newTime);
			actRef.get().footer.getButton(1).setText(buttonLable);
			actRef.get().setupGraph(newTime, currSen);
		}
	}

	/**
	 * Advances to the next sensor, relabels button 2 with the one after it and informs the span
	 * listener. It then rebuilds the graph and stores the new sensor's name under
	 * preference_key_current_bh3_graph.
	 */
	private class ChangeSensorListener implements View.OnClickListener {
		private WeakReference<SenseViewGraphBH3> actRef;
		private TimeSpan currTime;
		private Sensor currSen;
		public ChangeSensorListener(SenseViewGraphBH3 activity, TimeSpan currTime, Sensor currSen) {
			actRef = new WeakReference<SenseViewGraphBH3>(activity);
			this.currTime = currTime;
			this.currSen = currSen;
		}
		
		
		public Sensor getCurrSensor() {
			return currSen;
		}
		
		public void updateCurrTime(TimeSpan newTime) {
			currTime = newTime;
		}

		@Override
		public void onClick(View v) {
			Sensor newSen = currSen.next();
			// Example: from GPAHR, newSen is GPARR and the label names GPAST, the sensor a further
			// click would select.
			String buttonLabel = newSen.next().getLabel();
			currSen = newSen;
			actRef.get().changeTimeSpanListener.updateCurrSen(newSen);
			actRef.get().footer.getButton(2).setText(buttonLabel);
			actRef.get().setupGraph(currTime, newSen);
			SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edt = defaultSharedPrefs.edit();
			edt.putString(getString(R.string.preference_key_current_bh3_graph), newSen.getName());
			edt.commit();
		}		
	}

	/**
	 * Display spans; setupGraph maps each one to a zoom level.
	 */
	private enum TimeSpan {DAY, WEEK, MONTH};

	/**
	 * Sensor channels cycled in declaration order. Each constant's next() returns the following
	 * constant and the last wraps to the first, so repeated clicks loop through all 18.
	 */
	private enum Sensor {
		/** Zephyr Heart Rate */
		GPAHR{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Respiration Rate (breaths per minute) */		
		GPARR{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Skin Temperature */ 
		GPAST{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Posture */
		GPAPO{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Activity */
		GPAAC{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Battery Status */
		GPABS{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr HR Data OK */
		GPAOK{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr ECG */
		ECG{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Accelerometer X */
		ACCX{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Accelerometer Y */
		ACCY{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Accelerometer Z */
		ACCZ{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Accelerometer Absolute Value */
		ACCA{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Pedometer (calculated from accelerometer) */
		ACCPM{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr R to R */
		RTR{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr R to R (absolute) */
		RTRA{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		},
		/** Zephyr R to R (absolute, distinct) */
		RTRAD{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Device Internal Temperature */
		PSDPDT{
			@Override
			public Sensor next() {
				return values()[ordinal()+1];
			}
		}, 
		/** Zephyr Estimated Core Temperature */
		PSDPET{
			@Override
			public Sensor next() {
				// Wrap-around: the last constant returns the first, GPAHR.
				return values()[0];
			}
		};

		/**
		 * Channel identifiers handed to the synchronizer, indexed by ordinal, so their order must
		 * match the constant order above. A new constant needs an entry here and in lables at the
		 * same position.
		 */
		private final String[] names = {
				"ZEPGPAHR", 
				"ZEPGPARR", 
				"ZEPGPAST", 
				"ZEPGPAPO", 
				"ZEPGPAAC", 
				"ZEPGPABS", 
				"ZEPGPAOK", 
				"ZEPECG", 
				"ZEPACCX", 
				"ZEPACCY",  
				"ZEPACCZ",  
				"ZEPACCA",  
				"ZEPACCPM",  
				"ZEPRTR",  
				"ZEPRTRA",  
				"ZEPRTRAD",
				"ZEPPSDPDT",  
				"ZEPPSDPET"
		};

		/**
		 * Button labels, indexed by ordinal in the same order as names.
		 */
		private final String[] lables = {
				"Zephyr Heart Rate", 
				"Zephyr Respiration Rate", 
				"Zephyr Skin Temperature", 
				"Zephyr Posture", 
				"Zephyr Activity", 
				"Zephyr Battery Status", 
				"Zephyr HR Data OK", 
				"Zephyr ECG", 
				"Zephyr Accelerometer X", 
				"Zephyr Accelerometer Y", 
				"Zephyr Accelerometer Z", 
				"Zephyr Accelerometer Absolute Value", 
				"Zephyr Pedometer (calculated from accelerometer)", 
				"Zephyr R to R", 
				"Zephyr R to R (absolute)", 
				"Zephyr R to R (absolute, distinct)", 
				"Zephyr Device Internal Temperature", 
				"Zephyr Estimated Core Temperature"
		};

		abstract public Sensor next(); 
		public String getName() {
			return names[ordinal()];
		}
		public String getLabel() {
			return lables[ordinal()];
		}
	}
}
