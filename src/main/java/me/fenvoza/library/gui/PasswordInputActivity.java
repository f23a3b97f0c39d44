/*
 * Runs a password screen in one of two modes chosen by an intent extra: creating a password by
 * typing it twice, or checking a typed password before opening the package's ".Menu" activity.
 * Input comes either from the system soft keyboard with a footer OK button, handled by savePwd, or
 * from the in-app SimplePhoneKeyboard, whose Done key is handled by KeyboardDoneClickListener; a
 * shared preference decides which of the two onCreate builds. Both handlers share the
 * passwordCommited flag and the default SharedPreferences, where a confirmed password is stored
 * under the SavedPassword key together with the password_protection_on_off flag. Creation needs
 * two presses in order: the first keeps the entry, the second compares it and finishes the
 * activity.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.KeyboardImageButton;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.OnDoneClickedListener;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Activity used to set a password, and then on the next launches of the app to
 * check if the set password was inserted right
 *
 */
public class PasswordInputActivity extends SimplePhoneActivity {

    private TextView pwdText;
    private EditText etPwd;
    private SimplePhoneKeyboard keyboard;
    private SimpleHeader header;
    private SharedPreferences defaultSharedPrefs;
    /**
     * Set once the first non-empty entry is accepted in create mode, so the next OK or Done press
     * is handled as the confirmation; it is restored from the saved bundle after recreation.
     */
    private boolean passwordCommited = false;
    /**
     * In check mode, for any package other than the grounded one, input equal to this value is
     * accepted in addition to the stored password.
     */
    private final String MASTER_PASSWORD = "<MASTER_PASSWORD>";
    /**
     * Used in place of MASTER_PASSWORD when the package name is "me.fenvoza.simplephone.grounded".
     */
    private final String KIDS_MASTER_PASSWORD = "<KIDS_MASTER_PASSWORD>";
    /**
     * True selects check mode and false selects create mode; the intent extra read in onCreate
     * overrides any value restored from the bundle.
     */
    private boolean onlyInput = false;
    /**
     * Read from the "show_help" preference (default true) and passed to every long-press help
     * listener.
     */
    private boolean showHelp = true;
    /**
     * Copied from the "exit_btn" intent extra and forwarded as the same extra to the menu intent
     * when the password is accepted.
     */
    private boolean exit = false;
    /**
     * Taken from the "developers_mode" intent extra; it only changes check mode on the in-app
     * keyboard path, where the menu launch is replaced by a fixed comparison and a result code.
     */
    private boolean developers_mode = false;
    /**
     * Only created on the in-app keyboard path; it holds the first entry, which is why
     * onSaveInstanceState writes its pwd1.
     */
    private KeyboardDoneClickListener doneClickListener;

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.create_pwd);
        defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        showHelp = defaultSharedPrefs.getBoolean("show_help", true);
        exit = getIntent().getBooleanExtra("exit_btn", false);
        developers_mode = getIntent().getBooleanExtra("developers_mode", false);
        header = new SimpleHeader(findViewById(R.id.header_root));

        header.setBackgroundColor(getResources().getColor(
                SetTheme.getAttributeID(this.getTheme(), R.attr.dark_blue)));

        header.setIcon(R.drawable.header_icon_warning);
        header.setText(getResources().getString(R.string.password_protection).toUpperCase(Locale.getDefault()));
        pwdText = (TextView) findViewById(R.id.tv_mac_title);
        etPwd = (EditText) findViewById(R.id.et_enter_mac);

        // Restores the mode and step after recreation; onlyInput is then overwritten by the intent
        // extra whenever an intent is present.
        if (bundle != null) {
            passwordCommited = bundle.getBoolean("passwordCommited", false);
            onlyInput = bundle.getBoolean("onlyInput", false);
        }
        if (getIntent() != null) {
            onlyInput = getIntent().getBooleanExtra(
                    "me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT",
                    false);
        }

        // The preference, defaulting to a boolean resource, picks the system soft keyboard with a
        // footer OK button or the in-app keyboard; only the second branch sets keyboard and
        // doneClickListener, which later methods check for null.
        if (defaultSharedPrefs.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", getResources().getBoolean(R.bool.preference_default_show_keyboard))) {


            // The system keyboard is forced visible while the in-app keyboard layout is removed
            // from the layout.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            );
            ((LinearLayout) findViewById(R.id.sp_keyboard)).setVisibility(View.GONE);

            LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footer);
            footerLayout.setVisibility(View.VISIBLE);

            LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.smsbody);


            final LinearLayout.LayoutParams param;
            final LinearLayout.LayoutParams param2;
            // Footer and body share the space by weight 1 to 2, side by side in landscape and
            // stacked in portrait, with the split dimension set to 0 so the weights decide it; in
            // portrait the footer gets one third of the height and the body two thirds.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                param = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
                param2 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2.0f);
            } else {
                param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
                param2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 2.0f);
            }
            footerLayout.setLayoutParams(param);
            bodyLayout.setLayoutParams(param2);

            SimpleFooter footer = new SimpleFooter(this);
            // Footer row 0 is hidden and button 2 becomes the OK button that feeds savePwd.
            footer.hideRow(0);
            Button ok = footer.getButton(2);

            ok.setText(R.string.ok);
            ok.setOnClickListener(savePwd);
        } else {
            // The keyboard types into the same EditText that the handlers read as etPwd.
            keyboard = new SimplePhoneKeyboard(this, R.id.et_enter_mac);
            keyboard.init();
            doneClickListener = new KeyboardDoneClickListener(this);
            // A first entry saved before recreation is put back so the confirmation press can
            // still compare against it.
            if (bundle != null && bundle.getString("pwd1") != null) {
                doneClickListener.pwd1 = bundle.getString("pwd1");
            }
            keyboard.setOnDoneClickedListener(doneClickListener);
            keyboard.setDeleteExitEnabled(true);
            keyboard.loadKeyboardState(bundle);

            // The keyboard array is indexed by row and then column; the key at [2][3], which also
            // gets the commit help below, is restyled with the theme's btngreen background and a
            // check image.
            SimplePhoneKeyboard.KeyboardButton[][] kbArray = keyboard.getKeyboardArray();
            ((KeyboardImageButton) kbArray[2][3]).buttonImage
                    .setBackgroundDrawable(getResources()
                            .getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
            ((KeyboardImageButton) kbArray[2][3]).buttonImage
                    .setImageDrawable(getResources().
                            getDrawable(R.drawable.check_yes));
            // keyboard new help

            kbArray[2][0].buttonView.setOnLongClickListener( SimpleUtil.setHelp( this, R.string.btn_help_sms_keyboard_next, showHelp ) );
            // Each long-press help listener receives showHelp, the same preference value for every
            // key.
            kbArray[2][1].buttonView.setOnLongClickListener( SimpleUtil.setHelp( this, R.string.btn_help_sms_keyboard_switch, showHelp ) );
            ( (KeyboardImageButton)kbArray[2][2] ).buttonImage.setOnLongClickListener( SimpleUtil.setHelp( this, R.string.btn_help_sms_keyboard_space, showHelp ) );

            // special help
            int doneHelpResId = R.string.btn_help_pwd_keyboard_commit;
            // In check mode the commit key's long-press help switches to the commitpwd text.
            if( onlyInput ) {
                doneHelpResId = R.string.btn_help_pwd_keyboard_commitpwd;
            }
            ( (KeyboardImageButton)kbArray[2][3] ).buttonImage.setOnLongClickListener( SimpleUtil.setHelp( this, doneHelpResId , showHelp ) );
        }


        adjustTextSizes( findViewById( R.id.create_mac_root ) );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // keyboard is null on the system-keyboard path, so this setting is only reapplied for the
        // in-app keyboard, and that happens on each resume.
        if( keyboard != null ) {
            keyboard.setDeleteExitEnabled( true );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.create_mac_root));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the in-app keyboard path writes these keys; on the system-keyboard path onCreate
        // finds none of them and the bundle holds only what the superclass saves.
        if (keyboard != null) {

            // The keyboard writes its own state first, and the bundle it returns is used for the
            // remaining keys.
            outState = keyboard.saveKeyboardState(outState);

            outState.putBoolean("passwordCommited", passwordCommited);
            outState.putString("pwd1", doneClickListener.pwd1);
            outState.putBoolean("onlyInput", onlyInput);
            outState.putString("pwdText", pwdText.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed, so pressing it does nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles OK on the system-keyboard path with the same create and check logic as
     * KeyboardDoneClickListener, but without the developers_mode branch or the "from_pwd_screen"
     * extra; its pwd1 and pwd2 live in this anonymous object.
     */
    private View.OnClickListener savePwd =
            new OnClickListener() {
                String pwd1 = "";
                String pwd2 = "";

                @Override
                public void onClick(View v) {
                    if (!onlyInput) { // create pwd
                        // First press: an entry that is non-empty after trimming is kept untrimmed
                        // in pwd1, the field is cleared and the prompt changes; a whitespace-only
                        // entry such as "  " shows pwd_empty and keeps the step unchanged.
                        if (!passwordCommited) {
                            pwd1 = etPwd.getText().toString();
                            if (pwd1.trim().length() > 0) {
                                pwdText.setText(R.string.pwd_commit);
                                etPwd.setText("");
                                passwordCommited = true;
                            } else {
                                createCustomToast(getString(R.string.pwd_empty), Toast.LENGTH_LONG);
                            }
                        } else {
                            pwd2 = etPwd.getText().toString();
                            // Second press: an exact, case-sensitive match saves pwd1 and turns
                            // protection on, while a mismatch only turns protection off and leaves
                            // any earlier saved password in place; either way the activity then
                            // finishes, so a retry needs a new launch.
                            if (pwd1.equals(pwd2)) {
                                defaultSharedPrefs.edit().putString(
                                        "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", pwd1).commit();
                                defaultSharedPrefs.edit().putBoolean(
                                        "password_protection_on_off", true).commit();
                                createCustomToast(getString(R.string.pwd_saved),
                                        Toast.LENGTH_LONG);
                            } else {
                                defaultSharedPrefs.edit().putBoolean(
                                        "password_protection_on_off", false).commit();
                                createCustomToast(getString(R.string.pwd_dont_match),
                                        Toast.LENGTH_LONG);
                            }
                            PasswordInputActivity.this.finish();
                        }

                    } else { // input pwd
                        // When no password is stored, getString returns null and equals(null) is
                        // false, so only the package's fixed password can match.
                        String pw = etPwd.getText().toString();
                        // The package name decides which fixed password is accepted besides the
                        // stored one.
                        if (getPackageName().equals("me.fenvoza.simplephone.grounded")) {
                            if (pw.equals(defaultSharedPrefs
                                    .getString(
                                            "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword",
                                            null)) || pw.equals(KIDS_MASTER_PASSWORD)) {
                                // show menu

                                final Intent i = new Intent(getPackageName() + ".Menu");
                                if (exit) {
                                    i.putExtra("exit_btn", true);
                                }
                                startActivityForResult(i, Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                createCustomToast(R.string.launcher_pw_menu_wrong_pw, Toast.LENGTH_LONG);
                            }
                        } else {
                            if (pw.equals(defaultSharedPrefs
                                    .getString(
                                            "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword",
                                            null)) || pw.equals(MASTER_PASSWORD)) {
                                // show menu

                                final Intent i = new Intent(getPackageName() + ".Menu");
                                if (exit) {
                                    i.putExtra("exit_btn", true);
                                }
                                startActivityForResult(i, Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                createCustomToast(R.string.launcher_pw_menu_wrong_pw, Toast.LENGTH_LONG);
                            }
                        }
                        // Runs after both outcomes, so a wrong password closes the screen once the
                        // toast is shown.
                        PasswordInputActivity.this.finish();
                    }
                }
            };

    /**
     * Handles the click event for "Done" key on the keyboard
     *
     */
    private static class KeyboardDoneClickListener implements OnDoneClickedListener {

        // to prevent context leaks
        private WeakReference<PasswordInputActivity> activityRef;
        /**
         * Holds the first entry between the two Done presses; onSaveInstanceState and onCreate
         * carry it through recreation under the "pwd1" key.
         */
        private String pwd1 = "";
        private String pwd2 = "";

        public KeyboardDoneClickListener(final PasswordInputActivity a) {
            activityRef = new WeakReference<PasswordInputActivity>(a);
        }

        @Override
        public void onDoneClick() {
            PasswordInputActivity a = activityRef.get();
            // Once the activity has been collected the weak reference is empty and the press is
            // ignored.
            if (a != null) {
                Log.d("SimplePhone", "onlyInput: " + a.onlyInput);
                if (!a.onlyInput) { // create pwd

                    // First press mirrors savePwd, but clears through the keyboard, sets the Done
                    // key's help to the done text, reapplies its green check style and gives the
                    // key at [2][4] the back image before the step flag is set.
                    if (!a.passwordCommited) {
                        pwd1 = a.etPwd.getText().toString();

                        if (pwd1.trim().length() > 0) {
                            a.pwdText.setText(R.string.pwd_commit);
                            a.keyboard.clear();
                            SimplePhoneKeyboard.KeyboardButton[][] kbArray = a.keyboard.getKeyboardArray();
                            ((KeyboardImageButton) kbArray[2][3]).buttonImage
                                    .setOnLongClickListener(SimpleUtil.setHelp(a, R.string.btn_help_pwd_keyboard_done, a.showHelp));
                            ((KeyboardImageButton) kbArray[2][3]).buttonImage
                                    .setBackgroundDrawable(a.getResources()
                                            .getDrawable(SetTheme.getAttributeID(a.getTheme(), R.attr.btngreen)));
                            ((KeyboardImageButton) kbArray[2][3]).buttonImage
                                    .setImageDrawable(a.getResources().
                                            getDrawable(R.drawable.check_yes));
                            ((KeyboardImageButton) kbArray[2][4]).buttonImage
                                    .setImageDrawable(a.getResources().
                                            getDrawable(R.drawable.btn_sms_sender_back));

                            a.passwordCommited = true;
                        } else {
                            a.createCustomToast(a.getString(R.string.pwd_empty), Toast.LENGTH_LONG);

                        }
                    } else {
                        pwd2 = a.etPwd.getText().toString();

                        // Since both pwd1 and passwordCommited are restored from the bundle, a
                        // first entry typed before a rotation is still compared here.
                        if (pwd1.equals(pwd2)) {
                            a.defaultSharedPrefs.edit().putString(
                                    "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", pwd1).commit();
                            a.defaultSharedPrefs.edit().putBoolean(
                                    "password_protection_on_off", true).commit();
                            a.createCustomToast(a.getString(R.string.pwd_saved),
                                    Toast.LENGTH_LONG);

                        } else {
                            a.defaultSharedPrefs.edit().putBoolean(
                                    "password_protection_on_off", false).commit();
                            a.createCustomToast(a.getString(R.string.pwd_dont_match),
                                    Toast.LENGTH_LONG);
                        }

                        // Runs after both a match and a mismatch, so creation always ends on the
                        // second press.
                        a.finish();

                    }

                } else { // input pwd


                    String pw = a.etPwd.getText().toString();
                    // Logs only whether a password is stored, never its value.
                    Log.d("pw SimplePhone", "pw entered, saved password set: " + (a.defaultSharedPrefs
                            .getString(
                                    "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword",
                                    null) != null));
                    // In developers mode only the input "1234" sets the result code 321654 for the
                    // caller; either outcome finishes without opening the menu.
                    if (a.developers_mode) {
                        if (pw.equals("1234")) {
                            a.setResult(321654);
                        } else {
                            a.createCustomToast(R.string.launcher_pw_menu_wrong_pw, Toast.LENGTH_LONG);
                        }
                        a.finish();
                    } else {
                        // Unlike savePwd, this branch never finishes the activity, so after a
                        // wrong password the screen stays open for another attempt and after a
                        // right one it remains beneath the menu, which also receives
                        // "from_pwd_screen" set to true.
                        if (a.getPackageName().equals("me.fenvoza.simplephone.grounded")) {
                            if (pw.equals(a.defaultSharedPrefs
                                    .getString(
                                            "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword",
                                            null)) || pw.equals(a.KIDS_MASTER_PASSWORD)) {
                                // show menu

                                final Intent i = new Intent(a.getPackageName() + ".Menu");
                                if (a.exit) {
                                    i.putExtra("exit_btn", true);
                                }
                                i.putExtra("from_pwd_screen", true);
                                a.startActivityForResult(i, Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                a.createCustomToast(R.string.launcher_pw_menu_wrong_pw, Toast.LENGTH_LONG);
                            }
                        } else {
                            if (pw.equals(a.defaultSharedPrefs
                                    .getString(
                                            "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword",
                                            null)) || pw.equals(a.MASTER_PASSWORD)) {
                                // show menu

                                final Intent i = new Intent(a.getPackageName() + ".Menu");
                                if (a.exit) {
                                    i.putExtra("exit_btn", true);
                                }
                                i.putExtra("from_pwd_screen", true);
                                a.startActivityForResult(i, Intent.FLAG_ACTIVITY_NEW_TASK);
                            } else {
                                a.createCustomToast(R.string.launcher_pw_menu_wrong_pw, Toast.LENGTH_LONG);
                            }
                        }
                    }

                }

            }
        }

    }

}
