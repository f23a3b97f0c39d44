/*
 * Shows a settings list as pages of four rows, each a text button with an optional checkbox, and
 * pages through it with the first two footer buttons. A subclass supplies the actions through
 * getList and the help through setHelp. onCreate builds the views, onResume reloads the list and
 * calls fillPage at listIndex, and FooterClickListener moves listIndex by four before refilling.
 * Each SettingsCombinedButton holds its row's action, shows the action's state and type on the
 * checkbox, and writes changes back into the action before running it.
 */
package me.fenvoza.simplephone.generic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;

import si.torvenia.library.mobilisuperlibrary.R;

public abstract class SimpleFourButtonSettingsActivity extends SimplePhoneActivity
{

    private SharedPreferences defaultPreferences;

    /**
     * Always four rows, created in onCreate; their count is the page size for every paging step
     * and page calculation.
     */
    protected SettingsCombinedButton[] mainButtons;
    /**
     * Static, so it is shared by every instance of every subclass; FooterClickListener reads it
     * directly, and onCreate and onResume both reassign it from getList.
     */
    public static ArrayList<SettingsAction> list;
    /**
     * Index of the first item on the shown page; the shown code only moves it in steps of four
     * from zero, so in fillPage offset % 4 plus startingOffset equals offset.
     */
    public int listIndex = 0;
    private SimpleHeader header;
    private SimpleFooter footer;
    private boolean showHelp = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_four_button_settings);

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Passed to each long-click help listener below; true when the preference has never been
        // stored.
        showHelp = defaultPreferences.getBoolean("show_help", true);

        // Header
        header = new SimpleHeader(findViewById(R.id.header_root));
        // Footer
        footer = new SimpleFooter(this);
        // Back btn
        footer.setBackButtonToHome(false);

        FooterClickListener footerClickListener = new FooterClickListener(this);
        for (int i = 0; i < footer.getButtons().length; i++) {
            footer.getButton(i).setOnClickListener(footerClickListener);
        }

        mainButtons = new SettingsCombinedButton[4];
        int i;
        for (i = 0; i < mainButtons.length; i++) {
            // Rows are looked up by name at runtime, layout_four_button_settings_0 to _3 plus the
            // matching _ib checkboxes, so the layout must define all eight ids.
            Button btn = (Button) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i, "id", getPackageName()));
            btn.setSelected(true); // for scrolling
            ImageButton checkbox = (ImageButton) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i + "_ib", "id", getPackageName()));
            // Each row starts checked with no action; fillPage later supplies the action and its
            // real state.
            mainButtons[i] = new SettingsCombinedButton(true, btn, checkbox, this);
        }

        Log.d("SimplePhone", "savedInstanceState null?: " + ((savedInstanceState == null) ? "true" : "false"));
        // Restored before the list is loaded, so onResume reopens the page that was shown before
        // the activity was recreated.
        if (savedInstanceState != null) {
            listIndex = savedInstanceState.getInt("listIndex");
        }
        list = getList();
        // The paging row appears only when the list does not fit on one page, i.e. five or more
        // items.
        if (list.size() > mainButtons.length) {
            footer.showRow(0);
            footer.getButton(0).setText(R.string.next);
            footer.getButton(1).setText(R.string.back);
        } else {
            footer.hideRow(0);
        }

        // Help
        footer.getButton(0).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_next_setts, showHelp));
        footer.getButton(1).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_back_setts, showHelp));
        footer.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_help_setts, showHelp));
        setHelp();
    }

    @Override
    public void onResume() {
        super.onResume();
        adjustTextSizes(findViewById(R.id.activity_layout_four_button_settings_root));
        // Reloaded on every resume before fillPage, so the page reflects whatever getList returns
        // at that moment.
        list = getList();
        fillPage(listIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("SimplePhone", "callin' onSaveInstanceState");
        outState.putInt("listIndex", listIndex);
        super.onSaveInstanceState(outState);
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    public void fillPage(int startingOffset) {
        // fill the page
        int offset = startingOffset;
        // Both paging buttons go through enableButton with false first; below, at most one of them
        // is also passed to disableButton, depending on listIndex.
        footer.enableButton(0, false);
        footer.enableButton(1, false);
        // Walks at most four items from startingOffset and stops at the list end. Example with six
        // items and startingOffset 4: offsets 4 and 5 fill rows 0 and 1, and the loop exits with
        // offset 6.
        for (; offset < startingOffset + mainButtons.length && offset < list.size(); offset++) {
            int i = offset % mainButtons.length;
            final SettingsAction currentAction = list.get(i + startingOffset);
            // A row turned off with setEnabled(false) still gets its action but stays invisible.
            if (mainButtons[i].isEnabled) {
                mainButtons[i].setVisibility(View.VISIBLE);
            } else {
                mainButtons[i].setVisibility(View.INVISIBLE);
            }
            mainButtons[i].setAction(currentAction);
        }
        // True only when the loop stopped at the list end. Continuing the example, extra is 6 % 4
        // = 2, so rows 2 and 3 are hidden. With eight items extra is 0 and nothing is hidden, and
        // with an empty list the rows keep their old visibility.
        if (offset == list.size()) {
            int extra = offset % mainButtons.length;
            if (extra != 0) {
                // hide the buttons left over on the last page
                for (int i = 0; i < mainButtons.length - extra; i++) {
                    mainButtons[i + extra].setVisibility(View.INVISIBLE);
                }
            }
        }
        // Tests listIndex, not startingOffset. Below 4 (first page) the back button goes to
        // disableButton; otherwise, at or past size minus 4 (last page), the next button does.
        // With six items and listIndex 4, 4 >= 2 picks next.
        if (listIndex < mainButtons.length) {
            footer.disableButton(1, false);
        } else if (listIndex >= list.size() - mainButtons.length) {
            footer.disableButton(0, false);
        }
        onPageUpdated();
    }

    /**
     * Runs at the end of every fillPage and does nothing here, so a subclass can override it to
     * adjust the freshly filled rows.
     */
    protected void onPageUpdated() {
        return;
    }

    protected int getListIndex() {
        return listIndex;
    }

    protected ArrayList<SettingsAction> getListInstance() {
        return list;
    }

    protected SimpleHeader getHeader() {
        return header;
    }

    protected SimpleFooter getFooter() {
        return footer;
    }

    protected SettingsCombinedButton[] getButtons() {
        return mainButtons;
    }

    /**
     * Returns the actions in display order; called in onCreate and again on every resume.
     */
    protected abstract ArrayList<SettingsAction> getList();

    /**
     * Called in onCreate once the views exist, and again after every footer click.
     */
    protected abstract void setHelp();

    // ------------------------------------------------------------------------
    // Inner class
    // ------------------------------------------------------------------------
    public static class SettingsCombinedButton implements View.OnClickListener {
        /**
         * The button and the checkbox form one row, and both use this object as their click
         * listener.
         */
        private Button btn;
        private ImageButton checkbox;

        /**
         * When true, the row shows only the button, and setVisibility leaves the checkbox alone.
         */
        private boolean buttonOnly = false;
        private boolean currentState = false;
        private boolean isEnabled = true;
        /**
         * When true, a click still runs the action but does not flip the state first.
         */
        private boolean disableToogleCheckBox = false;

        private SettingsAction currentAction;

        /**
         * Weak so the row does not keep the activity alive; set reads the theme through it.
         */
        private WeakReference<SimpleFourButtonSettingsActivity> activityRef;

        /**
         * The set call below runs before any action is attached, so it only paints the checkbox.
         */
        public SettingsCombinedButton(boolean firstState, Button btn, ImageButton checkbox, SimpleFourButtonSettingsActivity activity) {
            activityRef = new WeakReference<SimpleFourButtonSettingsActivity>(activity);
            this.btn = btn;
            this.checkbox = checkbox;
            this.currentState = firstState;
            set(currentState);
            setOnClickListener(this);
        }

        public void setAction(SettingsAction action) {
            this.currentAction = action;
            update();
        }

        public void setDisableToogleCheckBox(boolean disable) {
            disableToogleCheckBox = disable;
        }

        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
            if (enabled) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        private void update() {
            // Titles are always displayed in upper case for the default locale.
            btn.setText(currentAction.getTitle().toUpperCase(Locale.getDefault()));
            // type 1: button with checkbox
            if (currentAction.getType() == 1) {
                // Any type other than 1 counts as button-only, and setButtonOnly then writes 0
                // back, so a type of 2 becomes 0.
                setButtonOnly(false);
            } else {
                setButtonOnly(true);
            }
            set(currentAction.getState());
        }

        public void setVisibility(int visibility) {
            // The checkbox follows the button only on rows that have one, so a button-only row's
            // GONE checkbox is never shown from here.
            btn.setVisibility(visibility);
            if (!buttonOnly) {
                checkbox.setVisibility(visibility);
            }
        }

        public void setButtonOnly(boolean buttonOnly) {
            this.buttonOnly = buttonOnly;
            // A VISIBLE checkbox becomes GONE for button-only rows, and an INVISIBLE or GONE one
            // becomes VISIBLE otherwise; a button-only checkbox that is already INVISIBLE stays
            // INVISIBLE.
            if (this.buttonOnly && checkbox.getVisibility() == View.VISIBLE) {
                checkbox.setVisibility(View.GONE);
            } else if (!this.buttonOnly && (checkbox.getVisibility() == View.INVISIBLE || checkbox.getVisibility() == View.GONE)) {
                checkbox.setVisibility(View.VISIBLE);
            }
            // Keeps the action's type matching the display: 0 for button-only, 1 for button with
            // checkbox.
            if (currentAction != null) {
                if (buttonOnly) {
                    currentAction.setType(0);
                } else {
                    currentAction.setType(1);
                }
            }
        }

        public void setOnClickListener(View.OnClickListener ocl) {
            btn.setOnClickListener(ocl);
            checkbox.setOnClickListener(ocl);
        }

        public void setOnLongClickListener(View.OnLongClickListener olcl) {
            btn.setOnLongClickListener(olcl);
            checkbox.setOnLongClickListener(olcl);
        }

        public void set(boolean state) {
            currentState = state;
            // A disabled checkbox keeps its old look, but the new state is still stored and passed
            // to the action.
            if (checkbox.isEnabled()) {
                if (state) {
                    // Checked uses the theme's btngreen background, unchecked a fixed red
                    // drawable.
                    checkbox.setBackgroundResource(SetTheme.getAttributeID(activityRef.get().getTheme(), R.attr.btngreen));
                    checkbox.setImageResource(R.drawable.check_yes);
                } else {
                    checkbox.setBackgroundResource(R.drawable.btn_red);
                    checkbox.setImageResource(R.drawable.check_no);
                }
            }
            if (currentAction != null) {
                currentAction.setState(state);
            }
        }

        public void toggle() {
            set(!currentState);
        }

        public void setText(CharSequence text) {
            btn.setText(text);
            // The button shows the text as given, while the action stores an upper-cased copy.
            currentAction.setTitle(text.toString().toUpperCase(Locale.getDefault()));
        }

        public Button getButton() {
            return btn;
        }

        public ImageButton getCheckBox() {
            return checkbox;
        }

        @Override
        public void onClick(View v) {
            // The button and the checkbox share this handler, so a tap on either does the same
            // thing.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // we click button
            if (!disableToogleCheckBox) {
                toggle();
            }
            // The action gets the state after toggling: a row at false becomes true and
            // execute(true) runs. With toggling disabled, it gets the unchanged state.
            if (currentAction != null) {
                currentAction.execute(currentState);
            }
        }
    }

    /**
     * Handles every footer button. The activity is held weakly, so a click after it has been
     * collected does nothing.
     */
    private static class FooterClickListener implements View.OnClickListener {
        private WeakReference<SimpleFourButtonSettingsActivity> activityRef;

        public FooterClickListener(SimpleFourButtonSettingsActivity activity) {
            activityRef = new WeakReference<SimpleFourButtonSettingsActivity>(activity);
        }

        @Override
        public void onClick(View v) {
            SimpleFourButtonSettingsActivity activity = activityRef.get();
            if (activity != null) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (v.getId() == R.id.footer_btn_0) {
                    Log.e("SimplePhone", "soffset+mainlength: " + (activity.listIndex + activity.mainButtons.length) + ", list.size(): " + list.size());
                    // Moves forward only if the next page starts inside the list. With ten items,
                    // listIndex 4 goes to 8, then 8 + 4 = 12 is not below 10, so it stays at 8.
                    if (activity.listIndex + activity.mainButtons.length < list.size()) {
                        activity.listIndex += activity.mainButtons.length;
                        activity.fillPage(activity.listIndex);
                    }
                } else if (v.getId() == R.id.footer_btn_1) {
                    Log.e("SimplePhone", "soffset-mainlength: " + (activity.listIndex - activity.mainButtons.length) + ", list.size(): " + list.size());
                    // Steps back four only while the result stays at zero or above, so listIndex
                    // never turns negative.
                    if (activity.listIndex - activity.mainButtons.length >= 0) {
                        activity.listIndex -= activity.mainButtons.length;
                        activity.fillPage(activity.listIndex);
                    }
                }
                // Runs after a click on any footer button, not only the two paging ones.
                activity.setHelp();
            }
        }

    }

}
