/*
 * Single-line input screen that collects one value (a name, phone number, carer username, age,
 * query count or "kids_name") and hands it back to the calling activity as an activity result. The
 * type string from the intent decides the header text, how the input is set up and which result
 * code and extra key the save button returns. A preference chooses between the system soft
 * keyboard and the custom SimplePhoneKeyboard. spKeyboard stays null in system-keyboard mode, so
 * the state save and restore methods check it. The static ClickListener reads the field on save,
 * sets the result and finishes the screen.
 */
package me.fenvoza.simplephone.library;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.KeyboardImageButton;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.KeyboardMode;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

@TargetApi(14)
public class EnterContactData extends SimplePhoneActivity {
    private SimpleHeader header;
    private TextView tvTitle;
    private TextView etSmsText;
    /**
     * Type key from the intent. It is compared against the name, phone_num, carer_username, age
     * and queries string resources and the literal "kids_name" to choose the header, input setup
     * and result.
     */
    private String typeofText;
    private String enteredTxt;
    /**
     * Read from the "show_help" preference, default true, and passed to SimpleUtil.setHelp for
     * every long-press help listener.
     */
    private boolean showHelp = true;
    private SharedPreferences defaultPreferences;
    private SimpleFooter footer;
    /**
     * Null when the system keyboard is chosen; only the custom-keyboard branch creates it.
     */
    private SimplePhoneKeyboard spKeyboard;
    /**
     * Optional label for the save button; when null the button shows R.string.save.
     */
    private String confirmTxt;

