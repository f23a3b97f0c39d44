/*
 * Base screen for activities built on an eight-button layout. onCreate inflates the layout, wraps
 * the header and footer, and finds the eight buttons and four rows by resource names built from
 * their index. Subclasses reach these views through the getters and the row and button methods,
 * which address them only by index, so those calls must come after onCreate. onResume rescales the
 * text each time the screen returns, and onDestroy unbinds drawables under the root view.
 */
package me.fenvoza.simplephone.generic;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import me.fenvoza.library.gui.SetTheme;

import si.torvenia.library.mobilisuperlibrary.R;

public abstract class SimpleEightButtonActivity extends SimplePhoneActivity {
	private Button[] mainButtons;
	private CharSequence[] mainButtonStrings;
	private LinearLayout[] rows;
	private SimpleFooter footer;
	private SimpleHeader header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_eight_button);

		header = new SimpleHeader(findViewById(R.id.header_root));
		footer = new SimpleFooter(this);

		mainButtons = new Button[8];
		mainButtonStrings = new CharSequence[8];
		rows = new LinearLayout[4];
		// Views are found by name, so the layout must define layout_eight_button_0 to
		// layout_eight_button_7 and layout_eight_button_row_0 to layout_eight_button_row_3.
		for (int i = 0; i < mainButtons.length; i++) {
			mainButtons[i] = (Button) findViewById(getResources().getIdentifier(
					"layout_eight_button_" + i, "id", getPackageName()));
			mainButtons[i].setSelected(true);
		}
		for (int i = 0; i < rows.length; i++) {

			rows[i] = (LinearLayout) findViewById(getResources().getIdentifier(
					"layout_eight_button_row_" + i, "id", getPackageName()));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimplePhoneActivity.unbindDrawables(findViewById(R.id.layout_eight_button_root));

	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_eight_button_root));
	}

	protected SimpleFooter getFooter() {
		return footer;
	}

	protected SimpleHeader getHeader() {
		return header;
	}

	protected Button[] getButtons() {
		return mainButtons;
	}

	protected Button getButton(int index) {
		return mainButtons[index];
	}

	public void removeRow(int row) {
		// GONE collapses the whole row. showRow only changes the row's children, so it does not
		// undo this.
		rows[row].setVisibility(View.GONE);
	}

	public void hideRow(int row) {
		int count = rows[row].getChildCount();
		for (int i = 0; i < count; i++) {
			// INVISIBLE keeps each button's space, so the grid keeps its shape.
			rows[row].getChildAt(i).setVisibility(View.INVISIBLE);
		}
	}

	public void showRow(int row) {
		int count = rows[row].getChildCount();
		for (int i = 0; i < count; i++) {
			rows[row].getChildAt(i).setVisibility(View.VISIBLE);
		}
	}

	public void disableButton(int buttonIndex) {
		// The isClickable guard stops a second disable from overwriting the saved label with the
		// null text set below.
		if (mainButtons[buttonIndex].isClickable()) {
			mainButtons[buttonIndex].setClickable(false);
			mainButtons[buttonIndex].setEnabled(false);
			mainButtons[buttonIndex].setBackgroundResource(SetTheme.getAttributeID(getTheme(),
					R.attr.btnplaceholder));
			mainButtonStrings[buttonIndex] = mainButtons[buttonIndex].getText();
			mainButtons[buttonIndex].setText(null);
		}
	}

	public void enableButton(int buttonIndex, boolean setVisible) {
		if (!mainButtons[buttonIndex].isClickable()) {
			mainButtons[buttonIndex].setClickable(true);
			mainButtons[buttonIndex].setEnabled(true);
			// The colour follows the column: index modulo four, so button 5 gets the same drawable
			// as button 1.
			mainButtons[buttonIndex].setBackgroundResource(SimpleUtil.getDrawableFromIndex(
					buttonIndex % 4, getApplicationContext()));
			mainButtons[buttonIndex].setText(mainButtonStrings[buttonIndex]);
		}
	}
}
