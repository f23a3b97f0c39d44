/*
 * Shows a help text passed in the launching intent on a blue screen with a settings-style header.
 * The footer's first row is removed or hidden depending on orientation. The text arrives as the
 * EXTRA_LONGCLICK_HELP string, and when EXTRA_LONGCLICK_HELP_FROM_SETTINGS is true it is parsed as
 * HTML.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;

public class LongClickHelp extends SimplePhoneActivity
{
	public static final String EXTRA_LONGCLICK_HELP = "me.fenvoza.simplephone.LongClickHelp";
	public static final String EXTRA_LONGCLICK_HELP_FROM_SETTINGS = "me.fenvoza.simplephone.LongClickHelp.FromSettings";

	private SimpleHeader  header;
	private SimpleFooter footer;
	private TextView      helpTxt;
	private String        whichSetts;
	private boolean       fromSetts=false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_layout_blue_bg);

		Intent intent = getIntent();
		whichSetts = intent.getStringExtra(EXTRA_LONGCLICK_HELP);
		fromSetts = getIntent().getBooleanExtra(EXTRA_LONGCLICK_HELP_FROM_SETTINGS, false);

		//settings header
		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.help);
		
			
		helpTxt = (TextView)findViewById(R.id.helpText);
		footer = new SimpleFooter(this);
		
		// Only portrait and landscape are handled; any other orientation value leaves the footer's
		// first row as it is.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			footer.removeRow(0);
		}
		else
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			footer.hideRow(0);
		}
		
		footer.disableButton(2, true);
		footer.setBackButtonToHome(false);
		
		setHelpText(whichSetts);	
		
		adjustTextSizes((LinearLayout)findViewById(R.id.activity_layout_blue_bg_root));

	}
	
	/**
	 * Upper-cases the text with the default locale before display; in the settings case the
	 * upper-casing happens before HTML parsing, so tag names are upper-cased too. A missing help
	 * extra leaves hlptext null, which throws on the toUpperCase call.
	 */
	public void setHelpText(String hlptext)
	{
		if(fromSetts)
		{
			Spanned string2 = Html.fromHtml(hlptext.toUpperCase(Locale.getDefault()));
			helpTxt.setText(TextUtils.concat(string2));
		}
		else
			helpTxt.setText(hlptext.toUpperCase(Locale.getDefault()));		
	}
}
