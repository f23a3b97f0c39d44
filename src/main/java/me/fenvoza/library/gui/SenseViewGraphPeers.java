/*
 * Shows a chart of one of three fixed data series, each tied to a time span, with footer buttons
 * to jump to now, cycle the span, and a Live button. onCreate creates the span and time listeners,
 * then setupGraph picks the series and window for the span, stores the series in preferences,
 * rebuilds the SenseViewSynchronizer with its charts in content_holder and hands it to
 * SetTimeListener. ChangeTimeSpanListener holds the current span and calls setupGraph on each
 * press. onResume rebuilds the header and footer from that state.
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

public class SenseViewGraphPeers extends SimplePhoneActivity {
	private static final String TAG = "BrineTra_SenseViewGraph";
	/**
	 * Milliseconds per day, scaled by long day counts in setupGraph.
	 */
	private static final long MILLIS_DAY = 86400000;
	
	/**
	 * Null until the first setupGraph; replaced on each span change after the old instance is torn
	 * down.
	 */
	private SenseViewSynchronizer svS = null;
	private SimpleFooter footer;
	private ChangeTimeSpanListener changeTimeSpanListener;
	private SetTimeListener setTimeListener;
	
	private enum TimeSpan {
		DAY, WEEK, MONTH
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senseview_graph);
		try {
			// Order matters: setupGraph ends by calling setTimeListener.setSvsRef, so both
			// listeners are built first; SetTimeListener's first reference is to null.
			changeTimeSpanListener = new ChangeTimeSpanListener(this,
					TimeSpan.DAY);
			setTimeListener = new SetTimeListener(svS);
			setupGraph(TimeSpan.DAY);
			
		} catch (InvalidParameterException e) {
			// Reached only through setupGraph's default branch, for a span outside the three
			// constants.
			e.printStackTrace();
		}
	}

	// Nastavitev grafa glede na parameter selectedTime
	private void setupGraph(TimeSpan selectedTime) throws InvalidParameterException {
		// Clears the old charts so that each span change leaves only one set of chart views.
		clearSenseViewSynchronizer();
		String sensor;
		double zoomLvl;
		// The span picks both the series and the window: DAY → BCNAPRDS over 7 days (604,800,000
		// ms), WEEK → BCNAPRWS over 21 days, MONTH → BCNAPRMS over 92 days (7,948,800,000 ms,
		// beyond int range, hence the long literals).
		switch (selectedTime) {
		case DAY:
			sensor = "BCNAPRDS";
			zoomLvl = 7L * MILLIS_DAY;
			break;
		case WEEK:
			sensor = "BCNAPRWS";
			zoomLvl = 21L * MILLIS_DAY;
			break;
		case MONTH:
			sensor = "BCNAPRMS";
			zoomLvl = 92L * MILLIS_DAY;
			break;
		default:
			throw new InvalidParameterException("Wrong value of selectedTime");
		}
		// The chosen series is committed synchronously before the synchronizer is built, so the
		// stored value changes on every span switch, including the first setup.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor edt = sharedPrefs.edit();
		edt.putString(this.getString(R.string.preference_key_current_activepers_graph), sensor );
		edt.commit();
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
		// The chart of each receiver is enabled and added to the holder at full size.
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
		// Runs on each resume, recreating the footer and header and reattaching listeners; the
		// span persists in changeTimeSpanListener.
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
		// The label names the span that the next press switches to, using the same mapping as
		// ChangeTimeSpanListener.onClick.
		footer1.setText(this.getString(changeTimeSpanListener.currTime == TimeSpan.DAY ? R.string.string_week
				: changeTimeSpanListener.currTime == TimeSpan.WEEK ? R.string.string_month : R.string.string_day));
		// This listener holds whichever synchronizer svS pointed to when onResume ran; with isLive
		// true, a press calls setHistoryMode(false).
		footer2.setOnClickListener(new LiveHistoryListener(svS,true));
		footer2.setText("Live");
		// After its listener and text are set, button 2 is passed to disableButton with true.
		footer.disableButton(2, true);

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
		// The preference defaults to true, which gives 30 dip text; false gives 22 dip.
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
	 * Disables the receivers, removes their charts from content_holder, then destroys them; does
	 * nothing while svS is null.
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
	 * Jumps the current chart to now; setupGraph swaps in each new synchronizer.
	 */
	private class SetTimeListener implements OnClickListener {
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
	 * Cycles DAY → WEEK → MONTH → DAY; each press rebuilds the graph and so also changes the
	 * stored series.
	 */
	private class ChangeTimeSpanListener implements OnClickListener {
		private WeakReference<SenseViewGraphPeers> actRef;
		private TimeSpan currTime;

		public ChangeTimeSpanListener(SenseViewGraphPeers activity, TimeSpan currTime) {
			actRef = new WeakReference<SenseViewGraphPeers>(activity);
			this.currTime = currTime;
		}

		@Override
		public void onClick(View v) {
			TimeSpan newTime;
			// Overwritten in every case; the label names the span after the new one, e.g. moving
			// to MONTH labels the button with day.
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
			actRef.get().footer.getButton(1).setText(buttonLable);
			actRef.get().setupGraph(newTime);
		}
	}
	
	/**
	 * Switches history mode on the synchronizer it was given; the flag is fixed at construction,
	 * so every press passes the same value.
	 */
	private class LiveHistoryListener implements OnClickListener {
		private WeakReference<SenseViewSynchronizer> svsRef;
		private boolean isLive;
		
		public LiveHistoryListener(SenseViewSynchronizer svs, boolean isLive){
			this.svsRef = new WeakReference<SenseViewSynchronizer>(svs);
			this.isLive = isLive;
		}
		
		@Override
		public void onClick(View v) {
			svsRef.get().setHistoryMode(! isLive);
		}
	}
}
