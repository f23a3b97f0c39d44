/*
 * Settings page for a child's profile with four entries in a fixed order: name, picture, age and
 * gender. That order fixes the getButtons() indices used throughout the file. Values live in the
 * default SharedPreferences: onCreate reads them before calling super.onCreate, and onResume reads
 * them again to refresh the titles and picture after other screens return. Name and age are edited
 * in EnterContactData and come back through onActivityResult, keyed by result code. The picture
 * comes back through the "pic" preference that showPic reads, and gender is toggled in place and
 * saved at once.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.gui.ImageFetc;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SettingsAction;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleFourButtonSettingsActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class SetKidsProfile extends SimpleFourButtonSettingsActivity {

    @Override
    protected ArrayList<SettingsAction> getList() {
        ArrayList<SettingsAction> list = new ArrayList<SettingsAction>();

        // Name entry. Its title is built from the name field, so name must already be loaded when
        // getList runs. Tapping opens EnterContactData with the current name, and the edited value
        // comes back in onActivityResult as RESULT_NAME.
        list.add(
                new Settings.Action<SetKidsProfile>(this, 0, getString(R.string.name) + ": " + name, true) {

                    @Override
                    public void run(SetKidsProfile a, boolean buttonState) {
                        Intent i = new Intent(getApplicationContext(), EnterContactData.class);
                        i.putExtra("com.simplephone.outofarea.typeoftext", "kids_name");
                        i.putExtra("com.simplephone.outofarea.text", a.name);
                        startActivityForResult(i, ACTIVITY_RESULT_REQUEST_SET_DATA);
                    }
                });

        // Picture entry. Its state comes from a stored boolean that defaults to true. Tapping only
        // opens SelectIconActivity; the chosen picture is picked up later by showPic during
        // onResume.
        list.add(new Settings.Action<SetKidsProfile>(this, 1, getString(R.string.picture),
                defaultSharedPreferences.getBoolean(getString(R.string.preference_key_settings_kids_picture), true)) {

            @Override
            public void run(SetKidsProfile a, boolean buttonState) {
                startActivity(new Intent(a, SelectIconActivity.class));
            }
        });

        // Age entry, built the same way as the name entry. The new age comes back in
        // onActivityResult as RESULT_AGE.
        list.add(new Settings.Action<SetKidsProfile>(this, 0, getString(R.string.age) + ": " + age, true) {

            @Override
            public void run(SetKidsProfile a, boolean buttonState) {
                Intent i = new Intent(getApplicationContext(), EnterContactData.class);
                i.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.age));
                i.putExtra("com.simplephone.outofarea.text", a.age);
                startActivityForResult(i, ACTIVITY_RESULT_REQUEST_SET_DATA);
            }
        });

        // Gender entry. Its state is the stored gender flag, where true means female, matching
        // genderTxt in onCreate and onResume.
        list.add(new Settings.Action<SetKidsProfile>(this, 1, getString(R.string.gender) + ": " + genderTxt,
                defaultSharedPreferences.getBoolean(getString(R.string.preference_key_settings_kids_gender), false)
        ) {

            @Override
            public void run(SetKidsProfile a, boolean buttonState) {
                // Saves the new button state under the same key that onResume reads, then relabels
                // button 3 at once, so the title agrees with what onResume shows later.
                defaultSharedPreferences.edit().putBoolean(getString(R.string.preference_key_settings_kids_gender), buttonState).commit();
                if (buttonState) {
                    getButtons()[3].setText(getString(R.string.gender) + ": " + getString(R.string.female));
                } else {
                    getButtons()[3].setText(getString(R.string.gender) + ": " + getString(R.string.male));
                }
            }
        });

        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches on the result code, not the request code, so a name or age is applied whichever
        // request produced it. A returned name such as "anna" is shown and stored as "ANNA" under
        // the default locale.
        if (resultCode == RESULT_NAME) {
            String name = data.getStringExtra("KIDS_NAME");
            name = name.toUpperCase(Locale.getDefault());
            getButtons()[0].setText(getString(R.string.name) + ": " + name);
            defaultSharedPreferences.edit().putString(getString(R.string.preference_key_settings_kids_name), name).commit();
        } else if (resultCode == RESULT_AGE) {
            // The age is stored as the returned string without conversion, consistent with the
            // string default "0" used when reading it.
            String age = data.getStringExtra("AGE");
            getButtons()[2].setText(getString(R.string.age) + ": " + age);
            defaultSharedPreferences.edit().putString(getString(R.string.preference_key_settings_kids_age), age).commit();
        }


    }

    @Override
    protected void setHelp() {
        // Help texts follow the list order from getList: name, picture, age, gender. Reordering
        // the list requires reordering these lines.
        SettingsCombinedButton[] btns = getButtons();
        btns[0].setOnLongClickListener(SimpleUtil.setHelp(SetKidsProfile.this, R.string.help_kids_name, showHelp));
        btns[1].setOnLongClickListener(SimpleUtil.setHelp(SetKidsProfile.this, R.string.help_kids_picture, showHelp));
        btns[2].setOnLongClickListener(SimpleUtil.setHelp(SetKidsProfile.this, R.string.help_age, showHelp));
        btns[3].setOnLongClickListener(SimpleUtil.setHelp(SetKidsProfile.this, R.string.help_gender, showHelp));
    }

    private SimpleFooter footer;
    private ImageFetc mImageFetcher;

    private String picture;
    private String age;
    private String name;
    /**
     * True means female. It is reloaded from preferences in onCreate and again in onResume.
     */
    private boolean gender = false;
    private String genderTxt;
    private SharedPreferences defaultSharedPreferences;
    /**
     * Request code for the EnterContactData screens. The results are told apart by RESULT_AGE and
     * RESULT_NAME rather than by this value.
     */
    public static final int ACTIVITY_RESULT_REQUEST_SET_DATA = 58546;
    public static final int RESULT_AGE = 77;
    public static final int RESULT_NAME = 99;
    private boolean showHelp;

    /**
     * Holds the value last read from the "pic" hand-over key. An empty string means nothing new
     * was chosen.
     */
    private String newPicture = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are filled before super.onCreate because getList builds entry titles from
        // name, age and genderTxt.
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        showHelp = defaultSharedPreferences.getBoolean("show_help", true);
        name = defaultSharedPreferences.getString(getString(R.string.preference_key_settings_kids_name), "");
        age = defaultSharedPreferences.getString(getString(R.string.preference_key_settings_kids_age), "0");
        gender = defaultSharedPreferences.getBoolean(getString(R.string.preference_key_settings_kids_gender), false);
        // The picture path is read under a literal key, the same one showPic writes a new
        // selection to.
        picture = defaultSharedPreferences.getString("preference_key_settings_kids_picture", "");

        if (gender) {
            genderTxt = getString(R.string.female);
        } else {
            genderTxt = getString(R.string.male);
        }


        super.onCreate(savedInstanceState);
        SimpleHeader header = getHeader();
        header.setBackgroundColor(getResources().getColor(me.fenvoza.library.gui.SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
        header.setIcon(R.drawable.header_icon_settings);
        header.setText(getString(R.string.profile_kids).toUpperCase(Locale.getDefault()));

        footer = getFooter();
        footer.hideRow(0);
        footer.disableButton(2, true);

        // Loads pictures into button 1's image in showPic. Fade-in is turned off so the picture
        // appears immediately.
        mImageFetcher = new ImageFetc(getApplicationContext(), 210);
        mImageFetcher.setImageFadeIn(false);

    }

    private void showPic() {

        // A newly selected picture is handed over under "pic"; persist it and clear the hand-over key.
        newPicture = defaultSharedPreferences.getString("pic", "");
        // Three cases. A new selection is stored and shown, then the hand-over key is emptied so
        // it is applied only once. Otherwise the stored picture is shown. With neither, the image
        // is cleared.
        if (!newPicture.equals("")) {
            defaultSharedPreferences.edit().putString("preference_key_settings_kids_picture", newPicture).commit();
            picture = newPicture;
            mImageFetcher.loadImage(newPicture, getButtons()[1].getCheckBox());
            defaultSharedPreferences.edit().putString("pic", "").commit();
        } else if (!picture.equals("")) {
            mImageFetcher.loadImage(picture, getButtons()[1].getCheckBox());
        } else {

            getButtons()[1].getCheckBox().setImageDrawable(null);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs first so a picture chosen in SelectIconActivity appears on return.
        showPic();

        // Re-read because EnterContactData results and the gender toggle write these keys while
        // this activity stays alive.
        name = defaultSharedPreferences.getString(getString(R.string.preference_key_settings_kids_name), "");
        age = defaultSharedPreferences.getString(getString(R.string.preference_key_settings_kids_age), "0");
        gender = defaultSharedPreferences.getBoolean(getString(R.string.preference_key_settings_kids_gender), false);

        getButtons()[0].setText(getString(R.string.name) + ": " + name);
        getButtons()[2].setText(getString(R.string.age) + ": " + age);
        if (gender) {
            genderTxt = getString(R.string.female);
        } else {
            genderTxt = getString(R.string.male);
        }
        getButtons()[3].setText(getString(R.string.gender) + ": " + genderTxt);


    }

    @Override
    protected void onPageUpdated() {
        super.onPageUpdated();
        // Button 1's check-box image is where showPic places the picture. Its toggle is switched
        // off and padding is added around the image whenever the page is rebuilt.
        SettingsCombinedButton[] btns = getButtons();
        ImageButton btn = btns[1].getCheckBox();
        btns[1].setDisableToogleCheckBox(true);
        btn.setPadding(10, 5, 10, 5);
    }

}
