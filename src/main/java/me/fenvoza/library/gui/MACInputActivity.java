/*
 * Lets the user type or capture the Bluetooth address of a sensor and stores it in default shared
 * preferences under a key chosen by the mac_input_mode extra. The field starts with the stored
 * address. For modes 0 and 1 a Bluetooth Low Energy scan runs, the address of the first device
 * reported replaces the field text, and scanning then stops. Input comes either from the system
 * soft keyboard with a footer OK button (saveMac) or from the app's own keyboard, whose done key
 * calls KeyboardDoneClickListener. Both paths save the same way, optionally send an analytics
 * event, broadcast a stop-services command and finish.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.KeyboardButton;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.KeyboardImageButton;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.OnDoneClickedListener;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * NewApi lint is silenced for the whole class; the Bluetooth Low Energy calls are guarded at
 * runtime by checks for SDK level 18.
 */
@SuppressLint("NewApi")
public class MACInputActivity extends SimplePhoneActivity 
{
	
    private BluetoothAdapter                  mBtAdapter;
    /**
     * Non-null while a scan result is still wanted; UiRunnable sets it to null after taking the
     * first result, which then makes later results and onDestroy skip their work.
     */
    private BluetoothAdapter.LeScanCallback   mLeScanCallback;
	private EditText 	      etMac;
	private SimpleHeader      header;
	private SimplePhoneKeyboard 	keyboard;
	private TextView          macText;
    /**
     * Selects the preference key: 0 peers, 1 lehr, 2 bh3, 3 mytech, 4 glucose, with any other
     * value falling back to the peers key. Only 0 and 1 start a scan, and only 0 sends analytics.
     */
    private int               mode;

	private SharedPreferences defaultSharedPrefs;
	/**
	 * Read from show_help (default true) and passed to every long-click help listener built for
	 * the keyboard keys.
	 */
	private boolean showHelp = true;
	
