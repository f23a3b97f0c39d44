/*
 * Shows one settings page, chosen by the EXTRA_SETTINGS_SUBSCREEN string in the starting intent,
 * as a list of SettingsAction entries that the base activity lays out on its buttons, four per
 * page as the entry 0, 4 and 8 title checks in setHelp assume. getList delegates to
 * getSubscreenList, which rebuilds every entry from the default shared preferences on each call,
 * so initial button states always reflect what is stored at that moment. Each entry's run writes a
 * preference, opens another screen, or both. setHelp attaches long-click help to the visible
 * buttons and runs in onCreate and after every page change, while onResume refreshes the password
 * and default SMS states before the base class resumes. Many branches depend on the integer
 * preference toggle_application_mode, where value 1 drops or swaps entries and value 2 adds some.
 */
package me.fenvoza.simplephone.library;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import me.fenvoza.library.communication.AsyncSslCall;
import me.fenvoza.library.gui.MACInputActivity;
import me.fenvoza.library.gui.ManageCarersScreen;
import me.fenvoza.library.gui.PasswordInputActivity;
import me.fenvoza.library.gui.RabbitRegistrationActivity;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.library.triggers.SelectInCarTrigger;
import me.fenvoza.simplephone.generic.SettingsAction;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleFourButtonSettingsActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Every method reads intentText, so an intent started without EXTRA_SETTINGS_SUBSCREEN leaves it
 * null, and the first equals call that picks a page branch throws NullPointerException; callers
 * must always supply one of the page keys below.
 */
public class SettingsSubscreen extends SimpleFourButtonSettingsActivity {

    /**
     * Page keys sent as the EXTRA_SETTINGS_SUBSCREEN value. getSubscreenList has branches for
     * Phone, SMS, UserInterface, Other, Sensor and Rabbit; Settings and Inactivity match none of
     * them and so produce an empty entry list on this screen.
     */
    public static final String SUBSCREEN_PHONE = "Phone";
    public static final String SUBSCREEN_SMS = "SMS";
    public static final String SUBSCREEN_USER_INTERFACE = "UserInterface";
    public static final String SUBSCREEN_OTHER = "Other";
    public static final String SUBSCREEN_SENSOR = "Sensor";
    public static final String SUBSCREEN_RABBIT = "Rabbit";
    public static final String SUBSCREEN_SETTINGS = "Settings";
    public static final String SUBSCREEN_INACTIVITY = "Inactivity";

    /**
     * Intent extra key naming the page; the help button forwards it to SettingsHelp, and the
     * Rabbit entry uses it to reopen this activity on the Rabbit page.
     */
    public static final String EXTRA_SETTINGS_SUBSCREEN = "me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN";

    /**
     * Page key copied from the starting intent in onCreate and never reassigned, so one running
     * instance always shows the same page.
     */
    private String intentText;
    /**
     * Kept from onCreate so onResume can show or hide the paging row once the entry count is
     * known.
     */
    private SimpleFooter footer;

    /**
     * Preference store read and written by every entry; assigned before super.onCreate so it is
     * already set whenever getList or setHelp runs.
     */
    private SharedPreferences defaultSharedPreferences;
    /**
     * Passed into every SimpleUtil.setHelp call. It is loaded in onCreate and changed by the
     * show-help entry, which then calls setHelp so that listeners built with the old value are
     * replaced.
     */
    private boolean showHelp = true;
    /**
     * Package that held the default SMS role the last time onResume saw another app holding it.
     * The default-SMS entry hands the role back to it; it stays null if onResume never saw another
     * default during this instance, and displayDefaultAppSelectDialog then uses its fallback
     * package.
     */
    private String previousDefaultSmsApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are assigned before super.onCreate because getList and setHelp depend on
        // them; if the base creation calls into either, they must already be in place or the page
        // branch test throws.
        intentText = getIntent().getStringExtra(EXTRA_SETTINGS_SUBSCREEN);
        defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        super.onCreate(savedInstanceState);

        // Defaults to true when the key has never been stored; the value is read once here and
        // afterwards only changed by the show-help entry.
        showHelp = defaultSharedPreferences.getBoolean(
                "show_help", true);

        SimpleHeader header = getHeader();
        // The header colour is looked up through the theme: SetTheme turns the dark_blue attribute
        // into a colour resource id, which getColor then resolves.
        header.setBackgroundColor(getResources().getColor(
                SetTheme.getAttributeID(getTheme(),
                        R.attr.dark_blue)));
        header.setIcon(R.drawable.header_icon_settings);
        header.setText(R.string.settings);

        // Footer button 2 becomes the help button; a click opens SettingsHelp for this page, and a
        // long click shows the general help about long-press help.
        footer = getFooter();
        footer.enableButton(2, false);
        footer.getButton(2).setText(R.string.help);
        //setting back button to settings and enabling it
        footer.setBackButtonToHome(false);

