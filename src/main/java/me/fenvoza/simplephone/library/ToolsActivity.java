package me.fenvoza.simplephone.library;

import android.os.Bundle;
import android.view.View;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleEightButtonActivity;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Tools screen opened from the menu. No tool is defined for it yet, so every main button shows as
 * a placeholder and only the footer back button acts.
 */
public class ToolsActivity extends SimpleEightButtonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SimpleHeader header = this.getHeader();
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.tools);

		for (int i = 0; i < this.getButtons().length; i++) {
			disableButton(i);
		}

		SimpleFooter footer = this.getFooter();
		footer.hideRow(0);
		footer.getButton(2).setVisibility(View.INVISIBLE);
	}
}
