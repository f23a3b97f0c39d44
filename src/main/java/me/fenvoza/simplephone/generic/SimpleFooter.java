/*
 * Wraps the footer of a SimplePhoneActivity. The constructor finds three action buttons, two
 * button rows and a back button in the activity's views, and wires the back button to finish the
 * activity. The activity is held only through a weak reference. If it is already gone at
 * construction, every view field stays null, and the row methods, disableButton and enableButton
 * then do nothing. Disabling a button stores its label in buttonStrings so that enableButton can
 * restore it, and setBackButtonCancelSendingLocation decides whether back also sets a result code.
 */
package me.fenvoza.simplephone.generic;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import me.fenvoza.library.gui.SetTheme;

import si.torvenia.library.mobilisuperlibrary.R;

public class SimpleFooter {

	private Button[] buttons;
	private CharSequence[] buttonStrings;
	private ImageButton backButton;
	private LinearLayout root;
	private LinearLayout[] row;
	/**
	 * ROW_TOP and ROW_BOTTOM index the row array used by removeRow, hideRow and showRow.
	 */
	public static final int ROW_TOP = 0;
	public static final int ROW_BOTTOM = 1;
	/**
	 * When this is true, the back listener calls setResult with setResult before finish. Both
	 * fields are set together by setBackButtonCancelSendingLocation.
	 */
	private boolean backButtonCancelSendingLocation = false;
	private int setResult;

	private WeakReference<SimplePhoneActivity> w;
	private boolean showHelp = true;
	private SharedPreferences defaultPreferences;

	public ImageButton getBackButton() {
		return backButton;
	}

	public LinearLayout getRoot() {
		return root;
	}

	private class BackBtnListener implements View.OnClickListener {

		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// The activity may already have been collected, in which case the click only gives
			// haptic feedback.
			SimplePhoneActivity a = w.get();
			if (a != null) {
				if (backButtonCancelSendingLocation) {
					a.setResult(setResult);
				}
				a.finish();
			}
		}

	}

	public SimpleFooter(SimplePhoneActivity spa) {

		w = new WeakReference<SimplePhoneActivity>(spa);
		SimplePhoneActivity a = w.get();
		if (a != null) {
			defaultPreferences = PreferenceManager.getDefaultSharedPreferences(a);

			// A missing preference counts as true, so long-press help is on by default.
			showHelp = defaultPreferences.getBoolean("show_help", true);

			buttons = new Button[3];
			buttonStrings = new CharSequence[buttons.length];
			root = (LinearLayout) w.get().findViewById(R.id.footer_root);
			row = new LinearLayout[2];
			row[0] = (LinearLayout) w.get().findViewById(R.id.footer_btnline_top);
			row[1] = (LinearLayout) w.get().findViewById(R.id.footer_btnline_bottom);
			// Buttons are found by the names footer_btn_0 to footer_btn_2. The back button uses
			// footer_btn_3 and is kept separate because it is an ImageButton.
			for (int i = 0; i < buttons.length; i++) {
				buttons[i] = (Button) w.get().findViewById(
						w.get().getResources()
								.getIdentifier("footer_btn_" + i, "id", w.get().getPackageName()));
				buttons[i].setSelected(true);

			}
			backButton = (ImageButton) w.get().findViewById(
					w.get().getResources().getIdentifier("footer_btn_3", "id", w.get().getPackageName()));
			backButton.setOnClickListener(new BackBtnListener());
			backButton.setOnLongClickListener(SimpleUtil.setHelp(spa, R.string.btn_help_back, showHelp));

		}

	}

	public void removeRow(int row) {
		if (this.row != null) this.row[row].setVisibility(View.GONE);
	}

	public void hideRow(int row) {
		if (this.row != null) this.row[row].setVisibility(View.INVISIBLE);
	}

	public void showRow(int row) {
		if (this.row != null) this.row[row].setVisibility(View.VISIBLE);
	}

	public void disableButton(int buttonIndex, boolean setInvisible) {
		if (buttons != null) {
			// The isClickable guard makes a repeated disable keep the first saved label instead of
			// storing the null text. setInvisible still applies either way.
			if (buttons[buttonIndex].isClickable()) {
				buttons[buttonIndex].setClickable(false);
				buttons[buttonIndex].setEnabled(false);
				buttons[buttonIndex].setBackgroundResource(SetTheme.getAttributeID(
						w.get().getTheme(), R.attr.btnplaceholder));
				buttonStrings[buttonIndex] = buttons[buttonIndex].getText();
				buttons[buttonIndex].setText(null);
			}
			if (setInvisible) buttons[buttonIndex].setVisibility(View.INVISIBLE);
		}
	}

	public void enableButton(int buttonIndex, boolean setVisible) {
		if (buttons != null) {
			if (!buttons[buttonIndex].isClickable()) {
				buttons[buttonIndex].setClickable(true);
				buttons[buttonIndex].setEnabled(true);
				buttons[buttonIndex].setBackgroundResource(SimpleUtil.getDrawableFromIndex(buttonIndex,
						w.get()));
				buttons[buttonIndex].setText(buttonStrings[buttonIndex]);
			}
			if (setVisible) buttons[buttonIndex].setVisibility(View.VISIBLE);
		}
	}

	public void setBackButtonToHome(boolean b) {
		SimplePhoneActivity a = w.get();
		if (a != null) {
			backButton.setOnLongClickListener(SimpleUtil.setHelp(a, R.string.btn_help_back, showHelp));
		}
	}

	public void setBackButtonCancelSendingLocation(boolean cancelSendingLocation, int whichResult) {
		this.backButtonCancelSendingLocation = cancelSendingLocation;
		this.setResult = whichResult;
	}

	public Button[] getButtons() {
		return buttons;
	}

	public Button getButton(int index) {
		return buttons[index];
	}

}
