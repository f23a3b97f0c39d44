/*
 * Top settings menu built on the four-button settings activity, with eight entries shown four at a
 * time: phone, text message, user interface and other, then launcher editor, system settings,
 * sensors and settings sharing. Each entry is a Settings.Action whose run opens another screen;
 * most open SettingsSubscreen, with a name extra choosing the subscreen. On every resume setHelp
 * works out which four entries are showing, by comparing the first button's text with list titles,
 * and attaches the matching long-press help. The footer's third button opens SettingsHelp. A
 * finish result from the user-interface subscreen closes this screen as well.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SettingsAction;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleFourButtonSettingsActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimpleUtil;
import me.fenvoza.simplephone.rabbitmq.MessageProducer;

import si.torvenia.library.mobilisuperlibrary.R;

public class Settings extends SimpleFourButtonSettingsActivity {

    public static final String PREF_KEY_CUSTOM_CALLER_UI = "custom_called_ui_shown";
    public static final String PREF_KEY_SENSORS = "sensor_onoff";
    public static final String PREF_KEY_INSTALL_APPS = "toggle_install_external_apps";
    public static final String PREF_KEY_APPLICATION_MODE = "toggle_application_mode";
    public static final String PREF_KEY_DISPLAY_COMPOSE_BUTTON = "toggle_display_compose_manual_msg";
    public static final String PREF_KEY_INCAR_ADVANCED_SETUP = "incar_advanced_setup_on_off";
    public static final String PREF_KEY_TEMPERATURE_CHECK = "temperature_on_off_check";
    /**
     * Holds the same string as PREF_KEY_INCAR_ADVANCED_SETUP, so both constants read and write one
     * preference.
     */
    public static final String PREF_KEY_INCAR_ADVANCED = "incar_advanced_setup_on_off";

    private boolean showHelp = true;
    private SharedPreferences defaultPreferences;
    private MessageAPI sendMsg;

    /**
     * Paired codes: the user-interface subscreen is started with REQUEST_FINISH_SETTS, and
     * onActivityResult finishes this activity only when both this request code and
     * RESULT_FINISH_SETTS match.
     */
    public static final int REQUEST_FINISH_SETTS = 562147;
    public static final int RESULT_FINISH_SETTS = 741265;



    /**
     * Handles the footer help button. It holds the activity weakly, so a listener that outlives
     * the activity does nothing instead of starting a screen from it.
     */
    private static class ClickListener implements View.OnClickListener {

        private WeakReference<Settings> w;

        public ClickListener(Settings a) {
            w = new WeakReference<Settings>(a);
        }

        @Override
        public void onClick(View v) {
            Settings a = w.get();
            if (a != null) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                Intent startHelp = new Intent(a, SettingsHelp.class);
                startHelp.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Settings");
                a.startActivity(startHelp);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        showHelp = defaultPreferences.getBoolean("show_help", true);

        SimpleHeader header = getHeader();
        header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
        header.setIcon(R.drawable.header_icon_settings);
        header.setText(R.string.settings);

        SimpleFooter footer = getFooter();
        footer.enableButton(2, false);

        footer.getButton(2).setText(R.string.help);
        footer.getButton(2).setOnClickListener(new ClickListener(this));
    }

    public void onResume() {
        super.onResume();
        setHelp();
    }
    

    /**
     * Any exception from unregister is printed rather than rethrown, so pausing always completes.
     */
    protected void onPause() {
        super.onPause();
        if (sendMsg != null)
            try {
                sendMsg.unregister();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_FINISH_SETTS && resultCode==RESULT_FINISH_SETTS){
            finish();
        }
    }
    
    /**
     * The base activity shows four buttons at a time. When the first button's title matches list
     * entry 0 (case-insensitive), the first four entries are showing; when it matches entry 4,
     * entries 4 to 7 are showing. With any other title no help is attached. getList builds a fresh
     * list on each call.
     */
    protected void setHelp() {
        SettingsCombinedButton[] btns = getButtons();
        if (btns[0].getButton().getText().toString().toLowerCase(Locale.getDefault()).equals((getList().get(0)).getTitle().toLowerCase(Locale.getDefault()))) {
            btns[0].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_phone, showHelp));
            btns[1].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_sms, showHelp));
            btns[2].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_user_interface, showHelp));
            btns[3].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_other, showHelp));
        } else if (getList().size()>4&&btns[0].getButton().getText().toString().toLowerCase(Locale.getDefault()).equals((getList().get(4)).getTitle().toLowerCase(Locale.getDefault()))) {
            btns[0].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_edit_launcher, showHelp));
            btns[1].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_phone_setts, showHelp));
            btns[2].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_sensor, showHelp));
            btns[3].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_share_settings, showHelp));
        } 
    }

    /**
     * Entry order matters: setHelp assumes entries 0 and 4 start the two groups of four, and its
     * help texts follow this order.
     */
    protected ArrayList<SettingsAction> getList() {
        ArrayList<SettingsAction> list = new ArrayList<SettingsAction>();

        list.add(new Action<Settings>(this, 0, getString(R.string.phone), true) {

            @Override
            public void run(Settings a, boolean buttonState) {
                Intent i = new Intent(a, SettingsSubscreen.class);
                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Phone");
                startActivity(i);
            }
        });

        list.add(new Action<Settings>(this, 0, getString(R.string.text_message), true) {

            @Override
            public void run(Settings a, boolean buttonState) {
                Intent i = new Intent(a, SettingsSubscreen.class);
                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "SMS");
                startActivity(i);
            }
        });

        list.add(new Action<Settings>(this, 0, getString(R.string.user_interface), true) {

            @Override
            public void run(Settings a, boolean buttonState) {
                Intent i = new Intent(a, SettingsSubscreen.class);
                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "UserInterface");
                // Started for a result, unlike its siblings, so that subscreen can close this menu
                // through RESULT_FINISH_SETTS.
                a.startActivityForResult(i, REQUEST_FINISH_SETTS);                
            }
        });

        list.add(new Action<Settings>(this, 0, getString(R.string.other), true) {

            @Override
            public void run(Settings a, boolean buttonState) {
                Intent i = new Intent(a, SettingsSubscreen.class);
                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Other");
                startActivity(i);
            }
        });

        list.add(new Action<Settings>(this, 0, getString(R.string.edit_launcher), true) {

            @Override
            public void run(Settings a, boolean buttonState) {
                a.startActivity(new Intent(a.getApplicationContext(), LauncherAppEditor.class));
            }
        });
        list.add(new Action<Settings>(this, 0, getString(R.string.phone_setts), true) {

            @Override
            public void run(Settings a, boolean buttonState) {
                // Opens the system settings screen through its public intent action string.
                a.startActivity(new Intent("android.settings.SETTINGS"));
            }
        });
        // Third entry of the second page; setHelp gives it the help_sensor text.
        list.add(new Action<Settings>(this, 0, getString(R.string.sensors), true) {

            @Override
            public void run(Settings a, boolean buttonState) {
                Intent i = new Intent(a, SettingsSubscreen.class);
                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Sensor");
                a.startActivity(i);
            }
        });
        // Settings shared as XML files (ShareSettingsActivity, WriteXML).
        list.add(new Action<Settings>(this, 0, getString(R.string.share_settings), true) {

            @Override
            public void run(Settings a, boolean buttonState) {
                a.startActivity(new Intent(a, ShareSettingsActivity.class));
            }
        });
        
        
        return list;
    }
    
    /**
     * Created lazily by ConnectToRabbit and kept between runs of the task.
     */
    private MessageProducer mProducer = null;

    /**
     * On a background thread, creates the producer for the server field if none exists yet, then
     * connects only when it is not already connected, so repeated runs reuse one connection.
     */
    private class ConnectToRabbit extends AsyncTask<String, Object, Object> {

        @Override
        protected Object doInBackground(String... url) {
            Log.i(TAG, "start doInBack Conn");
           
            if(mProducer==null){
                mProducer = new MessageProducer(server, "test-10", "direct");
            } 
            
            if (mProducer != null && !mProducer.isConnected())
                mProducer.connectToRabbitMQ(true);
            
            Log.i(TAG, "stop doInBack Conn");
            return null;
        }
    }
    
    private String server = "203.0.113.10";
    private String TAG = "BrineTraRabbitTest";
    
    private class SendMsg extends AsyncTask<String, Object, Object> {

        @Override
        protected Object doInBackground(String... url) {
            return null;
        }

    }
    
    /**
     * Joins every default preference as key:value pairs separated by ";". Entries after the first
     * also carry the value's class name; for example, two booleans a and b give
     * "a:true;b:true:class java.lang.Boolean". Order follows the map returned by getAll.
     */
    private String getSettings(){
        String settings = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        Map<String, ?> keys = sp.getAll();
        for(Map.Entry<String, ?> entry: keys.entrySet()){
            Log.d(TAG, "SharedPref:" +entry.getKey() + ": " + entry.getValue().toString());
            if(!settings.equals(""))
                settings+=";"+entry.getKey() + ":" + entry.getValue().toString()+":"+entry.getValue().getClass().toString();
            else
                settings+=entry.getKey() + ":" + entry.getValue().toString();
        }
        return settings;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key is consumed here, so it never reaches the base class; every other key is
        // passed on.
        if ((keyCode == KeyEvent.KEYCODE_MENU)){
            return true;
        }  else{
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Base for the entries of this menu and of SetKidsProfile. The screen is held weakly, so an
     * action list kept longer than the screen does not keep it from being collected. Once it has
     * been collected, execute skips run silently.
     */
    public abstract static class Action<T> extends SettingsAction<T> {

        private WeakReference<T> w;

        public Action(T a, int type, String title, boolean state) {
            super(type, title, state);
            w = new WeakReference<T>(a);
        }

        @Override
        public void execute(boolean buttonState) {
            T a = w.get();
            if (a != null) {
                run(a, buttonState);
            }
        }

        protected abstract void run(T a, boolean buttonState);
    }

}