	@Override
	protected void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle);
		setContentView(R.layout.create_mac);
		
		
		
		// get extras - tells(says) what mac input activity should do
		Intent intent = getIntent();
		// A missing mode (AdvancedSettings' peers entry sends none) defaults to 0.
		mode = intent.getIntExtra("mac_input_mode", 0);
		
		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		showHelp = defaultSharedPrefs.getBoolean("show_help", true);
		
		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setText(getResources().getString(R.string.mac_input_header).toUpperCase(Locale.getDefault()));
		
		macText = (TextView)findViewById(R.id.tv_mac_title);
		etMac = (EditText)findViewById(R.id.et_enter_mac);
		
        // The initial value doubles as the default, so a mode outside 0 to 4 edits the peers key.
        // The same switch is repeated in both save paths and must stay in step with this one.
        String prompt = "me.fenvoza.simplephone.library.sensors.peers_mac";
		// trenutno nastavljen mac pridobimo iz defaultSharedPref
		switch(mode)
		{
			case 0:
				prompt = "me.fenvoza.simplephone.library.sensors.peers_mac";
				break;
			case 1:
				prompt = "me.fenvoza.simplephone.library.sensors.lehr_mac";
				break;
			case 2:
				prompt = "me.fenvoza.simplephone.library.sensors.bh3_mac";
				break;
            case 3:
                prompt = "me.fenvoza.simplephone.library.sensors.mytech_mac";
                break;
			case 4:
				prompt = "me.fenvoza.simplephone.library.sensors.glucose_mac";
				break;
		}
        // An absent key gives an empty field.
        etMac.setText(defaultSharedPrefs.getString(prompt, ""));
		//show keyboard
		if(defaultSharedPrefs.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", false))
        {
			// Reached when show_keyboard is true (default false): the system soft keyboard is kept
			// visible, the custom keyboard is hidden and the footer OK button saves. Otherwise the
			// custom keyboard is built in the else branch.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			final LinearLayout keyb = (LinearLayout)findViewById(R.id.sp_keyboard);
			keyb.setVisibility(View.GONE);
            
			final LinearLayout footerLayout = (LinearLayout)findViewById(R.id.footer);
			footerLayout.setVisibility(View.VISIBLE);
			
			final LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.smsbody);
			
			LinearLayout.LayoutParams params1,params2;
			// Footer and text area share the space 1 to 2 by weight, side by side in landscape and
			// stacked otherwise; that is why the size on the weighted axis is zero.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	        {
				params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2);
	        }
	        else
	        {
	        	params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
	        	params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2);
	        }

			footerLayout.setLayoutParams(params1);
			buttonLayout.setLayoutParams(params2);
			
			SimpleFooter footer = new SimpleFooter(this);
			footer.hideRow(0);
			
			// Footer button 2 is relabelled OK and becomes the save button in this path.
			Button deleteButton = footer.getButton(2);
			deleteButton.setText(R.string.ok);
			deleteButton.setOnClickListener(saveMac);
        }
        else
	        {
			//keyboard
			keyboard = new SimplePhoneKeyboard(this, R.id.et_enter_mac);
			keyboard.init();
			keyboard.setOnDoneClickedListener(new KeyboardDoneClickListener(this));
			keyboard.setDeleteExitEnabled(true);

			// Restores keyboard state from the onCreate bundle, as saved by onSaveInstanceState.
			// The code below assumes row 2, column 3 of the keyboard grid is an image button and
			// restyles it as the green check commit key. The four keys of row 2 also get
			// long-click help.
			keyboard.loadKeyboardState(bundle);
	 		
			/* ce slucajno ima background button se drugac orisan originalno*/
			KeyboardButton[][] kbArray = keyboard.getKeyboardArray();
	 		((KeyboardImageButton) kbArray[2][3]).buttonImage.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
	 		((KeyboardImageButton) kbArray[2][3]).buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.check_yes));
	 		
	 		//nova gesta za keyboard
	         /* setOnLongClickHelp */
	 		kbArray[2][0].buttonView.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_sms_keyboard_next, showHelp));
        	kbArray[2][1].buttonView.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_sms_keyboard_switch, showHelp));
        	((KeyboardImageButton) kbArray[2][2]).buttonImage.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_sms_keyboard_space, showHelp));
        	int BTN_SETTINGS_GESTA = R.string.btn_help_mac_keyboard_commit;
        	((KeyboardImageButton) kbArray[2][3]).buttonImage.setOnLongClickListener(SimpleUtil.setHelp(this, BTN_SETTINGS_GESTA, showHelp));
	 		
        }
		
		adjustTextSizes(findViewById(R.id.create_mac_root));

		//ce gre za ble device pojdi skenirat
		if(mode == 0 || mode == 1)
		{
			// The scan API needs SDK 18, so on older devices modes 0 and 1 show a toast and close
			// the activity without saving.
			if(Build.VERSION.SDK_INT >= 18)
				findLEDevice();
            else
            {
                Toast.makeText(this, "API level to low for Bluetooth low energy", Toast.LENGTH_SHORT).show();
                finish();
            }
		}
	}
	
    @SuppressLint("NewApi")
    private void findLEDevice()
    {
        // Devices with the BLE system feature get the adapter from BluetoothManager, and other
        // devices get the default adapter. A device without Bluetooth gives null, and no scan
        // starts.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            // Initializes Bluetooth adapter.
            final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter = bluetoothManager.getAdapter();
        }
        else
        {
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    
        mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                        byte[] scanRecord) {
                        
        	// update the field on the UI thread
        	UiRunnable uiRun = new UiRunnable(device.getAddress());
        	// Every scan result is posted separately; UiRunnable drops all but the first.
        	runOnUiThread(uiRun);
        }
            };
            
        if (mBtAdapter != null)
            mBtAdapter.startLeScan(mLeScanCallback); 
    }
    
    /**
     * Save path for the system-keyboard layout, wired to footer button 2;
     * KeyboardDoneClickListener repeats the same steps for the custom keyboard.
     */
    private View.OnClickListener saveMac = new View.OnClickListener()
    {
		public void onClick(View arg0)
		{
			Log.d("SimplePhone", "onDone click 2.0");
			SharedPreferences.Editor editor = defaultSharedPrefs.edit();
			
			// put new mac in pref
            String prompt = "me.fenvoza.simplephone.library.sensors.peers_mac";
			switch(mode)
			{
				case 0:
					prompt = "me.fenvoza.simplephone.library.sensors.peers_mac";
					break;
				case 1:
					prompt = "me.fenvoza.simplephone.library.sensors.lehr_mac";
					break;
				case 2:
					prompt = "me.fenvoza.simplephone.library.sensors.bh3_mac";
					break;
				case 3:
					prompt = "me.fenvoza.simplephone.library.sensors.mytech_mac";
					break;
				case 4:
					prompt = "me.fenvoza.simplephone.library.sensors.glucose_mac";
					break;			
			
			}
            editor.putString(prompt, etMac.getText().toString());
			// commit writes synchronously, so the new address is stored before the broadcast below
			// is sent.
			editor.commit();
			
			//analytics
			try
			{
				// Analytics is allowed by default and is sent only for mode 0, with the address as
				// the label. Any exception, including a ClassCastException if the application is
				// not MyApplication, is printed, and the save still completes.
				boolean allowGA = defaultSharedPrefs.getBoolean("me.fenvoza.simplephonelibrary.allow_google_analytics", true);
				if(allowGA && mode == 0)
				{ 
					// Get tracker.
					Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
			        
					// Send the name of the MAC + change
					t.send( new HitBuilders.EventBuilder()
					    .setCategory(getString(R.string.analytics_peers_category))
					    .setAction(getString(R.string.analytics_peers_action))
					    .setLabel(etMac.getText().toString())
					    .build()
					);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			//refresh service connections
			Intent intent = new Intent("si.torvenia.senseview.ConnectServiceCommand");
			intent.putExtra("si.torvenia.senseview.ConnectServiceCommandType", "si.torvenia.senseview.CommandStopServices");
			// Sent after the preference write and before finish; this activity does not wait for
			// any reply.
			sendBroadcast(intent);
			
			finish();
		}
	};
    
	// ----------------------------------------

	private static class KeyboardDoneClickListener implements OnDoneClickedListener
    {
		/**
		 * Weak so that the keyboard's listener does not keep a finished activity reachable; if the
		 * activity has been collected, a done click does nothing.
		 */
		private WeakReference<MACInputActivity> activityRef;
		
		public KeyboardDoneClickListener(MACInputActivity activity)
		{
			this.activityRef = new WeakReference<MACInputActivity>(activity);
		}
		
		public void onDoneClick() 
		{
			final MACInputActivity activity = activityRef.get();
			if(activity != null)
			{	
				Log.d("SimplePhone", "onDone click");
				SharedPreferences.Editor editor = activity.defaultSharedPrefs.edit();
				
				//put new mac in pref
                String prompt = "me.fenvoza.simplephone.library.sensors.peers_mac";
				switch(activity.mode)
				{
					case 0:
                        prompt = "me.fenvoza.simplephone.library.sensors.peers_mac";
						break;
					case 1:
                        prompt = "me.fenvoza.simplephone.library.sensors.lehr_mac";
						break;
					case 2:
                        prompt = "me.fenvoza.simplephone.library.sensors.bh3_mac";
						break;
                    case 3:
                        prompt = "me.fenvoza.simplephone.library.sensors.mytech_mac";
                        break;
					case 4:
                        prompt = "me.fenvoza.simplephone.library.sensors.glucose_mac";
						break;			
				
				}
                editor.putString(prompt, activity.etMac.getText().toString());
				editor.commit();
				
				//analytics
				try
				{
					boolean allowGA = activity.defaultSharedPrefs.getBoolean("me.fenvoza.simplephonelibrary.allow_google_analytics", true);
					if(allowGA && activity.mode == 0)
					{ 
						// Get tracker.
						Tracker t = ((MyApplication) activity.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
				        
						// Send the name of the MAC + change
						t.send( new HitBuilders.EventBuilder()
						    .setCategory(activity.getString(R.string.analytics_peers_category))
						    .setAction(activity.getString(R.string.analytics_peers_action))
						    .setLabel(activity.etMac.getText().toString())
						    .build()
						);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				//refresh service connections
				Intent intent = new Intent("si.torvenia.senseview.ConnectServiceCommand");
				intent.putExtra("si.torvenia.senseview.ConnectServiceCommandType", "si.torvenia.senseview.CommandStopServices");
				activity.sendBroadcast(intent);
				
				activity.finish();
			}
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Null in the system-keyboard path, where there is nothing to re-enable.
		if(keyboard != null)
			keyboard.setDeleteExitEnabled(true);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

        // Stops a scan that is still running; once UiRunnable has taken a result the callback is
        // null and this step is skipped.
        if(mLeScanCallback != null && mBtAdapter != null && Build.VERSION.SDK_INT >= 18)
            mBtAdapter.stopLeScan(mLeScanCallback);

		
		unbindDrawables(findViewById(R.id.create_mac_root));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Only the custom keyboard path saves state. The keyboard returns the bundle to use, and
		// super receives that bundle; the title view's text is stored in it under macText.
		if(keyboard != null)
		{
			outState = keyboard.saveKeyboardState(outState);
			
			//save MAC TEXT
			outState.putString("macText", macText.getText().toString());
		}
		
		super.onSaveInstanceState(outState);
	}

	private class UiRunnable implements Runnable
	{
		private String deviceAdd;
		
		public UiRunnable(String deviceAdd) {
			super();
			this.deviceAdd = deviceAdd;
		}


		@Override
		public void run() {
			// A later queued result finds the callback already null and returns, so only the first
			// device address is written. That address replaces whatever the field held, including
			// text the user typed.
			if(mLeScanCallback == null)
				return;
			etMac.setText(""+deviceAdd);
			if(mLeScanCallback != null && mBtAdapter != null && Build.VERSION.SDK_INT >= 18)
	            mBtAdapter.stopLeScan(mLeScanCallback);
			// Clearing the callback after stopping the scan marks it finished for onDestroy and
			// for any runnables still queued.
			mLeScanCallback = null;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// consume the menu key so no options menu opens
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
    		return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