        // The click listener holds the activity only weakly, see ClickListener below.
        footer.getButton(2).setOnClickListener(new ClickListener(this,intentText));
        footer.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_showhelp, showHelp));

        // The header text is set once at creation; the Sensor and Rabbit pages have no branch in
        // setHeaderStatusText and keep the generic settings title set above.
        setHeaderStatusText();
        // First assignment of long-click help; onPageUpdated repeats it each time the visible page
        // changes.
        setHelp();
    }

    /**
     * Static nested listener so that it carries no implicit reference to the outer activity; it
     * keeps the activity through a WeakReference, and if the activity has been collected a click
     * does nothing.
     */
    private static class ClickListener implements View.OnClickListener {
        private WeakReference<SettingsSubscreen> activityRef;
        private String intentText;

        /**
         * Stores the page key by value at construction, so the help screen always receives the key
         * the activity was created with.
         */
        public ClickListener(SettingsSubscreen activity, String txt) {
            intentText = txt;
            activityRef = new WeakReference<SettingsSubscreen>(activity);
        }

        @Override
        public void onClick(final View v) {
            // A cleared reference means the activity is gone, so the click is ignored rather than
            // starting a screen from a dead context.
            final SettingsSubscreen activity = activityRef.get();
            if (activity != null) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                // The help screen receives the same page key so it can pick the help text for this
                // page.
                final Intent i = new Intent(activity, SettingsHelp.class);
                i.putExtra(EXTRA_SETTINGS_SUBSCREEN, intentText);
                activity.startActivity(i);
            }
        }
    }

    /**
     * TargetApi only silences the API-level lint check; the KitKat-only Telephony calls inside are
     * guarded by an explicit SDK_INT test.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onResume() {
        // On the Other page outside mode 1, the password switch and the paging row are refreshed;
        // on the SMS page on KitKat or later, the default SMS switch is matched to the real role.
        // Other pages skip straight to the base resume.
        if (intentText.equals(SUBSCREEN_OTHER)
                && defaultSharedPreferences.getInt(
                        "toggle_application_mode",
                        -1) != 1) {
            // adding change password button if a password exists
            boolean hasPw = !defaultSharedPreferences
                    .getString(
                            "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword",
                            "").equals("");

            // Button 0 on this page is the password switch whenever mode is not 1, so its state is
            // reloaded from password_protection_on_off on each resume, for example after coming
            // back from the password input screen.
            getButtons()[0].set(defaultSharedPreferences.getBoolean(
                    "password_protection_on_off", false));
            // getList builds a fresh list from the current preferences, so its size reflects the
            // entries as they are right now.
            ArrayList<SettingsAction> list = getList();

            // With a saved password a change-password entry is appended here before the size test,
            // so it counts toward the number of entries.
            if (hasPw) {
                list.add(new SettingsAction<SettingsSubscreen>(this, 0,
                        getString(R.string.change_password), true) {

                    @Override
                    public void run(SettingsSubscreen activity, boolean buttonState) {
                        activity.startActivity(new Intent(activity
                                .getApplicationContext(),
                                PasswordInputActivity.class));
                    }
                });
            }

            // More than four entries do not fit on one page, so the row carrying next and back is
            // shown and labelled; with four or fewer the row is hidden.
            if (list.size() > 4) {
                footer.showRow(0);
                footer.getButton(0).setText(R.string.next);
                footer.getButton(1).setText(R.string.back);
            } else {
                footer.hideRow(0);
            }

        } else if (intentText.equals(SUBSCREEN_SMS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Compares this app's package name with the default SMS package the platform reports;
            // equal means this app currently holds the role.
            boolean isDefaultSmsApp = getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));

            // Only a package other than this app's is recorded, so the entry can later hand the
            // role back to it.
            if (!isDefaultSmsApp) {
                //remember the previous app so that when the button is pressed, this is set as default app again
                previousDefaultSmsApp = Telephony.Sms.getDefaultSmsPackage(this);
            }
            // The default SMS button is found by its label rather than by index, because its
            // position moves up by one when the reply entry is left out in mode 1.
            for (SettingsCombinedButton b : getButtons()) {
                if (b.getButton().getText().equals(getString(R.string.default_sms_app))) {
                    // Sets the switch to the real role, which may have changed in the system
                    // dialog while this screen was paused.
                    b.set(isDefaultSmsApp);
                    break;
                }
            }
        }

        // The base resume runs last, after the button states above have been adjusted.
        super.onResume();

    }

    @Override
    protected void onPageUpdated() {
        // The visible buttons now show different entries, so their long-click help must be
        // reassigned to match.
        setHelp();
    }

    /**
     * Replaces the generic title with the page name in upper case for the default locale; only the
     * Phone, SMS, UserInterface and Other pages have a name here.
     */
    private void setHeaderStatusText() {
        final SimpleHeader header = getHeader();
        if (intentText.equals(SUBSCREEN_PHONE)) {
            header.setText(getString(R.string.phone).toUpperCase(
                    Locale.getDefault()));
        } else if (intentText.equals(SUBSCREEN_SMS)) {
            header.setText(getString(R.string.text_message).toUpperCase(
                    Locale.getDefault()));
        } else if (intentText.equals(SUBSCREEN_USER_INTERFACE)) {
            header.setText(getString(R.string.user_interface).toUpperCase(
                    Locale.getDefault()));
        } else if (intentText.equals(SUBSCREEN_OTHER)) {
            header.setText(getString(R.string.other).toUpperCase(
                    Locale.getDefault()));
        }
    }

    @Override
    protected void setHelp() {
        SettingsCombinedButton[] btns = getButtons();
        // Phone page, first page: contacts, only-carers calls and call screen, then the dialer
        // when advanced mode is on or carers when it is off.
        if (intentText.equals(SUBSCREEN_PHONE)) {
            if (btns[0].getButton().getText().toString().toLowerCase(Locale.getDefault())
                    .equals(getList().get(0).getTitle().toLowerCase(Locale.getDefault()))) {
                btns[0].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.help_manage_contacts, showHelp));
                btns[1].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.btn_help_only_carers_calls, showHelp));
                btns[2].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.help_call_screen, showHelp));
                // Slot 3 follows advanced mode: with it on, the dialer entry sits at index 3; with
                // it off the dialer entry is absent and carers moves up into index 3, so for
                // example advanced mode false gives help_manage_carers.
                btns[3].setOnLongClickListener(
                        SimpleUtil.setHelp(this, defaultSharedPreferences.getBoolean(
                                getString(R.string.preference_key_settings_advanced_mode), true)
                                ? R.string.help_show_dialer : R.string.help_manage_carers, showHelp));
            }
        } else if (intentText.equals(SUBSCREEN_SMS)) {
            // The SMS page never has more than four entries, so no page test is needed before
            // assigning help.
            btns[0].setOnLongClickListener(
                    SimpleUtil.setHelp(this, R.string.help_manage_messages, showHelp));
            // Outside mode 1 the order is messages, reply, only carers, default SMS app; in mode 1
            // the reply entry is missing and the last two move up one place.
            if (defaultSharedPreferences.getInt("toggle_application_mode", -1) != 1) {
                btns[1].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.help_reply_msg, showHelp));
                btns[2].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.btn_help_only_carers_messages, showHelp));
                btns[3].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.btn_help_default_sms_app, showHelp));
            } else {
                btns[1].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.btn_help_only_carers_messages, showHelp));
                btns[2].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.btn_help_default_sms_app, showHelp));
            }
        } else if (intentText.equals(SUBSCREEN_USER_INTERFACE)) {
            // UserInterface first page: sound, vibrate, speakerphone and the advanced switch.
            if (btns[0].getButton().getText().toString().toLowerCase(Locale.getDefault())
                    .equals(getList().get(0).getTitle().toLowerCase(Locale.getDefault()))) {
                btns[0].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.help_sound_on_touch, showHelp));
                btns[1].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.help_vibrate_on_touch, showHelp));
                btns[2].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.help_speakerphone, showHelp));
                btns[3].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.help_advanced, showHelp));
            } else if (getList().size() > 4) {
                if (btns[0]
                        .getButton()
                        .getText()
                        .toString()
                        .toLowerCase(Locale.getDefault())
                        .equals(getList().get(4).getTitle()
                                .toLowerCase(Locale.getDefault()))) {
                    btns[0].setOnLongClickListener(SimpleUtil.setHelp(this,
                            R.string.btn_help_show_pictures, showHelp));
                    btns[1].setOnLongClickListener(SimpleUtil.setHelp(this,
                            R.string.btn_help_show_network, showHelp));
                    btns[2].setOnLongClickListener(SimpleUtil.setHelp(this,
                            R.string.help_advanced_settings, showHelp));
                    btns[3].setOnLongClickListener(SimpleUtil.setHelp(this,
                            R.string.btn_help_show_help, showHelp));
                } else if (getList().size() > 8) {
                    // Third page, whose first button shows entry 8: only buttons 0 and 1 receive
                    // help here, for the font and keyboard entries.
                    if (btns[0]
                            .getButton()
                            .getText()
                            .toString()
                            .toLowerCase(Locale.getDefault())
                            .equals(getList().get(8).getTitle()
                                    .toLowerCase(Locale.getDefault()))) {
                        btns[0].setOnLongClickListener(SimpleUtil.setHelp(this,
                                R.string.btn_help_use_big_small_font, showHelp));
                        btns[1].setOnLongClickListener(
                                SimpleUtil.setHelp(this, R.string.help_show_keyboard, showHelp));
                    }
                }
            }
        } else if (intentText.equals(SUBSCREEN_OTHER)) {
            // Outside mode 1 the Other page begins with password, autostart and temperature.
            if (defaultSharedPreferences.getInt(
                    "toggle_application_mode",
                    -1) != 1) {
                if (getList().size() > 4) {
                    if (btns[0].getButton().getText().toString().toLowerCase(Locale.getDefault())
                            .equals(getList().get(0).getTitle().toLowerCase(Locale.getDefault()))) {
                        btns[0].setOnLongClickListener(
                                SimpleUtil.setHelp(this, R.string.help_password, showHelp));
                        btns[1].setOnLongClickListener(
                                SimpleUtil.setHelp(this, R.string.help_autostart, showHelp));
                        btns[2].setOnLongClickListener(
                                SimpleUtil.setHelp(this, R.string.help_temperature, showHelp));
                        // Slot 3 holds change password when a password is saved or mode is 2;
                        // otherwise the analytics switch has moved up into it, so the help is
                        // picked from the title actually found at index 3.
                        btns[3].setOnLongClickListener(SimpleUtil.setHelp(this,
                                getList().get(3).getTitle().equals(getString(R.string.change_password))
                                        ? R.string.help_change_password : R.string.help_allow_google_analytics, showHelp));
                    } else if (getList().size() > 4) {
                        // Second page test, reached only when the first button does not show entry
                        // 0: it checks whether the first button shows entry 4, which is analytics
                        // when change password took slot 3.
                        if (btns[0].getButton().getText().toString().toLowerCase(Locale.getDefault())
                                .equals(getList().get(4).getTitle()
                                        .toLowerCase(Locale.getDefault()))) {
                            btns[0].setOnLongClickListener(SimpleUtil.setHelp(this,
                                    R.string.help_allow_google_analytics, showHelp));
                            // In mode 2 the kids profile entry comes right after analytics, so its
                            // help goes to the button after the analytics one.
                            if (defaultSharedPreferences.getInt(
                                    "toggle_application_mode",
                                    -1)
                                    == 2) {
                                if (getList().size() < 5) {
                                    btns[0].setOnLongClickListener(SimpleUtil.setHelp(this,
                                            R.string.help_btn_profile_kids, showHelp));
                                } else {
                                    btns[1].setOnLongClickListener(SimpleUtil.setHelp(this,
                                            R.string.help_btn_profile_kids, showHelp));
                                }
                            }
                        }
                    }
                } else {
                    // With four or fewer entries only the first three buttons are given help.
                    if (btns[0].getButton().getText().toString().toLowerCase(Locale.getDefault())
                            .equals(getList().get(0).getTitle().toLowerCase(Locale.getDefault()))) {
                        btns[0].setOnLongClickListener(
                                SimpleUtil.setHelp(this, R.string.help_password, showHelp));
                        btns[1].setOnLongClickListener(
                                SimpleUtil.setHelp(this, R.string.help_autostart, showHelp));
                        btns[2].setOnLongClickListener(
                                SimpleUtil.setHelp(this, R.string.help_temperature, showHelp));
                    }
                }
            } else {
                // In mode 1 the in-car help texts are assigned to all four buttons without
                // checking which page is visible.
                btns[0].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.help_incar_autostart, showHelp));
                btns[1].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.help_incar_advanced, showHelp));
                btns[2].setOnLongClickListener(
                        SimpleUtil.setHelp(this, R.string.help_incar_trigger, showHelp));
                btns[3].setOnLongClickListener(SimpleUtil.setHelp(this,
                        R.string.help_incar_magnet_treshold, showHelp));
            }
        }
    }

    @Override
    protected ArrayList<SettingsAction> getList() {
        // Never cached: every call runs the full build, including the preference migration, and
        // returns new SettingsAction objects.
        return getSubscreenList(intentText);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private ArrayList<SettingsAction> getSubscreenList(final String subscreenType) {
        // older versions stored the advanced mode as a string, migrate it to a boolean
        try {
            // getBoolean throws ClassCastException when the key holds a String, which is how a
            // value stored in string form is detected.
            defaultSharedPreferences.getBoolean(
                    getString(R.string.preference_key_settings_advanced_mode), true);
        } catch (ClassCastException e) {
            // The key is removed first so it can be rewritten with another type; "1" becomes true
            // and "0" becomes false, while any other string leaves the key absent, so later reads
            // fall back to their default of true.
            String val =
                    defaultSharedPreferences
                            .getString(
                                    getString(R.string.preference_key_settings_advanced_mode),
                                    "1");
            Log.e("exception", "it works " + val);
            defaultSharedPreferences.edit()
                    .remove(getString(R.string.preference_key_settings_advanced_mode))
                    .commit();
            if (val.equals("1")) {
                defaultSharedPreferences
                        .edit()
                        .putBoolean(
                                getString(R.string.preference_key_settings_advanced_mode), true)
                        .commit();
            } else if (val.equals("0")) {
                defaultSharedPreferences
                        .edit()
                        .putBoolean(
                                getString(R.string.preference_key_settings_advanced_mode), false)
                        .commit();
            }
        }


        Log.d("SimplePhone", "subscreenType: " + subscreenType + " " + getPackageName());
        // The order of the add calls sets the button order, which setHelp, onResume and the
        // temperature entry rely on by index.
        ArrayList<SettingsAction> list = new ArrayList<SettingsAction>();

        if (subscreenType.equals(SUBSCREEN_PHONE)) {

            // Opens contact selection with the ACTION_SELECT_CARERS extra set to false; nothing is
            // stored here.
            list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.contacts), true) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    Intent i = new Intent(getApplicationContext(),
                            ContactSelectionActivity.class);
                    i.putExtra(
                            "me.fenvoza.simplephone.library.ACTION_SELECT_CARERS",
                            false);
                    startActivity(i);
                }
            });

            // Stores the only-carers call switch; the default is false when the key has never been
            // written.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.only_calls_from_carers),
                    defaultSharedPreferences.getBoolean(
                            getString(R.string.preference_key_settings_only_carers_calls), false)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences
                            .edit()
                            .putBoolean(
                                    getString(R.string.preference_key_settings_only_carers_calls),
                                    buttonState).commit();
                }
            });

            // When the key has never been stored, the initial state falls back to a boolean
            // resource rather than a fixed value.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.default_call_screen),
                    defaultSharedPreferences.getBoolean(
                            getString(R.string.preference_key_settings_call_screen),
                            getResources().getBoolean(R.bool.preference_default_call_screen))) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences
                            .edit()
                            .putBoolean(
                                    getString(R.string.preference_key_settings_call_screen),
                                    buttonState).commit();
                }
            });

            // The dialer switch only exists in advanced mode; otherwise show_dialer is forced to
            // false every time this list is built, so turning advanced mode off also clears the
            // stored dialer setting.
            if (defaultSharedPreferences.getBoolean(
                    getString(R.string.preference_key_settings_advanced_mode), true)) {
                list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.dialer),
                        defaultSharedPreferences.getBoolean(
                                getString(R.string.preference_key_settings_show_dialer), true)) {

                    @Override
                    public void run(SettingsSubscreen activity, boolean buttonState) {
                        defaultSharedPreferences.edit().putBoolean(
                                getString(R.string.preference_key_settings_show_dialer),
                                buttonState).commit();

                    }
                });
            } else {
                defaultSharedPreferences
                        .edit()
                        .putBoolean(
                                getString(R.string.preference_key_settings_show_dialer), false)
                        .commit();
            }

            // The carers whitelist, outside in-car mode as the Phone help (help_manage_carers) says.
            if (defaultSharedPreferences.getInt("toggle_application_mode", -1) != 1) {
                // The carers list is kept on its own screen; this entry only opens it.
                list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.carers), true) {

                    @Override
                    public void run(SettingsSubscreen activity, boolean buttonState) {
                        activity.startActivity(new Intent(activity, ManageCarersScreen.class));
                    }
                });
            }
        } else if (subscreenType.equals(SUBSCREEN_SMS)) {
            // Opens predefined message selection; no preference is written.
            list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.predefined), true) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    startActivity(new Intent(getApplicationContext(),
                            PredefinedMessageSelectionActivity.class));
                }
            });


            if (defaultSharedPreferences
                    .getInt("toggle_application_mode",
                            -1) != 1) {
                // we do not want the reply if read in cars app mode
                list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.reply_on_read_sms),
                        defaultSharedPreferences.getBoolean(
                                getString(R.string.preference_key_settings_autoreply), false)) {

                    @Override
                    public void run(SettingsSubscreen activity, boolean buttonState) {
                        defaultSharedPreferences
                                .edit()
                                .putBoolean(
                                        getString(R.string.preference_key_settings_autoreply),
                                        buttonState).commit();
                    }
                });
            }

            // Stores the only-carers message switch, default false.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.only_text_from_carers),
                    defaultSharedPreferences.getBoolean(getString(R.string.preference_key_settings_only_carers_messages), false)) {
                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_settings_only_carers_messages), buttonState).commit();

                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //the button for selecting our own app as default SMS app is only available on kitkat and higher
                final boolean isDefaultSmsApp = getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
                list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.default_sms_app), isDefaultSmsApp) {
                    @Override
                    public void run(SettingsSubscreen activity, boolean buttonState) {

                        //we always want to show the one of our own app
                        //but if the default is not our own app, we saved the previous one, so we can set that here
                        if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(activity))) {
                            // Not the default yet, so the system is asked to make this app the
                            // default SMS app.
                            displayDefaultAppSelectDialog(getPackageName());
                        } else {
                            // Already the default, so the role is offered back to the remembered
                            // package; a null value falls back inside
                            // displayDefaultAppSelectDialog.
                            displayDefaultAppSelectDialog(previousDefaultSmsApp);
                        }
                    }
                });
            }


        } else if (subscreenType.equals(SUBSCREEN_USER_INTERFACE)) {
            // Sound on touch: the preference is committed first, then SimpleUtil applies the new
            // value to the running activity.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.sound_on_touch),
                    defaultSharedPreferences.getBoolean(
                            getString(R.string.preference_key_settings_sound), true)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_settings_sound), buttonState).commit();
                    SimpleUtil.prefsSoundEffect(activity, buttonState);

                }
            });

            // Vibrate on touch follows the same store-then-apply order as the sound entry.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.vibrate_on_touch),
                    defaultSharedPreferences.getBoolean(
                            getString(R.string.preference_key_settings_vibrate), true)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences.edit()
                            .putBoolean(getString(R.string.preference_key_settings_vibrate),
                                    buttonState).commit();
                    SimpleUtil.prefsVibrateEffect(activity, buttonState);


                }
            });

            // Stores the speakerphone switch, default true.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.speakerphone),
                    defaultSharedPreferences.getBoolean(
                            getString(R.string.preference_key_settings_speakerphone), true)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences
                            .edit()
                            .putBoolean(
                                    getString(R.string.preference_key_settings_speakerphone),
                                    buttonState).commit();
                }
            });

            if (defaultSharedPreferences.getInt(
                    "toggle_application_mode",
                    -1) != 1) {
                // we never want the user to see the advanced settings in cars
                // app mode
                list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.advanced),
                        defaultSharedPreferences.getBoolean(
                                getString(R.string.preference_key_settings_advanced_mode),
                                true)) {

                    @Override
                    public void run(SettingsSubscreen activity, boolean buttonState) {
                        defaultSharedPreferences
                                .edit()
                                .putBoolean(
                                        getString(R.string.preference_key_settings_advanced_mode),
                                        buttonState).commit();

                    }
                });
            }
            // Stores the switch for contact pictures, default true.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.show_pictures),
                    defaultSharedPreferences.getBoolean(
                            getString(R.string.preference_key_settings_show_contacts_images),
                            true)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences
                            .edit()
                            .putBoolean(
                                    getString(R.string.preference_key_settings_show_contacts_images),
                                    buttonState).commit();
                }
            });

            // Stores the switch for the network operator, default true.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.show_network_operator),
                    defaultSharedPreferences.getBoolean(
                            getString(R.string.preference_key_settings_show_network_operator),
                            true)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences
                            .edit()
                            .putBoolean(
                                    getString(R.string.preference_key_settings_show_network_operator),
                                    buttonState).commit();
                }
            });

            // The initial state falls back to a boolean resource when the key has never been
            // stored.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.advanced_settings),
                    defaultSharedPreferences.getBoolean(getString(R.string.preference_key_screen_settings_advanced_setts), getResources().getBoolean(R.bool.preference_default_advanced_setts))) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_screen_settings_advanced_setts), buttonState).commit();
                    // setResult comes before finish so the starting activity receives
                    // RESULT_FINISH_SETTS; this screen then closes and AdvancedSettings opens in
                    // its place.
                    setResult(Settings.RESULT_FINISH_SETTS);
                    finish();
                    startActivity(new Intent(activity, AdvancedSettings.class));
                }
            });

            // Held in a local only to be added below; its run also updates the showHelp field.
            final SettingsAction showHelpAction = new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.show_help),
                    defaultSharedPreferences.getBoolean(
                            getString(R.string.preference_key_settings_show_help),
                            true)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences
                            .edit()
                            .putBoolean(
                                    getString(R.string.preference_key_settings_show_help),
                                    buttonState).commit();
                    // The field must change before setHelp runs, because setHelp passes it to
                    // every listener it builds.
                    showHelp = buttonState;

                    // refresh the long-click help listeners
                    setHelp();
                }
            };
            list.add(showHelpAction);


            // The initial state falls back to a boolean resource when the key has never been
            // stored.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.use_big_small_font),
                    defaultSharedPreferences.getBoolean(
                            getString(R.string.preference_key_settings_use_big_small_font),
                            getResources().getBoolean(R.bool.preference_default_use_big_small_font))) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences
                            .edit()
                            .putBoolean(
                                    getString(R.string.preference_key_settings_use_big_small_font),
                                    buttonState).commit();
                    // Applies the new text size at once to the whole layout, starting from its
                    // root view, instead of waiting for the next screen.
                    SimplePhoneActivity.adjustTextSizes(findViewById(R.id.activity_layout_four_button_settings_root));

                }
            });

            // Stores the keyboard switch; the initial state falls back to a boolean resource.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.show_keyboard),
                    defaultSharedPreferences.getBoolean(
                            getString(R.string.preference_key_settings_show_keyboard),
                            getResources().getBoolean(R.bool.preference_default_show_keyboard))) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences
                            .edit()
                            .putBoolean(
                                    getString(R.string.preference_key_settings_show_keyboard),
                                    buttonState).commit();
                }
            });

            // Stores the launcher button text switch, default true.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.show_launcher_btn_text),
                    defaultSharedPreferences.getBoolean(
                            getString(R.string.preference_key_settings_show_text_launcher_btns),
                            true)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences
                            .edit()
                            .putBoolean(
                                    getString(R.string.preference_key_settings_show_text_launcher_btns),
                                    buttonState).commit();
                    Log.d("SimplePhone", "putting: " + buttonState);
                }
            });


        } else if (subscreenType.equals(SUBSCREEN_OTHER)) {
            // The password entry is not offered in mode 1.
            if (defaultSharedPreferences.getInt(
                    "toggle_application_mode",
                    -1) != 1) {
                // Initial state is the stored password switch, default false; run only stores it
                // in some of the cases below.
                list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.password_protection),
                        defaultSharedPreferences.getBoolean(
                                getString(R.string.preference_key_settings_password),
                                false)) {

                    @Override
                    public void run(SettingsSubscreen activity, boolean buttonState) {
                        // A missing key and an empty string both mean no password has been saved
                        // yet.
                        if (defaultSharedPreferences
                                .getString(
                                        "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword",
                                        "").equals("")) {
                            if (buttonState) {
                                // because no password is saved yet, we show and
                                // activity to input a new password
                                // and we don't save the new password button
                                // state now
                                activity.startActivity(new Intent(
                                        getApplicationContext()
                                                .getApplicationContext(),
                                        PasswordInputActivity.class));
                            } else if (!buttonState
                                    && defaultSharedPreferences
                                    .getInt("toggle_application_mode",
                                            -1) == 2) {
                                // Switching off with no saved password only stores false in mode
                                // 2; in other modes nothing is written.
                                defaultSharedPreferences
                                        .edit()
                                        .putBoolean(
                                                getString(R.string.preference_key_settings_password),
                                                buttonState).commit();
                            }
                        } else {
                            // With a saved password the switch is stored directly in both
                            // directions.
                            defaultSharedPreferences
                                    .edit()
                                    .putBoolean(
                                            getString(R.string.preference_key_settings_password),
                                            buttonState).commit();
                        }
                    }
                });
            }
            // Stores the autostart switch, default true.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.autostart),
                    defaultSharedPreferences.getBoolean(getString(R.string.preference_key_settings_autostart), true)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_settings_autostart), buttonState).commit();

                }
            });

            // Unit suffix for the label: the temperature switch true means Celsius and false
            // Fahrenheit, and a never-stored key counts as Celsius.
            String temp = "\u00B0C";
            if (!defaultSharedPreferences.getBoolean(getString(R.string.preference_key_settings_temperature), true)) {
                temp = "\u00B0F";
            }

            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.temperature) + " " + temp,
                    defaultSharedPreferences.getBoolean(getString(R.string.preference_key_settings_temperature), true)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_settings_temperature), buttonState).commit();
                    if (buttonState) {
                        // Relabels the temperature button in place: index 1 in mode 1, where the
                        // password entry is absent, otherwise index 2. For example switching off
                        // outside mode 1 sets button 2 to the upper-case temperature title
                        // followed by the Fahrenheit sign.
                        getButtons()[defaultSharedPreferences.getInt("toggle_application_mode", -1) == 1 ? 1 : 2].setText(getString(R.string.temperature).toUpperCase(Locale.getDefault()) + "\u00B0C");
                    } else {
                        getButtons()[defaultSharedPreferences.getInt("toggle_application_mode", -1) == 1 ? 1 : 2].setText(getString(R.string.temperature).toUpperCase(Locale.getDefault()) + "\u00B0F");
                    }
                }
            });

            if (defaultSharedPreferences.getInt(
                    "toggle_application_mode",
                    -1) != 1) {
                // Change password is offered when a password is saved, and in mode 2 even without
                // one.
                if (!defaultSharedPreferences
                        .getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword",
                                "").equals("")
                        || defaultSharedPreferences.getInt(
                        "toggle_application_mode",
                        -1) == 2) {

                    list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.change_password), true) {

                        @Override
                        public void run(SettingsSubscreen activity, boolean buttonState) {
                            activity.startActivity(new Intent(activity.getApplicationContext(),
                                    PasswordInputActivity.class));
                        }
                    });
                }
            } else {
                // In mode 1 an advanced-mode switch under its own key,
                // incar_advanced_setup_on_off, and a trigger screen take the place of the password
                // entries.
                list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.advanced_mode),
                        defaultSharedPreferences.getBoolean("incar_advanced_setup_on_off",
                                true)) {

                    @Override
                    public void run(SettingsSubscreen activity, boolean buttonState) {
                        defaultSharedPreferences
                                .edit()
                                .putBoolean("incar_advanced_setup_on_off",
                                        buttonState).commit();
                        // The new value is committed before enableAdvancedSetup or
                        // setSettingsBackToPrevious runs.
                        if (buttonState) {
                            enableAdvancedSetup();
                        } else {
                            setSettingsBackToPrevious();
                        }
                    }

                });
                // Opens the SelectInCarTrigger screen; nothing is stored here.
                list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.trigger), true) {

                    @Override
                    public void run(SettingsSubscreen activity, boolean buttonState) {
                        Intent i = new Intent(activity.getApplicationContext(),
                                SelectInCarTrigger.class);
                        activity.startActivity(i);
                    }
                });
            }

            // Stores the analytics switch, default true.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.allow_google_analytics),
                    defaultSharedPreferences
                            .getBoolean(getString(R.string.preference_key_settings_allow_google_analytics), true)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_settings_allow_google_analytics), buttonState).commit();
                    // When analytics is turned off, this activity is reported stopped to
                    // GoogleAnalytics at once.
                    if (!buttonState) {
                        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
                    }
                }
            });


            if (defaultSharedPreferences.getInt(
                    "toggle_application_mode",
                    -1) == 2) {
                // Mode 2 adds the kids profile screen right after the analytics switch.
                list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.profile_kids), true) {

                    @Override
                    public void run(SettingsSubscreen activity, boolean buttonState) {
                        activity.startActivity(new Intent(
                                activity.getApplicationContext(),
                                SetKidsProfile.class));
                    }
                });
            }


            // Turning developers mode on stores nothing yet. It first asks for the password, and
            // the flag is written in onActivityResult. Turning it off stores false at once.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.developers_mode),
                    defaultSharedPreferences
                            .getBoolean(getString(R.string.preference_key_settings_developers_mode), false)) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    if (buttonState) {
                        // we have to obtain the password first
                        Intent i = new Intent(activity.getPackageName()
                                + ".PasswordInputActivity");
                        // The password screen is reached through an implicit intent whose action
                        // is this app's package name followed by .PasswordInputActivity, with
                        // ACTION_ONLY_INPUT and developers_mode passed as extras.
                        i.putExtra(
                                "me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT",
                                true);
                        i.putExtra("developers_mode", true);
                        // The outcome arrives in onActivityResult, which looks only at the result
                        // code.
                        activity.startActivityForResult(i, 147258);
                    } else {
                        // Switching off needs no password, so false is stored at once.
                        defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_settings_developers_mode), false).commit();
                    }
                }
            });

        } else if (subscreenType.equals(SUBSCREEN_SENSOR)) {
            list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.sensor_status_screen_header), true) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    // Request code 147260 is also used by the Rabbit registration screens;
                    // onActivityResult does not test request codes.
                    Intent i = new Intent(
                            getApplicationContext(),
                            SensorsStatusScreen.class);
                    activity.startActivityForResult(i, 147260);

                }
            });

            // The five MAC entries open the same MACInputActivity with request code 147259 and
            // differ only in the mac_input_mode extra, 0 through 4.
            list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.peers_mac), true) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {

                    Intent i = new Intent(
                            getApplicationContext(),
                            MACInputActivity.class);
                    i.putExtra("mac_input_mode", 0);
                    activity.startActivityForResult(i, 147259);
                }
            });

            list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.le_hr_mac), true) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {

                    Intent i = new Intent(
                            getApplicationContext(),
                            MACInputActivity.class);
                    i.putExtra("mac_input_mode", 1);
                    activity.startActivityForResult(i, 147259);
                }
            });

            list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.bh3_mac), true) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {

                    Intent i = new Intent(
                            getApplicationContext(),
                            MACInputActivity.class);
                    i.putExtra("mac_input_mode", 2);
                    activity.startActivityForResult(i, 147259);
                }
            });

            list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.mytech_mac), true) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {

                    Intent i = new Intent(
                            getApplicationContext(),
                            MACInputActivity.class);
                    i.putExtra("mac_input_mode", 3);
                    activity.startActivityForResult(i, 147259);
                }
            });

            list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.glucose_mac), true) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {

                    Intent i = new Intent(
                            getApplicationContext(),
                            MACInputActivity.class);
                    i.putExtra("mac_input_mode", 4);
                    activity.startActivityForResult(i, 147259);
                }
            });

            // The messaging account the sensor data goes out with (its status is on the sensor
            // status screen).
            list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(R.string.rabbit), true) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    // Reopens this same activity on the Rabbit page, placing a second instance
                    // above the Sensor page.
                    Intent i = new Intent(activity, SettingsSubscreen.class);
                    i.putExtra(EXTRA_SETTINGS_SUBSCREEN, SUBSCREEN_RABBIT);
                    activity.startActivity(i);
                }
            });

        } else if (subscreenType.equals(SUBSCREEN_RABBIT)) {
            // Opens the registration screen; nothing is stored by this entry.
            list.add(new SettingsAction<SettingsSubscreen>(this, 0, getString(
                    R.string.rabbit_settings_registration), true) {

                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {
                    Intent i = new Intent(
                            getApplicationContext(),
                            RabbitRegistrationActivity.class);
                    activity.startActivityForResult(i, 147260);
                }
            });
            // Turning on needs stored credentials and a server check, and the preference is
            // written true only after the server accepts them; turning off stores false without
            // any server call.
            list.add(new SettingsAction<SettingsSubscreen>(this, 1, getString(R.string.rabbit_use),
                    defaultSharedPreferences.getBoolean(getString(R.string.preference_key_use_rabbit), false)) {
                @Override
                public void run(SettingsSubscreen activity, boolean buttonState) {

                    if (buttonState) {
                        // read the stored credentials first
                        String uname = defaultSharedPreferences.getString("me.fenvoza.simplephone.library.rabbit.username", null);
                        String pass = defaultSharedPreferences.getString("me.fenvoza.simplephone.library.rabbit.password", null);

                        // A missing or empty username or password shows a toast and opens
                        // registration; the switch preference is not written in that case.
                        if (uname == null || uname.equals("") || pass == null || pass.equals("")) {
                            createCustomToast(getString(R.string.rabbit_uname_pass_nonempty), Toast.LENGTH_LONG);
                            Intent i = new Intent(
                                    getApplicationContext(),
                                    RabbitRegistrationActivity.class);
                            activity.startActivityForResult(i, 147260);
                        } else {
                            Log.i("RabbitSenseView", "starting else");
                            // The server calls run off the UI thread. Their toasts, and closing the screen, go back to it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Form fields for the request: username and password as two
                                    // name/value pairs.
                                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                    nameValuePairs.add(new BasicNameValuePair("username", uname));
                                    nameValuePairs.add(new BasicNameValuePair("password", pass));
                                    // Posts to authenticateUser.php under the base address from
                                    // the accountserver preference, with a built-in default base
                                    // when that key is unset.
                                    AsyncSslCall checkCredentials = new AsyncSslCall("TRUSTSTORE_PASSWORD", "iotool_io.crt", "iotool_ioTrustStorePKCS12", defaultSharedPreferences.getString("accountserver", "https://server.example/") + "authenticateUser.php", nameValuePairs, getApplicationContext());
                                    String serverAnswer = null;
                                    try {
                                        // get() blocks this worker thread until the call finishes;
                                        // an interrupt or execution failure is only printed and
                                        // leaves serverAnswer null, which the test below treats as
                                        // user not found.
                                        serverAnswer = (String) checkCredentials.execute().get();
                                        Log.i("RabbitSenseView", "a1:" + serverAnswer + "|");
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    }
                                    // The sensor data session id is set to -1 after every
                                    // authentication attempt, whatever the answer was.
                                    activity.defaultSharedPreferences.edit().putInt(getString(R.string.preference_key_sensordata_session_id), -1).commit();//Start another session
                                    // A null, empty or "FALSE" answer, in any case, means the user
                                    // was not found, so the same credentials are sent to
                                    // addUser.php to register. For example a failed call returns
                                    // null here and so also leads to a registration attempt.
                                    if (serverAnswer == null || serverAnswer.equalsIgnoreCase("FALSE") || serverAnswer.equals("")) {//User not found, try to register
                                        nameValuePairs = new ArrayList<NameValuePair>(2);
                                        nameValuePairs.add(new BasicNameValuePair("username", uname));
                                        nameValuePairs.add(new BasicNameValuePair("password", pass));
                                        checkCredentials = new AsyncSslCall("TRUSTSTORE_PASSWORD", "iotool_io.crt", "iotool_ioTrustStorePKCS12", defaultSharedPreferences.getString("accountserver", "https://server.example/") + "addUser.php", nameValuePairs, getApplicationContext());
                                        serverAnswer = null;
                                        try {
                                            serverAnswer = (String) checkCredentials.execute().get();
                                            Log.i("RabbitSenseViewRegister", "a:" + serverAnswer);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                        }
                                        // Registration counts as failed on null, empty, "FALSE" or
                                        // any answer containing "error"; the stored switch is then
                                        // left unchanged.
                                        if (serverAnswer == null || serverAnswer.equalsIgnoreCase("FALSE") || serverAnswer.equals("") || serverAnswer.contains("error")) {//Registration failed
                                            // Toasts and finish must run on the UI thread, so they
                                            // are posted there from this worker thread.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    createCustomToast(getString(R.string.rabbit_authentication_failed).toUpperCase(Locale.getDefault()), Toast.LENGTH_LONG);
                                                    // A failed registration closes this screen after the
                                                    // toast.
                                                    activity.finish();
                                                }
                                            });
                                        } else {//Registered
                                            // Registered: the switch is stored true only now that
                                            // the server has accepted the account.
                                            activity.defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_use_rabbit), buttonState).commit();
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    createCustomToast(getString(R.string.rabbit_authentication_successful).toUpperCase(Locale.getDefault()), Toast.LENGTH_LONG);
                                                }
                                            });
                                        }

                                    } else {//User found, success
                                        // User found: the switch is stored and success is shown on
                                        // the UI thread.
                                        activity.defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_use_rabbit), buttonState).commit();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                createCustomToast(getString(R.string.rabbit_authentication_successful).toUpperCase(Locale.getDefault()), Toast.LENGTH_LONG);
                                            }
                                        });

                                    }
                                    Log.i("RabbitSenseView", "ending else");
                                }
                            }).start();
                        }
                    } else { //UNDO
                        // Turning off needs no server call: the switch is stored false and a toast
                        // is shown directly on the UI thread.
                        activity.defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_use_rabbit), buttonState).commit();
                        createCustomToast(getString(R.string.rabbit_disconnected), Toast.LENGTH_LONG);

                    }

                }
            });
        }

        // Pages with no matching branch return this list empty.
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code 321654 turns developers mode on, whatever the request code was; other
        // results leave it unchanged.
        if (resultCode == 321654) {
            defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_settings_developers_mode), true).commit();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed, so the base activity never handles it on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void displayDefaultAppSelectDialog(String newDefaultPackage) {
        Log.d("SimplePhone", "newDefaultPackage: " + newDefaultPackage);

        // ACTION_CHANGE_DEFAULT carries the target package in EXTRA_PACKAGE_NAME.
        final Intent i = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        if (newDefaultPackage != null) {
            i.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, newDefaultPackage);
        } else {
            // no previous default app is known, fall back to the stock messaging app
            i.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, "com.android.mms");
        }
        startActivity(i);
    }
}
