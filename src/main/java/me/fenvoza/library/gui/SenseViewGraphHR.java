/*
 * Shows the "LEHHRMHR" channel in a chart built once in onCreate, with a seven-day zoom in history
 * mode, reading from BrineTra on external storage. onResume rebuilds the footer and header: button
 * 0 jumps to now, and buttons 1 and 2 switch the same synchronizer between history and live mode.
 * onDestroy disables the receivers, removes their chart views and destroys them. The synchronizer
 * is never replaced, so each resume binds fresh listeners straight to it.
 */
package me.fenvoza.library.gui;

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
import java.util.Date;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;
import si.torvenia.senseview.library.dashboard.SenseViewStyle;
import si.torvenia.senseview.library.dashboard.SenseViewSynchronizer;

public class SenseViewGraphHR extends SimplePhoneActivity {
	private static final String TAG = "BrineTra_SenseViewGraph";
	private static final long MILLIS_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Created in onCreate and used by every listener and by onDestroy, which dereferences it
	 * without a null check.
	 */
	SenseViewSynchronizer svS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senseview_graph);

		svS = new SenseViewSynchronizer(
				this, 
				new String[]{"LEHHRMHR"}, 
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
		// 1000*60*60*24*7 = 604,800,000 ms, a seven-day window that fits in an int.
		svS.setZoomLevel(1000 * 60 * 60 * 24 * 7);
		svS.setHistoryMode(true);

		svS.enableAllReceivers();
		for(int i = 0; i < svS.getReceiverCount(); i++) {
			// Each chart view fills content_holder (-1, -1 is MATCH_PARENT).
			svS.getReceiver(i).setShowBorderAndChart(true);
			((LinearLayout)findViewById(R.id.content_holder)).addView(svS.getReceiver(i).getChart().getView(), new LinearLayout.LayoutParams(-1, -1));
		}
		svS.setTimePosition(new Date().getTime());
	}

	@Override
	public void onResume() {
		super.onResume();
		SimpleFooter footer = new SimpleFooter(this); 
		footer.setBackButtonToHome(true);
		Button footer0 = footer.getButton(0);
		Button footer1 = footer.getButton(1);
		Button footer2 = footer.getButton(2);
		// Each resume creates new listener instances; they hold svS weakly, and the svS field
		// keeps it reachable.
		footer0.setOnClickListener(new SetTimeListener(svS));
		footer0.setText("Now");		
		// With isLive false this button turns history mode on; the isLive true button turns it
		// off, giving live mode.
		footer1.setOnClickListener(new LiveHistoryListener(svS, false));
		footer1.setText("History");
		footer2.setOnClickListener(new LiveHistoryListener(svS, true));
		footer2.setText("Live");
		
		SimpleHeader header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(R.color.sc_light_blue));
		ImageButton[] headerBtns = header.getButtons();
		for(ImageButton button : headerBtns) {
			button.setVisibility(View.GONE);
		}
		TextView headerText = header.getTextView();
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			headerText.setText("Peers Steps");
			headerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.launcher_app_icon_peers_steps2, 0, 0, 0);
		} else {
			headerText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.launcher_app_icon_peers_steps2, 0, 0);
		}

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
		svS.disableAllReceivers();
		// Chart views are removed before destroyAllReceivers, while getReceiverCount still counts
		// the receivers.
		for(int i = 0; i < svS.getReceiverCount(); i++) {
			((LinearLayout)findViewById(R.id.content_holder)).removeView(svS.getReceiver(i).getChart().getView());
		}
		svS.destroyAllReceivers();
	}

	/**
	 * Switches the synchronizer between history and live display by passing the negation of isLive
	 * to setHistoryMode.
	 */
	private class LiveHistoryListener implements View.OnClickListener {
		private WeakReference<SenseViewSynchronizer> svsRef;
		private boolean isLive;
		public LiveHistoryListener(SenseViewSynchronizer svs, boolean isLive) {
			svsRef = new WeakReference<SenseViewSynchronizer>(svs);
			this.isLive = isLive;
		}
		@Override
		public void onClick(View v) {
			svsRef.get().setHistoryMode(!isLive);
		}
	}	
	/**
	 * Moves the chart's time position to the current time when pressed.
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
	}

}
