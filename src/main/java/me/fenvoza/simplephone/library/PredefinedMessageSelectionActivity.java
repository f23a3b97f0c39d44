/*
 * Lists the stored predefined SMS texts plus a trailing "add new" entry on the four-button list
 * screen, and opens EnterPredefinedMessage for the pressed entry. A ResponseReceiverCarer,
 * registered only while the screen is resumed, refreshes the list when an ACTION_RESP broadcast
 * arrives.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleFourButtonActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class PredefinedMessageSelectionActivity extends SimpleFourButtonActivity 
	{

	private ResponseReceiverCarer responseReceiver;
	public static final String EXTRA_SMS_TEXT = "me.fenvoza.simplephone.library.PredefinedMessageSelectionActivity.EXTRA_SMS_TEXT";
	public static final String EXTRA_SMS_INDEX = "me.fenvoza.simplephone.library.PredefinedMessageSelectionActivity.EXTRA_SMS_INDEX";
	private boolean responseReceiverRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// Seeds the default messages into their preferences file before the list is built.
		SimpleUtil.putDefaultPredefinedMsgs(getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", MODE_PRIVATE),
																				getResources());

		SimpleHeader header = getHeader();
		header.setBackgroundColor(this.getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(getString(R.string.predefined).toUpperCase(Locale.getDefault()));

		SimpleFooter footer = getFooter();

		// Every footer button goes through disableButton, and then button 0 is made visible again.
		for (int i = 0; i < footer.getButtons().length; i++)
			footer.disableButton(i, true);

		footer.getButton(0).setVisibility(View.VISIBLE);
		footer.setBackButtonToHome(false);

		setIsContactScreen(false);

		responseReceiver = new ResponseReceiverCarer(this);
		}

	@Override
	protected void onResume()
		{
		super.onResume();

		// The flag keeps registration and unregistration paired, because unregisterReceiver throws
		// for a receiver that is not registered.
		if (!responseReceiverRegistered)
			{
			responseReceiverRegistered = true;
			registerReceiver(responseReceiver, new IntentFilter(ResponseReceiverCarer.ACTION_RESP));
			}

		}

	@Override
	protected void onPause()
		{
		super.onPause();

		if (responseReceiverRegistered)
			{
			responseReceiverRegistered = false;
			unregisterReceiver(responseReceiver);
			}
		}

	/**
	 * Holds the activity weakly, so a broadcast that arrives after the activity is collected is
	 * ignored.
	 */
	public static class ResponseReceiverCarer extends BroadcastReceiver
		{
		public static final String ACTION_RESP = "me.fenvoza.simplephone.library.MESSAGE_PROCESSED_CARER";
		private WeakReference<PredefinedMessageSelectionActivity> activityRef;

		public ResponseReceiverCarer(PredefinedMessageSelectionActivity activity)
			{
			activityRef = new WeakReference<PredefinedMessageSelectionActivity>(activity);
			}

		@Override
		public void onReceive(Context context, Intent intent)
			{
			PredefinedMessageSelectionActivity activity = activityRef.get();
			if (activity != null)
				{
				activity.refreshList();
				}

			}
		}

	@Override
	protected ArrayList<SimpleListable> populateList()
		{
		ArrayList<SimpleListable> ret = new ArrayList<SimpleListable>();
		ret.addAll(SimpleUtil.getPredefinedMessages(getApplicationContext(), false));
		// Entry with an empty number, appended last so that its index equals the number of
		// messages; with 3 messages it is index 3.
		ret.add(new Contact(getString(R.string.add_new), ""));
		return ret;
		}

	@Override
	protected void onMainButtonClick(View v, int listIndex)
		{
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		Intent i = new Intent(this, EnterPredefinedMessage.class);
		// Passes the button label, which for the last entry is the "add new" label, together with
		// its list index.
		i.putExtra(EXTRA_SMS_TEXT, ((Button) v).getText().toString());
		i.putExtra(EXTRA_SMS_INDEX, listIndex);
		startActivity(i);
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{

		// The menu key is consumed, so it has no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;

		return super.onKeyDown(keyCode, event);
		}

	/**
	 * Left empty, so this screen adds no help of its own.
	 */
	@Override
	protected void setHelp() {
		
	}

	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		// Dropped after super.onDestroy; onPause has already unregistered it by then.
		responseReceiver = null;
		}

	}
