/*
 * Shows help text for one of five settings categories and lets the user step through them with the
 * footer's Next button. onCreate reads the category name from an intent extra, and setStatusText
 * turns that name into the header title and the index currentHelpScreen. The body text is then
 * built by setHelpTextSimple or setHelpTextInCar, chosen by the stored "toggle_application_mode"
 * value. Each Next click advances the index, setSetts maps it back to a name and refreshes the
 * header, the body is rebuilt for the same mode and the scroll view returns to the top. whichSetts
 * and currentHelpScreen are shared state that must change together.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;

public class SettingsHelp extends SimplePhoneActivity {
    private SimpleHeader header;
    private TextView helpTxt;
    private SimpleFooter footer;
    /**
     * Category name, one of "Settings", "Phone", "SMS", "UserInterface" or "Other"; every builder
     * compares it by exact, case-sensitive equals, so any other value selects no branch.
     */
    private String whichSetts;
    private SharedPreferences defaultSharedPrefs;
    /**
     * Index of the shown category. nextMethod steps it through 0..4 and wraps 4 back to 0.
     * onCreate sets it from the category the extra names.
     */
    private int currentHelpScreen = 0;
    // 0 = Settings overview
    // 1 = Phone settings
    // 2 = SMS settings
    // 3 = User interface settings
    // 4 = Other settings

    private ScrollView sv;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_blue_bg);
        Intent datas = getIntent();
        // The extra has to be present, because setStatusText below and both text builders call
        // equals on the stored name.
        whichSetts = datas.getStringExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN");
        defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Standard call to TextView in header (right under title bar)
        header = new SimpleHeader(findViewById(R.id.header_root));
        header.setIcon(R.drawable.header_icon_settings);
        header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
        // Plain title; it stays if the name matches none of the five categories, since
        // setStatusText then changes nothing.
        header.setText(R.string.help);
        // Runs before helpTxt is looked up, which works because setStatusText never reads its
        // TextView argument; it only sets the header and currentHelpScreen.
        setStatusText(whichSetts, helpTxt);

        sv = (ScrollView) findViewById(R.id.scroll);

        // Find TextView object
        helpTxt = (TextView) findViewById(R.id.helpText);

        footer = new SimpleFooter(this);
        // The footer's first row is removed in portrait and only hidden in any other orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            footer.removeRow(0);
        } else {
            footer.hideRow(0);
        }

        // One listener instance serves the Next button and holds this activity only through a weak
        // reference.
        ClickListener cl = new ClickListener(this);

        footer.getButton(2).setText(R.string.next);
        footer.getButton(2).setOnClickListener(cl);

        footer.setBackButtonToHome(false);

        // Set text in TextView
        if (defaultSharedPrefs.getInt("toggle_application_mode", 0) == 0) {
            // Mode 0, or a missing key (default 0), shows the simple texts; 1 shows the in-car
            // texts and 2 the simple texts again; any other stored value leaves the layout's own
            // text in place.
            setHelpTextSimple(whichSetts, helpTxt);
        } else if (defaultSharedPrefs.getInt("toggle_application_mode", -1) == 1) {
            setHelpTextInCar(whichSetts, helpTxt);
        } else if (defaultSharedPrefs.getInt("toggle_application_mode", -1) == 2) {
            setHelpTextSimple(whichSetts, helpTxt);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so text sizing is applied again to the whole layout each time the
        // screen returns to the foreground.
        adjustTextSizes(findViewById(R.id.activity_layout_blue_bg_root));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.activity_layout_blue_bg_root));
    }

    /**
     * Builds the body for the simple modes by concatenating upper-cased string resources for the
     * current category, then sets the result on statTv. The first branch tests the field
     * whichSetts and the rest the parameter setts; every caller passes whichSetts, so both agree.
     * Upper-casing uses the device's default locale.
     */
    private void setHelpTextSimple(String setts, TextView statTv) {
        // Check which category help should be shown
        if (whichSetts.equals("Settings")) {
            // Settings menu
            StringBuilder sb = new StringBuilder(getString(R.string.help_phone).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_sms).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_user_interface).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_other).toUpperCase(Locale.getDefault()));
            statTv.setText(sb);

        } else if (setts.equals("Phone")) {
            StringBuilder sb = new StringBuilder("");
            // Carer help is left out only when the stored mode is exactly 1; a missing key reads
            // as -1 and keeps it.
            if (defaultSharedPrefs.getInt("toggle_application_mode", -1) != 1) {
                sb.append(getString(R.string.help_manage_carers).toUpperCase(Locale.getDefault()));
            }
            sb.append(getString(R.string.help_manage_contacts).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_call_screen).toUpperCase(Locale.getDefault()));
            // Dialer help is added unless advanced mode is switched off; a missing key counts as
            // on.
            if (defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true)) {
                sb.append(getString(R.string.help_show_dialer).toUpperCase(Locale.getDefault()));
            }
            statTv.setText(sb);

        } else if (setts.equals("SMS")) {
            // SMS Settings menu
            StringBuilder sb = new StringBuilder(getString(R.string.help_manage_messages).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_reply_msg).toUpperCase(Locale.getDefault()));
            statTv.setText(sb);
        } else if (setts.equals("UserInterface")) {
            // User interface settings menu
            StringBuilder sb = new StringBuilder("");

            sb.append(getString(R.string.help_sound_on_touch).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_vibrate_on_touch).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_speakerphone).toUpperCase(Locale.getDefault()));
            if (defaultSharedPrefs.getInt("toggle_application_mode", -1) != 1) {
                sb.append(getString(R.string.help_advanced).toUpperCase(Locale.getDefault()));
            }
            statTv.setText(sb);
        } else if (setts.equals("Other")) {
            // Other settings menu

            StringBuilder sb = new StringBuilder("");
            // Password help appears only for mode 0 or a missing key, so mode 2 gets autostart and
            // change-password help but no password help.
            if (defaultSharedPrefs.getInt("toggle_application_mode", 0) == 0) {
                sb.append(getString(R.string.help_password).toUpperCase(Locale.getDefault()));
            }
            sb.append(getString(R.string.help_autostart).toUpperCase(Locale.getDefault()));
            if (defaultSharedPrefs.getInt("toggle_application_mode", -1) == 1) {
                sb.append(getString(R.string.help_incar_advanced).toUpperCase(Locale.getDefault()));
                sb.append(getString(R.string.help_incar_trigger).toUpperCase(Locale.getDefault()));
            } else {
                sb.append(getString(R.string.help_change_password).toUpperCase(Locale.getDefault()));
            }
            statTv.setText(sb);

        }
    }

    /**
     * In-car counterpart used for mode 1: same category dispatch, but Phone and Other use the
     * in-car string set and UserInterface carries no advanced help.
     */
    private void setHelpTextInCar(String setts, TextView statTv) {
        // Check which category help should be shown
        if (whichSetts.equals("Settings")) {
            StringBuilder sb = new StringBuilder(getString(R.string.help_phone).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_sms).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_user_interface).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_other).toUpperCase(Locale.getDefault()));
            statTv.setText(sb);
        } else if (setts.equals("Phone")) {
            // Phone settings menu
            StringBuilder sb = new StringBuilder("");
            sb.append(getString(R.string.help_incar_manage_contacts).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_incar_call_screen).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_incar_show_dialer).toUpperCase(Locale.getDefault()));
            statTv.setText(sb);
        } else if (setts.equals("SMS")) {
            // SMS settings menu

            StringBuilder sb = new StringBuilder("");
            sb.append(getString(R.string.help_manage_messages).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_reply_msg).toUpperCase(Locale.getDefault()));
            statTv.setText(sb);
        } else if (setts.equals("UserInterface")) {
            // User interface settings menu
            StringBuilder sb = new StringBuilder("");
            sb.append(getString(R.string.help_sound_on_touch).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_vibrate_on_touch).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_speakerphone).toUpperCase(Locale.getDefault()));
            statTv.setText(sb);
        } else if (setts.equals("Other")) {
            // Other settings menu

            StringBuilder sb = new StringBuilder("");

            sb.append(getString(R.string.help_incar_autostart).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_incar_advanced).toUpperCase(Locale.getDefault()));
            sb.append(getString(R.string.help_incar_trigger).toUpperCase(Locale.getDefault()));
            statTv.setText(sb);

        }
    }

    // This method sets the text in the header
    private void setStatusText(String setts, TextView statTv) {
        // Check which category help should be shown
        if (whichSetts.equals("Settings")) {
            // Settings menu
            currentHelpScreen = 0;
            // The header reads the help title, a space, then the category name in upper case.
            header.setText(getString(R.string.help) + " " + getString(R.string.settings).toUpperCase(Locale.getDefault()));
        } else if (setts.equals("Phone")) {
            // Phone Settings menu
            currentHelpScreen = 1;
            header.setText(getString(R.string.help) + " " + getString(R.string.phone).toUpperCase(Locale.getDefault()));
        } else if (setts.equals("SMS")) {
            // SMS Settings menu
            currentHelpScreen = 2;
            header.setText(getString(R.string.help) + " " + getString(R.string.text).toUpperCase(Locale.getDefault()));
        } else if (setts.equals("UserInterface")) {
            // User interface
            currentHelpScreen = 3;
            header.setText(getString(R.string.help) + " " + getString(R.string.help_ui).toUpperCase(Locale.getDefault()));
        } else if (setts.equals("Other")) {
            // Other settings menu
            currentHelpScreen = 4;
            header.setText(getString(R.string.help) + " " + getString(R.string.other).toUpperCase(Locale.getDefault()));
        }
    }

    /**
     * Reverse of setStatusText: turns currentHelpScreen back into the category name, then lets
     * setStatusText refresh the header, which reassigns the same index. An index outside 0..4
     * leaves whichSetts unchanged.
     */
    private void setSetts() {
        if (currentHelpScreen == 0) {
            whichSetts = "Settings";
        } else if (currentHelpScreen == 1) {
            whichSetts = "Phone";
        } else if (currentHelpScreen == 2) {
            whichSetts = "SMS";
        } else if (currentHelpScreen == 3) {
            whichSetts = "UserInterface";
        } else if (currentHelpScreen == 4) {
            whichSetts = "Other";
        }
        setStatusText(whichSetts, helpTxt);
    }

    private void nextMethod() {
        // Wraps after the last category: from 2 (SMS) the next screen is 3 (UserInterface), and
        // from 4 (Other) it is 0 (Settings).
        if (currentHelpScreen == 4) {
            currentHelpScreen = 0;
        } else {
            currentHelpScreen++;
        }
        // whichSetts has to be updated before the text is rebuilt, because both builders read it.
        setSetts();
        // Same mode dispatch as in onCreate, so Next keeps showing the text set of the current
        // mode.
        if (defaultSharedPrefs.getInt("toggle_application_mode", 0) == 0) {
            setHelpTextSimple(whichSetts, helpTxt);
        } else if (defaultSharedPrefs.getInt("toggle_application_mode", -1) == 1) {
            setHelpTextInCar(whichSetts, helpTxt);
        } else if (defaultSharedPrefs.getInt("toggle_application_mode", -1) == 2) {
            setHelpTextSimple(whichSetts, helpTxt);
        }
        // Back to the top so the new category's text starts at its beginning rather than at the
        // previous scroll offset.
        sv.scrollTo(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key is consumed so it does nothing on this screen; every other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static and holding the activity only through a WeakReference, so the view's listener does
     * not keep the activity reachable on its own.
     */
    private static class ClickListener implements View.OnClickListener {

        private WeakReference<SettingsHelp> ref;

        public ClickListener(SettingsHelp activity) {
            this.ref = new WeakReference<SettingsHelp>(activity);
        }

        @Override
        public void onClick(View v) {
            SettingsHelp activity = this.ref.get();
            // A click that arrives after the activity has been collected is ignored.
            if (activity != null) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Haptic feedback is given for any view this listener is set on, but only
                // footer_btn_2 advances the help screen.
                if (v.getId() == R.id.footer_btn_2) {
                    activity.nextMethod();
                }
            }
        }
    }
}
