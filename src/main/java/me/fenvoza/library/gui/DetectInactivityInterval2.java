/*
 * Lets the user type a whole number and saves it as the inactivity detection interval. onCreate
 * builds the layout and header, limits the field to numbers and attaches a SimplePhoneKeyboard in
 * number/symbol mode, with two keys blanked and the done key restyled. Pressing done calls
 * KeyboardDoneClickListener. It parses the text, commits it to the default preferences, copies it
 * into InactivityDetectionService.DEFAULT_TIME_INTERVAL and closes the screen. Empty or unparsable
 * text leaves the screen open with nothing saved.
 */
package me.fenvoza.library.gui;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.fenvoza.library.core.InactivityDetectionService;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.KeyboardButton;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.KeyboardImageButton;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.OnDoneClickedListener;

import si.torvenia.library.mobilisuperlibrary.R;

public class DetectInactivityInterval2 extends SimplePhoneActivity {
	
	private SimplePhoneKeyboard keyboard;
	private SimpleHeader header;
	
	private EditText etInterval;
	private SharedPreferences defaultSharedPrefs;
	
	private TextView pwdText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_pwd);
		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		etInterval = (EditText) findViewById(R.id.et_enter_mac);
		pwdText = (TextView) findViewById(R.id.tv_mac_title);
		
		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
        header.setIcon(R.drawable.header_icon_settings);
        header.setText(getString(R.string.inactivity_interval));
		
		etInterval.setInputType(InputType.TYPE_CLASS_NUMBER);
		etInterval.setTypeface(Typeface.DEFAULT_BOLD);
		pwdText.setText(getString(R.string.inactivity_set_time_of_detecting_inactivity));
		
		// The keyboard is given the same view id that etInterval was looked up with, so its keys
		// type into that field.
		keyboard = new SimplePhoneKeyboard(this, R.id.et_enter_mac);
		keyboard.init();
		keyboard.setOnDoneClickedListener(new KeyboardDoneClickListener(this));
		keyboard.setDeleteExitEnabled(true);
		keyboard.setKeyboardMode(SimplePhoneKeyboard.KeyboardMode.NUM_SYMBOLS);
		// The key array is read only after the mode is set. In row 2, keys 1 and 2 are made
		// unclickable and drawn as empty placeholders. Key 3 is cast to an image button and gets
		// the green background and check icon.
		KeyboardButton[][] kbArray = keyboard.getKeyboardArray();
        kbArray[2][1].buttonView.setClickable(false);
        kbArray[2][1].buttonView.setText("");
        kbArray[2][1].buttonView.setBackgroundDrawable(getResources()
                .getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder)));
        ((KeyboardImageButton) kbArray[2][2]).buttonImage.setClickable(false);
        ((KeyboardImageButton) kbArray[2][2]).buttonImage.setImageDrawable(null);
        ((KeyboardImageButton) kbArray[2][2]).buttonImage.setBackgroundDrawable(getResources()
                .getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder)));
        ((KeyboardImageButton) kbArray[2][3]).buttonImage.setBackgroundDrawable(getResources()
                .getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
        ((KeyboardImageButton) kbArray[2][3]).buttonImage.setImageDrawable(getResources()
                .getDrawable(R.drawable.check_yes));
	}

	@Override
	protected void onResume() {
		super.onResume();
        adjustTextSizes(findViewById(R.id.create_mac_root));
        // This is applied again each time the screen comes back to the front, not only once in
        // onCreate.
        keyboard.setDeleteExitEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.create_mac_root));
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keyboard writes its state into the same bundle before it is handed to the
        // superclass.
        super.onSaveInstanceState(keyboard.saveKeyboardState(outState));
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true; // if menu button is pressed block input
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Holds the activity only weakly, so the listener kept by the keyboard does not keep a
	 * destroyed screen alive. If the activity has been collected, a done press does nothing.
	 */
	private static class KeyboardDoneClickListener implements OnDoneClickedListener {
		private WeakReference<DetectInactivityInterval2> activityRef;
		private int interval;
		
		public KeyboardDoneClickListener(DetectInactivityInterval2 activity) {
			activityRef = new WeakReference<DetectInactivityInterval2>(activity);
		}

		@Override
		public void onDoneClick() {
			DetectInactivityInterval2 activity = activityRef.get();
			if (activity != null) {
				String test = activity.etInterval.getText().toString();
				if (test != null && test.length() > 0) {
					try {
						// For example, "45" gives 45. Text that does not fit in an int, such as
						// "99999999999", throws. The return then leaves the screen open and writes
						// nothing.
						interval = Integer.parseInt(test);
					} catch (NumberFormatException e) {
						return;
					}
					// commit writes synchronously, so the value is stored before the static field
					// changes and the screen finishes.
					activity.defaultSharedPrefs.edit().putInt("me.fenvoza.simplephone.interval", interval).commit();
					// Any code that reads this static field sees the new value at once, without
					// rereading preferences.
					InactivityDetectionService.DEFAULT_TIME_INTERVAL = interval;
					activity.finish();
				}
			}
		}
	}
}
