package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

@SuppressLint("NewApi") 
public class RabbitRegistrationActivity extends SimplePhoneActivity {
    private boolean showHelp = true;
    private SharedPreferences defaultSharedPrefs;
    private SimpleHeader header;
    private TextView unameText;
    private EditText etUname;
    private TextView passText;
    private EditText etPass;
   
    private BluetoothAdapter mBtAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
 
    private SimplePhoneKeyboard keyboard;
      
    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.rabbit_username_password);
        
        
        defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        showHelp = defaultSharedPrefs.getBoolean("show_help", true);
        
        header = new SimpleHeader(findViewById(R.id.header_root));
        header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(this.getTheme(), R.attr.dark_blue)));
        header.setText(getResources().getString(R.string.rabbit_settings_registration).toUpperCase(Locale.getDefault()));
        unameText=(TextView)findViewById(R.id.tv_rabbit_uname_title);
        etUname=(EditText)findViewById(R.id.et_enter_rabbit_uname); 
        passText=(TextView)findViewById(R.id.tv_rabbit_pass);
        etPass=(EditText)findViewById(R.id.et_rabbit_pass); 
        etUname.setText(defaultSharedPrefs.getString("me.fenvoza.simplephone.library.rabbit.username", ""));
        etPass.setText(defaultSharedPrefs.getString("me.fenvoza.simplephone.library.rabbit.password", ""));
        
        etUname.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                setupKeyboard(null, R.id.et_enter_rabbit_uname);
                return false;
            }
        });
        
        etPass.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                setupKeyboard(null, R.id.et_rabbit_pass);
                return false;
            }
        });
        
        	setupKeyboard(instanceState,R.id.et_enter_rabbit_uname);
     
        adjustTextSizes(this.findViewById(R.id.create_mac_root));
        
    }
    
    
    private void setupKeyboard(Bundle instanceState, int etViewId) {
        if (defaultSharedPrefs.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            ((LinearLayout) this.findViewById(R.id.sp_keyboard)).setVisibility(View.GONE);

            // Resize the view
            LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footer);
            footerLayout.setVisibility(View.VISIBLE);
            LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.smsbody);
            LinearLayout.LayoutParams param;
            LinearLayout.LayoutParams param2;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1);
                param2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 2);
            } else {
                param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
                param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 2);
            }
            footerLayout.setLayoutParams(param);
            bodyLayout.setLayoutParams(param2);
            SimpleFooter footer = new SimpleFooter(this);
            footer.hideRow(0);
            Button ok = footer.getButton(2);
            ok.setText(R.string.ok);
            ok.setOnClickListener(saveMac);
        } else {
            keyboard = new SimplePhoneKeyboard(this, etViewId);
            keyboard.init();
            keyboard.setOnDoneClickedListener(new KeyboardDoneClickListener(this));
            keyboard.setDeleteExitEnabled(true);
            keyboard.loadKeyboardState(instanceState);
            
            SimplePhoneKeyboard.KeyboardButton[][] kbArray = keyboard.getKeyboardArray();

            ((SimplePhoneKeyboard.KeyboardImageButton) kbArray[2][3]).buttonImage.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
            ((SimplePhoneKeyboard.KeyboardImageButton) kbArray[2][3]).buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.check_yes));

            kbArray[2][0].buttonView.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_sms_keyboard_next, showHelp));
            kbArray[2][1].buttonView.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_sms_keyboard_switch, showHelp));
            ((SimplePhoneKeyboard.KeyboardImageButton) kbArray[2][2]).buttonImage.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_sms_keyboard_space, showHelp));
            int doneHelpResId = R.string.btn_help_mac_keyboard_commit;
            ((SimplePhoneKeyboard.KeyboardImageButton) kbArray[2][3]).buttonImage.setOnLongClickListener(SimpleUtil.setHelp(this, doneHelpResId, showHelp));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (keyboard != null) {
            keyboard.setDeleteExitEnabled(true);
        }
    }

    @Override
    @SuppressLint("NewApi") 
    protected void onDestroy() {
        super.onDestroy();
        if (mLeScanCallback != null && mBtAdapter != null) {
        	if (android.os.Build.VERSION.SDK_INT >= 18) mBtAdapter.stopLeScan(mLeScanCallback);
        }
        unbindDrawables(findViewById(R.id.create_mac_root));
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        if (keyboard != null) {
            state = keyboard.saveKeyboardState(state);
            state.putString("unameText", unameText.getText().toString());
            state.putString("passText", passText.getText().toString());
        }
        super.onSaveInstanceState(state);
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private static class KeyboardDoneClickListener implements SimplePhoneKeyboard.OnDoneClickedListener {
        private WeakReference<RabbitRegistrationActivity> activityRef;

        public KeyboardDoneClickListener(RabbitRegistrationActivity a) {
            this.activityRef = new WeakReference<RabbitRegistrationActivity>(a);
        }

        @Override
        public void onDoneClick() {
        	RabbitRegistrationActivity a = activityRef.get();
            if (a != null) {
            	Log.d("SimplePhone", "onDone click");
                SharedPreferences.Editor edit = a.defaultSharedPrefs.edit();
                if(a.etUname.getText().toString() != null && !a.etUname.getText().toString().equals("")
                		&& a.etPass.getText().toString() != null && !a.etPass.getText().toString().equals("")){
	                edit.putString("me.fenvoza.simplephone.library.rabbit.username", a.etUname.getText().toString());
	                edit.putString("me.fenvoza.simplephone.library.rabbit.password", a.etPass.getText().toString());
	                edit.commit();
	                a.finish();
                }else{
                	a.createCustomToast(a.getString(R.string.rabbit_uname_pass_nonempty).toUpperCase(Locale.getDefault()), Toast.LENGTH_LONG);
                }
            }
        }
    }
  
    private View.OnClickListener saveMac = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	Log.d("SimplePhone", "onDone click 2.0");
        	SharedPreferences.Editor edit = defaultSharedPrefs.edit();
        	if(etUname.getText().toString() != null && !etUname.getText().toString().equals("")
            		&& etPass.getText().toString() != null && !etPass.getText().toString().equals("")){
	            edit.putString("me.fenvoza.simplephone.library.rabbit.username", etUname.getText().toString());
	            edit.putString("me.fenvoza.simplephone.library.rabbit.password", etPass.getText().toString());
	            edit.commit();
	            finish();
        	}else{
            	createCustomToast(getString(R.string.rabbit_uname_pass_nonempty).toUpperCase(Locale.getDefault()), Toast.LENGTH_LONG);
            }
        }
    };
    
}