    /**
     * Intent extra keys. Callers must use these constants, or the package-named keys of
     * gui.DefineContactActivity, because the values are read back only under these exact names.
     */
    public static final String ENTERDATA_TYPE_OF_TEXT = "com.simplephone.outofarea.typeoftext";
    public static final String ENTERDATA_TEXT = "com.simplephone.outofarea.text";
    /**
     * Unlike the other two keys, this one is read only under this name and has no package-named
     * fallback.
     */
    public static final String CONFIRM_TEXT = "com.simplephone.outofarea.confirmtext";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_single_line_input);

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        showHelp = defaultPreferences.getBoolean("show_help", true);
        // All three extras are read before any view setup, because the header, input mode and
        // keyboard layout below all branch on typeofText.
        typeofText = getIntent().getStringExtra(EnterContactData.ENTERDATA_TYPE_OF_TEXT);
        enteredTxt = getIntent().getStringExtra(EnterContactData.ENTERDATA_TEXT);
        confirmTxt = getIntent().getStringExtra(EnterContactData.CONFIRM_TEXT);
        // The whitelist editor (gui.DefineContactActivity) starts this screen as <pkg>.EnterData with
        // its extras named after the package.
        if (typeofText == null) {
            // Both values come from the fallback keys only when the plain type key is missing;
            // confirmTxt is not looked up again.
            typeofText = getIntent().getStringExtra(getPackageName() + me.fenvoza.library.gui.DefineContactActivity.ENTERDATA_TYPE_OF_TEXT);
            enteredTxt = getIntent().getStringExtra(getPackageName() + me.fenvoza.library.gui.DefineContactActivity.ENTERDATA_TEXT);
        }

        footer = new SimpleFooter(this);

        header = new SimpleHeader(findViewById(R.id.header_root));
        header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
        header.setIcon(R.drawable.header_icon_settings);
        // Only name, phone number and carer username get a header title. Age, queries, "kids_name"
        // and any other type leave the header empty.
        if (typeofText.equals(getString(R.string.name)))
            header.setText(R.string.name);
        else if (typeofText.equals(getString(R.string.phone_num)))
            header.setText(R.string.phone_num);
        else if (typeofText.equals(getString(R.string.carer_username)))
            header.setText(R.string.carer_username);
        else
            header.setText("");

        ClickListener cl = new ClickListener(this);
        // Footer button 2 is the save button; the listener acts only on clicks whose id is
        // footer_btn_2.
        if (confirmTxt != null)
            footer.getButton(2).setText(confirmTxt);
        else
            footer.getButton(2).setText(R.string.save);
        footer.getButton(2).setOnClickListener(cl);
        footer.hideRow(0);

        tvTitle = (TextView) findViewById(R.id.single_line_text_title);
        // The title line is not used here; the type's label appears only in the header.
        tvTitle.setVisibility(View.GONE);
        etSmsText = (EditText) findViewById(R.id.single_line_text_area);
        etSmsText.append(enteredTxt);

        // should we bring up the system keyboard
        if (defaultPreferences.getBoolean(getString(R.string.preference_key_settings_show_keyboard), getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
            // bring up the keyboard
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // hide the custom keyboard
            ((LinearLayout) findViewById(R.id.sp_keyboard)).setVisibility(View.GONE);
            // In system-keyboard mode only the input type is adjusted. Phone gets a phone keypad,
            // name and "kids_name" get all-caps text, and age and queries get digits. Carer
            // username keeps the layout's own input type.
            if (typeofText.equals(getString(R.string.phone_num)))
                etSmsText.setInputType(InputType.TYPE_CLASS_PHONE);
            else if (typeofText.equals(getString(R.string.name)) || typeofText.equals("kids_name"))
                etSmsText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
            else if (typeofText.equals(getString(R.string.age)) || typeofText.equals(getString(R.string.queries)))
                etSmsText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            // define the keyboard
            spKeyboard = new SimplePhoneKeyboard(this, R.id.single_line_text_area);
            // init() must run before getKeyboardArray() is read below.
            spKeyboard.init();
            // disable the old delete button
            spKeyboard.setDeleteExitEnabled(false);

            // For name types the letter layout stays. The key at [2][2] gets space-key help on
            // long press, and [2][3] is hidden but still takes up its place.
            if (typeofText.equals(getString(R.string.name)) || typeofText.equals("kids_name")) {
                ((KeyboardImageButton) spKeyboard.getKeyboardArray()[2][2]).buttonImage.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_sms_keyboard_space, showHelp));
                ((KeyboardImageButton) spKeyboard.getKeyboardArray()[2][3]).buttonImage.setVisibility(View.INVISIBLE);
            } else if (typeofText.equals(getString(R.string.phone_num)) || typeofText.equals(getString(R.string.age))
                    || typeofText.equals(getString(R.string.queries))) {
                // Numeric types switch to the number/symbol layout and hide three keys in row 2.
                // The key at [2][1] keeps long-press help for switching. Carer username keeps the
                // default layout unchanged.
                spKeyboard.setKeyboardMode(KeyboardMode.NUM_SYMBOLS);
                spKeyboard.getKeyboardArray()[2][0].buttonView.setVisibility(View.INVISIBLE);
                // hide the "space" key
                ((KeyboardImageButton) spKeyboard.getKeyboardArray()[2][2]).buttonImage.setVisibility(View.INVISIBLE);
                ((KeyboardImageButton) spKeyboard.getKeyboardArray()[2][3]).buttonImage.setVisibility(View.INVISIBLE);
                spKeyboard.getKeyboardArray()[2][1].buttonView.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_sms_keyboard_switch, showHelp));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adjustTextSizes(findViewById(R.id.layout_single_line_root));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindDrawables(findViewById(R.id.layout_single_line_root));
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        // Nothing to restore in system-keyboard mode, where spKeyboard was never created.
        if (spKeyboard != null)
            spKeyboard.loadKeyboardState(icicle);
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        // Keyboard state is added to the bundle first, so the framework stores it together with
        // the view state.
        super.onSaveInstanceState(spKeyboard != null ? spKeyboard.saveKeyboardState(icicle) : icicle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key is consumed and does nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the activity only weakly, so the listener does not keep a destroyed activity
     * reachable; after collection, clicks do nothing.
     */
    private static class ClickListener implements View.OnClickListener {
        private WeakReference<EnterContactData> activityRef;

        public ClickListener(EnterContactData activity) {
            activityRef = new WeakReference<EnterContactData>(activity);
        }

        @Override
        public void onClick(View v) {
            if (activityRef.get() != null) {
                Intent intent = new Intent();
                EnterContactData activity = activityRef.get();
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Result codes: queries 5, name 6, phone number 7, carer username 8, age 77,
                // "kids_name" 99.
                // Only name is uppercased, using the default locale. An unmatched type finishes
                // without setResult, so the caller sees RESULT_CANCELED.
                if (v.getId() == R.id.footer_btn_2) {
                    // Each branch puts the raw field text under its own extra key and sets the
                    // result code that belongs to that type.
                    if (activity.typeofText.equals(activity.getString(R.string.name))) {
                        String name = activity.etSmsText.getText().toString();
                        intent.putExtra("NAME", name.toUpperCase(Locale.getDefault()));
                        activity.setResult(DefineContactActivity.RESULT_NAME, intent);
                    } else if (activity.typeofText.equals(activity.getString(R.string.carer_username))) {
                        String username = activity.etSmsText.getText().toString();
                        intent.putExtra("USERNAME", username);
                        activity.setResult(DefineContactActivity.RESULT_USERNAME, intent);
                    } else if (activity.typeofText.equals(activity.getString(R.string.phone_num))) {
                        String number = activity.etSmsText.getText().toString();
                        intent.putExtra("NUMBER", number);
                        activity.setResult(DefineContactActivity.RESULT_NUMBER, intent);
                    } else if (activity.typeofText.equals(activity.getString(R.string.age))) {
                        String age = activity.etSmsText.getText().toString();
                        intent.putExtra("AGE", age);
                        activity.setResult(SetKidsProfile.RESULT_AGE, intent);
                    } else if (activity.typeofText.equals("kids_name")) {
                        String kidsName = activity.etSmsText.getText().toString();
                        intent.putExtra("KIDS_NAME", kidsName);
                        activity.setResult(SetKidsProfile.RESULT_NAME, intent);
                    } else if (activity.typeofText.equals(activity.getString(R.string.queries))) {
                        // The whitelist editor reads the count as an int; anything but a number
                        // returns nothing.
                        String queries = activity.etSmsText.getText().toString().trim();
                        // The 1–9 digit limit keeps parseInt inside int range: 999999999 is below
                        // 2147483647. Example: "  42 " trims to "42" and returns QUER=42, while
                        // "1234567890" (10 digits) or "4a" sets no result.
                        if (queries.matches("\\d{1,9}")) {
                            intent.putExtra("QUER", Integer.parseInt(queries));
                            activity.setResult(DefineContactActivity.RESULT_QUER, intent);
                        }
                    }

                    // Reached for every save click, including an unmatched type or rejected
                    // queries text.
                    activity.finish();
                }
            }
        }
    }

}
