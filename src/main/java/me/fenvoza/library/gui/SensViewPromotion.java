/*
 * Shows a promotion screen for a store app and lets the user choose not to see it again, saving
 * that choice in default shared preferences under PREFS_KEY_HIDE_SENSVIEW_PROMOTION. On creation
 * it reads that flag. When the flag is set, the activity finishes at once and forwards to a start
 * screen; otherwise it stays up with the toggle drawn as off. The back button forwards the same
 * way: the quick start screen on a first start, and otherwise an intent whose action is the
 * package name plus ".START". The toggle image and the hide-next-time button both flip the same
 * preference and redraw the toggle.
 */
package me.fenvoza.library.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;

public class SensViewPromotion extends SimplePhoneActivity {

	/**
	 * Preference key for the hide flag. A false or missing value means the promotion is shown.
	 */
	public static final String PREFS_KEY_HIDE_SENSVIEW_PROMOTION = ".HideSenseViewPromotionNextTime";
	
	private ImageButton btnBack;
	private Button btnGetApp, btnHideNextTime;
	private ImageButton checkboxHideNextTime;
	private SharedPreferences defaultSharedPrefs;
	/**
	 * On a first start, chooses between QuickStartActivity (true) and the ".START" action intent
	 * (false).
	 */
	private boolean quickStart = true;
	private boolean firstStart = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senseview_promotion);
		
		// Shared Prefs
		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		btnGetApp = (Button) findViewById(R.id.button_get_app);
		btnBack = (ImageButton) findViewById(R.id.image_button_back);
		btnHideNextTime = (Button) findViewById(R.id.button_hide_next_time);
		checkboxHideNextTime = (ImageButton) findViewById(R.id.checkbox_hidde_next_time);
		
		// All four views share one listener, which branches on the clicked view's id.
		btnGetApp.setOnClickListener(promotionClickListener);
		btnHideNextTime.setOnClickListener(promotionClickListener);		
		btnBack.setOnClickListener(promotionClickListener);		
		checkboxHideNextTime.setOnClickListener(promotionClickListener);
		
		// Check if this the first start
		if(!defaultSharedPrefs.contains("app_first_start")) {
			defaultSharedPrefs.edit().putBoolean("app_first_start", true).commit();
			firstStart = true;
		} else {
			firstStart = defaultSharedPrefs.getBoolean("app_first_start", false);
		}
		
		Log.e("sniffer", ""+defaultSharedPrefs.getBoolean(PREFS_KEY_HIDE_SENSVIEW_PROMOTION, false));
		
		// Check if don't show preference is on
		if(!defaultSharedPrefs.getBoolean(PREFS_KEY_HIDE_SENSVIEW_PROMOTION, false)) {
			// no, let's show it
			setCheckBox(false);
		} else {
			// yes, then hide it and launch the start activity
			finish();
			setCheckBox(true);
			if(firstStart) {
				if(quickStart) {
					startActivity(new Intent(getApplicationContext(), QuickStartActivity.class));
				} else {
					// The action is built from the package name: for a package "a.b" the action is
					// "a.b.START", which resolves to whichever activity declares it.
					startActivity(new Intent(getApplicationContext().getPackageName() + ".START"));
				}
			} else {
				startActivity(new Intent(getApplicationContext().getPackageName() + ".START"));
			}
		}
		
		adjustTextSizes(findViewById(R.id.senseview_promotion_root));
		
	}
	
	/**
	 * Draws the two-state toggle as green with check_yes when enabled and red with check_no when
	 * disabled; it only changes images, and callers write the preference.
	 */
	private void setCheckBox(boolean enabled) {
		if(enabled) {
			checkboxHideNextTime.setBackgroundResource(R.drawable.btn_green);
			checkboxHideNextTime.setImageResource(R.drawable.check_yes);
		} else {
			checkboxHideNextTime.setBackgroundResource(R.drawable.btn_red);
			checkboxHideNextTime.setImageResource(R.drawable.check_no);
		}
	}
	
	private View.OnClickListener promotionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Back mirrors the auto-skip branch in onCreate: it closes this screen and forwards to
			// the next one.
			if(v.getId() == R.id.image_button_back) {
				finish();
				// Got to start activity
				if(firstStart) {
					if(quickStart) {
						startActivity(new Intent(getApplicationContext(), QuickStartActivity.class));
					} else {
						// go home
						startActivity(new Intent(getApplicationContext().getPackageName() + ".START"));
					}
				} else { // Not inital start, go home
					startActivity(new Intent(getApplicationContext().getPackageName() + ".START"));	
				}
			} else if(v.getId() == R.id.button_get_app) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=si.torvenia.senseview")));
				} catch (ActivityNotFoundException e) {
					// no app available for the store link
				}
			} else if(v.getId()== R.id.button_hide_next_time ) {
				// Flips the stored flag: reads the current value, redraws the toggle in the
				// opposite state, then commits that state. The checkbox branch below does the
				// same, so both controls stay in step.
				if(!defaultSharedPrefs.getBoolean(SensViewPromotion.PREFS_KEY_HIDE_SENSVIEW_PROMOTION, false)) {
					setCheckBox(true);
					defaultSharedPrefs.edit().putBoolean(SensViewPromotion.PREFS_KEY_HIDE_SENSVIEW_PROMOTION, true).commit();
				} else {
					setCheckBox(false);
					defaultSharedPrefs.edit().putBoolean(SensViewPromotion.PREFS_KEY_HIDE_SENSVIEW_PROMOTION, false).commit();
				}
			} else if(v.getId() == R.id.checkbox_hidde_next_time) {
				if(!defaultSharedPrefs.getBoolean(SensViewPromotion.PREFS_KEY_HIDE_SENSVIEW_PROMOTION, false)) {
					setCheckBox(true);
					defaultSharedPrefs.edit().putBoolean(SensViewPromotion.PREFS_KEY_HIDE_SENSVIEW_PROMOTION, true).commit();
				} else {
					setCheckBox(false);
					defaultSharedPrefs.edit().putBoolean(SensViewPromotion.PREFS_KEY_HIDE_SENSVIEW_PROMOTION, false).commit();
				}
			}
		}
	};
	
}
