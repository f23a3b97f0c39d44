/*
 * Editor for one entry of the stored list of predefined SMS texts. onCreate loads the whole list
 * from a private preferences file into messages. An index inside the list means editing, with the
 * caller's text prefilled. An index equal to the list size means adding a new entry, and the
 * delete button is hidden. Save replaces or appends the uppercased text, and delete removes the
 * entry at the index. Both then rewrite the whole file through saveTextMessage and finish. The
 * footer listener holds the activity weakly.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard.KeyboardImageButton;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class EnterPredefinedMessage extends SimplePhoneActivity {
    private SimpleHeader header;
    private TextView tvTitle;
    private EditText etSmsText;
    private boolean showHelp = true;
    private SharedPreferences defaultPreferences;
    private SimpleFooter footer;
    private SimplePhoneKeyboard spKeyboard;
    /**
     * Position in messages that is edited. It defaults to 0 when the extra is missing; a value
     * equal to messages.size() means a new entry.
     */
    private int predefinedSmsIndex;
    private String predefinedSmsText;
    /**
     * In-memory copy of the stored list. allMessages fills it and saveTextMessage writes it back.
     */
    private ArrayList<String> messages;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_layout_single_line_input);

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        showHelp = defaultPreferences.getBoolean("show_help", true);
        // Both extras are read under these full literal key strings, so callers must use exactly
        // the same strings.
        predefinedSmsText = getIntent().getStringExtra("me.fenvoza.simplephone.library.PredefinedMessageSelectionActivity.EXTRA_SMS_TEXT");
        predefinedSmsIndex = getIntent().getIntExtra("me.fenvoza.simplephone.library.PredefinedMessageSelectionActivity.EXTRA_SMS_INDEX", 0);
        // Must run before the index checks below, which compare against messages.size().
        allMessages();

        footer = new SimpleFooter(this);

        header = new SimpleHeader(findViewById(R.id.header_root));
        header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
        header.setIcon(R.drawable.header_icon_settings);
        header.setText(R.string.predefined_sms);

        ClickListener cl = new ClickListener(this);
        footer.getButton(1).setText(R.string.save);
        footer.getButton(2).setText(R.string.delete);
        footer.setBackButtonToHome(false);
        footer.disableButton(0, true);
        footer.getButton(1).setOnClickListener(cl);
        footer.getButton(2).setOnClickListener(cl);

        tvTitle = (TextView) findViewById(R.id.single_line_text_title);
        tvTitle.setText(getString(R.string.predefined).toUpperCase(Locale.getDefault()));
        tvTitle.setSelected(true);

        etSmsText = (EditText) findViewById(R.id.single_line_text_area);
        // Created here unconditionally so spKeyboard is never null in the state save and restore
        // methods. The custom-keyboard branch below replaces it with a fresh instance.
        spKeyboard = new SimplePhoneKeyboard(this, R.id.single_line_text_area);

        // The prefill comes from the intent extra, not from messages, and only when the index
        // points into the list.
        if (predefinedSmsIndex < messages.size()) {
            etSmsText.setText(predefinedSmsText);
            if (etSmsText.length() > 1)
                etSmsText.setSelection(etSmsText.length());
        }

        // should we bring up the system keyboard
        if (defaultPreferences.getBoolean(getString(R.string.preference_key_settings_show_keyboard), getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
            // bring up the keyboard
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // hide the custom keyboard
            ((LinearLayout) findViewById(R.id.sp_keyboard)).setVisibility(View.INVISIBLE);
        } else {
            // define the keyboard
            spKeyboard = new SimplePhoneKeyboard(this, R.id.single_line_text_area);
            spKeyboard.init();
            // disable the old delete button
            spKeyboard.setDeleteExitEnabled(false);

            ((KeyboardImageButton) spKeyboard.getKeyboardArray()[2][3]).buttonImage.setVisibility(View.GONE);

            // Long-press help on the keyboard and footer buttons is attached only in
            // custom-keyboard mode.
            spKeyboard.getKeyboardArray()[2][1].buttonView.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_sms_keyboard_switch, showHelp));
            ((KeyboardImageButton) spKeyboard.getKeyboardArray()[2][2]).buttonImage.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_sms_keyboard_space, showHelp));
            footer.getButton(1).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_save_predefined_msg, showHelp));
            footer.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_delete_predefined_msg, showHelp));
        }

        // A new entry has nothing to delete, so the delete button is hidden.
        if (predefinedSmsIndex == messages.size())
            footer.getButton(2).setVisibility(View.INVISIBLE);

        // Runs in both keyboard modes after the branch, so this soft-input mode is the one that
        // remains.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adjustTextSizes(findViewById(R.id.layout_single_line_root));
    }

    /**
     * Reads PredefinedMessage_0, _1, ... in order and stops at the first index whose value is
     * missing or equals the marker. Example: keys _0, _1 and _3 give a two-entry list, because the
     * gap at _2 ends the scan.
     */
    private void allMessages() {
        messages = new ArrayList<String>();
        SharedPreferences sp = getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", MODE_PRIVATE);
        String nullMarker = "null";
        int i = 0;
        while (true) {
            if (sp.getString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + i, nullMarker).equals(nullMarker)) break;
            String msg = sp.getString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + i, nullMarker);
            messages.add(msg);
            i++;
        }
    }

    /**
     * The editedPrefs flag is read first because clear() wipes the whole file. Entries are then
     * written at indexes 0..size-1 with no gaps, so allMessages reads all of them back. Example:
     * deleting index 1 from [A, B, C] stores _0=A and _1=C, and the old _2 is gone through
     * clear().
     */
    private void saveTextMessage() {
        SharedPreferences sp = getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        boolean edited = sp.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs", false);
        editor.clear();
        editor.commit();

        for (int i = 0; i < messages.size(); i++) {
            editor.putString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + i, messages.get(i));
        }

        editor.putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs", edited);
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindDrawables(findViewById(R.id.layout_single_line_root));
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // spKeyboard is never null here because onCreate always assigns it.
        spKeyboard.loadKeyboardState(bundle);
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(spKeyboard.saveKeyboardState(bundle));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    private static class ClickListener implements View.OnClickListener {
        private WeakReference<EnterPredefinedMessage> activityRef;

        public ClickListener(EnterPredefinedMessage activity) {
            activityRef = new WeakReference<EnterPredefinedMessage>(activity);
        }

        @Override
        public void onClick(View v) {
            EnterPredefinedMessage activity = activityRef.get();
            if (activity != null) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Footer button 1 saves, footer button 2 deletes.
                if (v.getId() == R.id.footer_btn_1) {
                    // An index inside the list replaces that entry in place; otherwise the text is
                    // appended. Example: index 2 with two stored entries appends at position 2.
                    // The text is uppercased with the default locale either way.
                    if (activity.messages.size() > activity.predefinedSmsIndex) {
                        activity.messages.remove(activity.predefinedSmsIndex);
                        activity.messages.add(activity.predefinedSmsIndex, activity.etSmsText.getText().toString().toUpperCase(Locale.getDefault()));
                    } else
                        activity.messages.add(activity.etSmsText.getText().toString().toUpperCase(Locale.getDefault()));

                    activity.createCustomToast(R.string.predefined_messages_message_added, Toast.LENGTH_LONG);
                    activity.saveTextMessage();
                    activity.finish();
                } else if (v.getId() == R.id.footer_btn_2) {
                    // Removes the entry at the index. The delete button is hidden only when the
                    // index equals the list size.
                    activity.messages.remove(activity.predefinedSmsIndex);
                    activity.createCustomToast(R.string.predefined_messages_message_deleted, Toast.LENGTH_LONG);
                    activity.saveTextMessage();
                    activity.finish();
                }
            }
        }
    }

}
