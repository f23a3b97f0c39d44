/*
 * Screen that makes this app the phone's home screen or gives that role back. onResume enables
 * only the footer action that applies, judged by SimpleUtil.isOurLauncherDefault; the third footer
 * button is disabled and gets no listener.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class LockscreenActivity extends SimplePhoneActivity {
	private SimpleHeader header;
	private SimpleFooter footer;
	
	private TextView tvHelpText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_lock_unlock_screen);
		
		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setIcon(R.drawable.header_icon_settings);		
		header.setBackgroundColor(getResources().getColor(me.fenvoza.library.gui.SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setText(R.string.lock_unlock);

		footer = new SimpleFooter(this);
		footer.getButton(0).setText(R.string.lock);
		footer.getButton(1).setText(R.string.unlock);
		footer.disableButton(2, false);
		footer.getButton(0).setOnClickListener(new FooterClickListener(this));
		footer.getButton(1).setOnClickListener(new FooterClickListener(this));
		
		tvHelpText = ((TextView) findViewById(R.id.tv_lockscreen_help_text));
		// The layout's help text is shown upper-cased in the device's default locale.
		tvHelpText.setText(tvHelpText.getText().toString().toUpperCase(Locale.getDefault()));
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.ll_lockscreen_root));
		Log.d("SimplePhone", "LockscreenActivity onResume");
		
		// let's show only the button the user can use
		if(SimpleUtil.isOurLauncherDefault(getApplicationContext())){
			footer.disableButton(0, false);
			footer.enableButton(1, false);
		} else {
			footer.enableButton(0, false);
			footer.disableButton(1, false);
		}

	}
	

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Holds the activity weakly so the view does not keep it alive; a click arriving after the
	 * activity is collected does nothing.
	 */
	private static class FooterClickListener implements View.OnClickListener {
		private WeakReference<LockscreenActivity> w;

		public FooterClickListener(LockscreenActivity a) {
			w = new WeakReference<LockscreenActivity>(a);
		}

		@Override
		public void onClick(View v) {
			LockscreenActivity a = w.get();
			if (a != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (v.getId() == R.id.footer_btn_0) {
					// lock screen button
					Intent i = new Intent();
					// A plain HOME intent lets the system resolve the home app, offering a chooser
					// when several exist and none is default, which is how the user can pick this
					// launcher.
					i.setAction(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					a.startActivity(i);
				} else if (v.getId() == R.id.footer_btn_1) {
					// unlock screen button
					a.getPackageManager().clearPackagePreferredActivities(a.getPackageName());
					a.createCustomToast(R.string.lockscreen_toast_unlocked, Toast.LENGTH_SHORT);
					a.footer.enableButton(0, false);
					a.footer.disableButton(1, false);
				}
			}
		}
	}
	
}
