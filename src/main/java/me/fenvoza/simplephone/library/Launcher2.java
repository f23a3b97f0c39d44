/*
 * Runs the home screen. Four coloured main buttons page through a stored list of launcher entries,
 * and a status strip shows the network operator, up to four carers or a prioritised message. Icons
 * track signal, battery, Wi-Fi, Bluetooth and the ringer profile. onCreate binds the views and
 * builds the listeners and receivers; onResume registers the receivers once, rebuilds the entry
 * list with a fixed Call entry first and an Add app entry last, paints the current page and starts
 * any sensor services it lists; onDestroy tears everything down. Every status message goes through
 * displayStatusText, which shows it only if its priority is not lower than the current one, keeps
 * persistent messages one per type, and after 15 seconds hands the strip back to the oldest
 * persistent message from a scheduler thread via runOnUiThread. The nested receivers, runnables
 * and listeners reach the activity through a WeakReference and do nothing once it has been
 * collected.
 */
package me.fenvoza.simplephone.library;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selralio.android.sensemp.weather.Weather;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.fenvoza.library.communication.MessageReceiver;
import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.GPSMessageService;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.core.SmsAbstractReceiver;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.library.gui.MyApplication;
import me.fenvoza.library.gui.PermissionsActivity;
import me.fenvoza.library.gui.SenseViewGraphHR;
import me.fenvoza.library.gui.SenseViewGraphPeers;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.library.gui.Splash;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;
import me.fenvoza.simplephone.installationID.Installation;
import me.fenvoza.simplephone.util.SenseViewDatabaseFunctions;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * Part of the SimplePhone application, this class is the app launcher, i.e. the home screen of SimplePhone.
 */
@SuppressLint({ "DefaultLocale", "NewApi" })
public class Launcher2 extends SimplePhoneActivity {
    
    // Default-preferences key that onResume reads with a default of true. On that pass onResume
    // clears the separate LauncherSetApps preferences file, turns on toggle_install_external_apps
    // and stores false, so the reset runs only while the flag is absent or true.
    public static final String FIRST_RUN_WITH_HELP_LOAD_APPS = "me.fenvoza.simplephone.library.LoadApps.FirstTime_Third";
    // Direction of the button-root strobe. ButtonRootAnimRunnable flips it on each step to choose
    // startTransition or reverseTransition, and animateBackground(false) puts it back to false
    // together with resetTransition, so the next strobe starts forward.
    private boolean buttonRootState = false;
    // Delay before the first UpdateShownDataRunnable run after onResume, and between each of its
    // self-reposts.
    private static final long MILLIS_30_SEC = 30000;
    // Fixed-rate period of WifiUpdateRunnable on defaultScheduler while Wi-Fi is enabled; the
    // first run has no delay.
    private static final int WIFI_ICON_UPDATE_TIME_MILLIS = 2000;
    // Serves both as the TransitionDrawable duration and as the repost delay, so each half of the
    // strobe ends as the next begins. One full bright-dark cycle takes 2 seconds.
    private static final int DEFAULT_STROBE_TIME = 1000;
    // Lifetime of a shown status message. displayStatusText schedules tvInfoResetRunnable this
    // many milliseconds later, and a newer message cancels and restarts the wait.
    private static final int DEFAULT_STATUS_TEXT_WAIT = 15000;
    
    private TextView tvOperater, tvInfo;
    private ImageView ivSignal, ivBattery, ivProfile, ivWifi, ivBluetooth;
    private AnimationDrawable batteryChargingAnim;
    private LinearLayout llButtonRoot, llOperaterBar, llCarerBar, llStatusBar, weatherLayout, appsLayout;
    private Button btnApps;
    private LocationManager locationManager;
    private AudioManager audioManager;
    private SensorManager sensorManager;
    private TelephonyManager telephonyManager;
    // The four on-screen buttons. The list entry at index offset is drawn in slot offset % 4, so
    // index 5 lands in slot 1. onDestroy sets this to null.
    private CombinedImageButton[] mainButtons;
    // Parallel to mainButtons. A non-null slot holds the Weather view drawn inside that button;
    // clearBtns and refreshWeatherBtn call clearWeather on it before dropping it.
    private Weather[] weatherOnBtns;
    private SensorEventListener sensorListener;
    private MyPhoneStateListener callStateListener;
    private BatteryReceiver batteryStatusReceiver;
    private NetworkReceiver networkStatusReceiver;
    private SentDeliveredReceiver smsSentReceiver, smsDeliveredReceiver;
    private SmsAbstractReceiver smsReceivedReceiver;
    private WifiStateReceiver wifiStateReceiver;
    private BluetoothStateReceiver btStateReceiver;
    private MessageReceiver messageReceiver;
    // Slot i mirrors contactList entry i and is visible only when that contact is a carer, so
    // contacts past the fourth are never shown here.
    private TextView[] tvCarers;
    private WeakReference<Context> contRef;
    // Started by the weak-signal and no-signal paths of MyPhoneStateListener, and cancelled on
    // good signal and in onDestroy. While it runs, the battery and signal icons alternate every 3
    // seconds.
    private SwapSingalBattery swapSingalBatteryTimer;
    // The message now in tvInfo, or null when the strip shows the operator or the carers. A new
    // message replaces it only when the new priority is equal or higher.
    private StatusBarMessage currentlyDisplayedMessage;
    // Holds at most one entry per persistence type, added by updatePersistentMessages. Entry 0 is
    // what the strip returns to when a message's 15-second wait ends.
    private ArrayList<StatusBarMessage> persistentMessages;
    private PeersReceiver mSensorDataReceiver;
    private WifiUpdateRunnable wifiUpdateRunnable;
    // Non-null while the periodic Wi-Fi icon refresh is scheduled; updateWifiStatusIcon relies on
    // this so it never schedules the refresh twice.
    private ScheduledFuture<?> wifiUpdateScheduledFuture;
    // Four-thread pool for the Wi-Fi refresh and the status-text timeout; both runnables hop to
    // the UI thread before touching views. onDestroy calls shutdownNow, and the scheduling code
    // checks isShutdown first.
    private ScheduledThreadPoolExecutor defaultScheduler;
    private PersistentRunnable tvInfoResetRunnable;
    // The pending status-text timeout. displayStatusText cancels it with cancel(false), which lets
    // an already running reset finish, before scheduling a new one.
    private ScheduledFuture<?> tvInfoScheduledFuture;
    private ButtonRootAnimRunnable buttonRootAnimRunnable;
    // Created on the UI thread in onCreate, so the strobe runnable and its reposts run there.
    // animateBackground(false) removes every callback on it.
    private Handler buttonRootHandler;
    private UpdateShownDataRunnable updateDataRunnable;
    
    private SharedPreferences defaultSharedPrefs;
    
    private ArrayList<Contact> contactList;
    // Ordered launcher entries, rebuilt in each onResume: Call at index 0, then the saved entries,
    // then Add app last. Pages are four entries wide and start at setAppListIndex.
    private ArrayList<LauncherAppData> setAppList;
    private Weather weather;
    // gotFocus gates the start of the charging animation. showSignal picks which icon the next
    // swap shows. inCall is set when off-hook and cleared at idle. receiversRegistered makes
    // onResume register and onDestroy unregister the receivers at most once. isWeatherMainButton
    // is set by displayApps when the current page holds a weather entry, which suppresses the
    // separate weather strip.
    private boolean 
            receivePanicEventFromSensor = false,
            buttonRootAnimated = false,
            batteryShouldAnimate = false, 
            gotFocus = false,
            showSignal = false,
            inCall = false,
            receiversRegistered = false,
            isWeatherMainButton = false;
    // First list index of the page on screen. Paging adds mainButtons.length and wraps to 0,
    // onResume steps it back by four when it points past the list, and it survives recreation
    // through onSaveInstanceState.
    private int setAppListIndex = 0;
    // Set by displayApps when the current page shows the Launcher2.applications entry; it then
    // decides whether the separate apps strip is shown.
    private boolean isAppsMainButton = false;
    // Passed to SimpleUtil.setHelp for each button's long-click help, and reread from show_help on
    // every onResume.
    private boolean showHelp = true;
    private String TAG = "SimplePhoneLAUNCHER2";
    // Created during field initialisation on the thread that builds the activity, so
    // UpdateShownDataRunnable runs on that thread.
    private Handler dataUpdateHandler = new Handler();
    // Comes from the show-text-on-buttons setting, read in onResume. When false, every label
    // except Add app is hidden, and displayApps leaves the no-data weather text empty.
    private boolean mainButtonsDisplayText = true;
    
    // Set when the launcher's own Wi-Fi or Bluetooth button toggles the radio (the Bluetooth flag
    // only when turning it on). The state receivers then toast only for switches made from the
    // launcher. onPause clears both flags.
    private boolean displayWifiEnabledToast = false,
            displayBluetoothEnabledToast = false;
    
    // Receives network-provider fixes for the separate weather strip. onResume and NetworkReceiver
    // register it, and onPause and onDestroy remove it. Only onLocationChanged does any work.
    private LocationListener WeatherLocationListener = new LocationListener() {
        
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        
        @Override
        public void onProviderEnabled(String provider) { }
        
        @Override
        public void onProviderDisabled(String provider) { }
        
        @Override
        public void onLocationChanged(Location location) {
            // weather stays null until onResume or NetworkReceiver creates it, which happens only
            // when the current page has no weather button.
            if (weather != null) {
                // The fix is kept as two strings under WethLat and WethLong, each with its own
                // commit.
                defaultSharedPrefs.edit().putString("WethLat", location.getLatitude() + "").commit();
                defaultSharedPrefs.edit().putString("WethLong", location.getLongitude() + "").commit();
                weather.setLocation(location.getLatitude(), location.getLongitude());
                weather.retrieveCurrentWeather();
                // Net effect of the visibility steps below. With toggle_install_external_apps off,
                // the weather strip shows and the apps strip is hidden. With it on and no
                // Applications button on the page, the apps strip shows instead of weather. With
                // it on and an Applications button present, weather shows.
                weatherLayout.setVisibility(View.VISIBLE);
                if(!isWeatherMainButton == true) {
                    weatherLayout.setVisibility(View.VISIBLE);
                    if(!isAppsMainButton == true) {
                        appsLayout.setVisibility(View.VISIBLE);
                    }
                } 
                appsLayout.setVisibility(View.GONE);
                
                // Redraws any weather main buttons on the page, now that cached weather data may
                // exist.
                refreshWeatherBtn();
                
                if(defaultSharedPrefs.getBoolean("toggle_install_external_apps", false) == true) {
                    if(!isAppsMainButton == true) {
                        appsLayout.setVisibility(View.VISIBLE);
                        weatherLayout.setVisibility(View.GONE);
                    } else if(isAppsMainButton == true && !isWeatherMainButton == true) {
                        weatherLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
    
    // Checked by PermissionsActivity.allPermissionsEnabled; when anything is missing, the list is
    // passed to PermissionsActivity under permission_list. The first entry is a plain key rather
    // than a Manifest constant.
    private ArrayList<String> permissions = new ArrayList<String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        permissions.add("permission_draw_over_apps");
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.READ_CONTACTS);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.SEND_SMS);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // finish() does not end this method, so the layout is still built below. That is why later
        // steps test the permissions again before touching contacts.
        if(PermissionsActivity.allPermissionsEnabled(this, permissions) == false) {
            Intent permissionsIntent = new Intent(this, PermissionsActivity.class);
            permissionsIntent.putExtra("permission_list", permissions);
            startActivity(permissionsIntent);
            finish();
        }
        
        setContentView(R.layout.activity_layout_launcher);
        
        forceOverflowButtonDisplayed();
        
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra("ForceResetExtra", false)) {
                createCustomToast(R.string.reset_settings_because_upgrade, Toast.LENGTH_LONG);
            }
        }
        Installation.id(this);
        
        contRef = new WeakReference<Context>(getApplicationContext());
        
        // The contacts check runs only when every permission is granted, and a true result is
        // reported with a toast.
        if(PermissionsActivity.allPermissionsEnabled(this, permissions) == true) {
            if(SimpleUtil.checkContactsDatabase(this) == true) {
                Toast.makeText(this, "Contacts updated", Toast.LENGTH_LONG).show();
            }
        }
        
        defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setApplicationMode(defaultSharedPrefs);
        // Four core threads, shared by the Wi-Fi refresh and the status-text timeout.
        defaultScheduler = new ScheduledThreadPoolExecutor(4);
        
        // get ImageViews
        ivProfile = (ImageView) findViewById(R.id.layout_launcher_iv_profile);
        ivBluetooth = (ImageView) findViewById(R.id.layout_launcher_iv_bt);
        ivWifi = (ImageView) findViewById(R.id.layout_launcher_iv_wifi);
        
        llButtonRoot = (LinearLayout)findViewById(R.id.layout_launcher_ll_button_root);
        buttonRootHandler = new Handler();
        // One instance for the activity's whole life; it reposts itself on buttonRootHandler while
        // the strobe runs.
        buttonRootAnimRunnable = new ButtonRootAnimRunnable(this);
        
        // Without permissions the list is empty, so every carer slot below stays invisible.
        contactList = PermissionsActivity.allPermissionsEnabled(this, permissions) ? SimpleUtil.getContactList(getApplicationContext(), true, true) : new ArrayList<Contact>();
        
        // get info text views
        tvCarers = new TextView[4];
        // Views are found by name, layout_launcher_tv_carer_0 to _3. Each slot starts INVISIBLE,
        // which keeps its space. It is shown with the contact's name and a green or red icon (from
        // isActive) when contact i is a carer. With contacts [active carer, non-carer], slot 0
        // shows green and slots 1 to 3 stay hidden.
        for (int i = 0; i < tvCarers.length; ++i) {
            tvCarers[i] = (TextView)findViewById(getResources().getIdentifier("layout_launcher_tv_carer_"+i, "id", getPackageName()));
            tvCarers[i].setVisibility(View.INVISIBLE);
            // Very important to have the marquee behavior working
            tvCarers[i].setSelected(true);
            if (i < contactList.size() && contactList.get(i).isCarer()) {
                tvCarers[i].setVisibility(View.VISIBLE);
                tvCarers[i].setText(contactList.get(i).getName());
                if(contactList.get(i).isActive() == true) {
                    tvCarers[i].setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.green_on), null, null, null);
                } else {
                    tvCarers[i].setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.red_off), null, null, null);
                }
            }
        }
        llCarerBar = (LinearLayout) findViewById(R.id.layout_launcher_ll_carers);
        llOperaterBar = (LinearLayout) findViewById(R.id.layout_launcher_ll_operater);
        llStatusBar = (LinearLayout) findViewById(R.id.layout_launcher_ll_statusbar_root);
        tvInfo = (TextView) findViewById(R.id.layout_launcher_tv_info);
        // Two lines with an end ellipsis; isStatusBarOverflowing detects truncation from the
        // ellipsis count of the last line.
        tvInfo.setEllipsize(TextUtils.TruncateAt.END);
        tvInfo.setMaxLines(2);
        // add a listener to track when there's a layout change on TvInfo,
        // so we know if we should show the runnable to display the full text
        final ViewTreeObserver obs = tvInfo.getViewTreeObserver();
        // Truncation is known only after layout, so every layout pass checks the current message.
        // The first time it overflows without an action, it gets a DisplayFullTextRunnable, and a
        // click on the strip then opens the full text.
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                final StatusBarMessage message = currentlyDisplayedMessage;
                if (message != null && message.runnable == null) {
                    if (Launcher2.this.isStatusBarOverflowing() == true) {
                        message.runnable = new DisplayFullTextRunnable(Launcher2.this);
                        llStatusBar.setOnClickListener(null);
                        llStatusBar.setOnClickListener(new OnStatusBarClickListener(message.runnable));
                    }
                }
                
            }
        });
        tvInfo.setVisibility(View.GONE);
        // One shared timeout runnable, rescheduled for each message shown.
        tvInfoResetRunnable = new PersistentRunnable(this);
        persistentMessages = new ArrayList<StatusBarMessage>();
        wifiUpdateRunnable = new WifiUpdateRunnable(this);
        weatherLayout = (LinearLayout)findViewById(R.id.layout_launcher_ll_weather);
        appsLayout = (LinearLayout)findViewById(R.id.layout_launcher_ll_apps);
        btnApps = (Button) findViewById(R.id.layout_launcher_btn_apps);
        btnApps.setSelected(true);
        // Pages through setAppList four entries at a time. With 10 entries the index goes 0, 4, 8
        // and then wraps to 0, at which point the label goes back to apps. The page is cleared and
        // redrawn each time.
        btnApps.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (Launcher2.this.setAppListIndex+mainButtons.length < Launcher2.this.setAppList.size()) {
                    Launcher2.this.setAppListIndex = Launcher2.this.setAppListIndex+mainButtons.length;
                } else {
                    Launcher2.this.setAppListIndex = 0;
                    ((Button) v).setText(R.string.apps);
                }
                Launcher2.this.clearBtns();
                Launcher2.this.displayApps(Launcher2.this.setAppListIndex);
            }
            
        });
        // Must run before anything uses mainButtons, including this button's click handler and
        // onResume.
        initMainButtons();
        // The weather strip stays hidden until WeatherLocationListener receives a fix.
        weatherLayout.setVisibility(View.GONE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Restores the page saved by onSaveInstanceState; onResume steps it back if the list has
        // become shorter.
        if (savedInstanceState != null) {
            setAppListIndex = savedInstanceState.getInt("Launcher2.setAppListIndex");
        }
        
        // start the call listeners
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        // start prox sensor
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new ProximitySensorEventListener(this);
        // The listener's callbacks are empty, so proximity events change nothing on screen.
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_NORMAL);
        
        // get carrier name and display it on the screen accordingly
        String carrierName = telephonyManager.getNetworkOperatorName();
        tvOperater = (TextView)findViewById(R.id.layout_launcher_tv_operater);
        
        // An empty or null operator name shows the no-network text. MyPhoneStateListener replaces
        // this text on later signal changes.
        if ((carrierName == null || carrierName.equals(""))) {
            tvOperater.setText(R.string.no_network);

        } else {
            tvOperater.setText(carrierName);

        }
        
        // get two image views for the battery swap
        ivSignal = (ImageView)findViewById(R.id.layout_launcher_iv_signal);
        ivBattery = (ImageView)findViewById(R.id.layout_launcher_iv_battery);
        // Loaded once and reused by updateBatteryIcon and onWindowFocusChanged; onDestroy drops
        // it.
        batteryChargingAnim = (AnimationDrawable)getResources().getDrawable(R.drawable.batteryfill_anim);

        callStateListener = new MyPhoneStateListener(this);
        // a second listen() call on the same listener replaces the events, so register both at once
        telephonyManager.listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // A 3-second countdown with a 1-second tick. Only onFinish acts: it swaps the icons and
        // restarts the timer.
        swapSingalBatteryTimer = new SwapSingalBattery(3000, 1000);
        
        // create our receivers
        smsSentReceiver = new SentDeliveredReceiver(this, true);
        smsDeliveredReceiver = new SentDeliveredReceiver(this, false);
        smsReceivedReceiver = new SmsReceivedReceiver(this);
        batteryStatusReceiver = new BatteryReceiver(this);
        networkStatusReceiver = new NetworkReceiver(this);
        wifiStateReceiver = new WifiStateReceiver(this);
        btStateReceiver = new BluetoothStateReceiver(this);
        messageReceiver = new MessageReceiver(this);
        findViewById(R.id.layout_launcher_tv_clock).setTag(R.id.textsizes_exclude, new Object());
        findViewById(R.id.layout_launcher_tv_date).setTag(R.id.textsizes_exclude, new Object());
        
        // Picks the first view of the status strip: the operator bar when the show-operator
        // setting is on (the default), otherwise the info text and the carers. hideStatusText
        // makes the same choice later.
        if (defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_show_network_operator), true)) {
            llOperaterBar.setVisibility(View.VISIBLE);
            tvInfo.setVisibility(View.GONE);
            llCarerBar.setVisibility(View.GONE); 
        } else {
            tvInfo.setVisibility(View.VISIBLE);
            llOperaterBar.setVisibility(View.GONE);
            llCarerBar.setVisibility(View.VISIBLE);
            showCarers();
        }
    }
    
    // Reads FLAG_NEEDS_MENU_KEY by reflection, using getInt(null) because the field is static. On
    // platforms without the field, NoSuchFieldException is ignored silently and no flag is added.
    private void forceOverflowButtonDisplayed() {
        // if the device has no menu button, request the legacy menu key
        if (ViewConfiguration.get(this).hasPermanentMenuKey() == false) {
            try {
                getWindow().addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                Log.w("SimplePhone", "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", e);
            }
        }
    }
    
    /**
     * Check if there is network connection
     * 
     * @return - a boolean value...true if application has network access, false otherwise
     */
    public boolean isOnline() {
        // A network that is still connecting counts as online; no active network gives false.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    // Maps button slots 0 to 3 to the theme's green, yellow, blue and red button attributes, and
    // any other value to the placeholder, resolved against the current theme.
    public int getDrawableFromIndex(int index) {
        if (index==0) {
            return SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
        } else if (index==1) {
            return SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
        } else if (index==2) {
            return SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
        } else if (index==3) {
            return SetTheme.getAttributeID(getTheme(), R.attr.btnred);
        } else {
            return SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // onPause drops the runnable, so each resume builds a new one and posts it with a
        // 30-second delay; after that it reposts itself.
        if (updateDataRunnable == null) {
        updateDataRunnable = new UpdateShownDataRunnable(this, dataUpdateHandler) ;
        }
        if (dataUpdateHandler != null) {
        dataUpdateHandler.postDelayed(updateDataRunnable, MILLIS_30_SEC);
        }
        adjustTextSizes(findViewById(R.id.layout_launcher_root));
        
        // Re-syncs the stored profile and its icon with the system ringer mode, which may have
        // changed while the launcher was paused.
        setCurrentProfile(getCurrentProfile());
        
        updateWifiStatusIcon();
        updateBluetoothStatusIcon();
        
        try{
              // migrate a string-valued preference to a boolean
              defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode) ,true);
        }catch(ClassCastException ex){
            // Reached only when the value is stored as a string. "1" becomes true and "0" becomes
            // false; any other value leaves the key removed, so readers fall back to the default
            // true.
            String val = defaultSharedPrefs.getString(getString(R.string.preference_key_settings_advanced_mode), "1");
            Log.e("exception", "it works " + val);
            defaultSharedPrefs.edit().remove(getString(R.string.preference_key_settings_advanced_mode)).commit();
              if(val.equals("1")) {
                  defaultSharedPrefs.edit().putBoolean(getString(R.string.preference_key_settings_advanced_mode), true).commit();
              }else if (val.equals("0")) {
                  defaultSharedPrefs.edit().putBoolean(getString(R.string.preference_key_settings_advanced_mode), false).commit();
              }
        }
        
        // Runs while the flag is absent or true, then stores false so the reset does not repeat.
        if(defaultSharedPrefs.getBoolean(FIRST_RUN_WITH_HELP_LOAD_APPS , true) == true) {
            SharedPreferences sp = getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", MODE_PRIVATE);
            sp.edit().clear().commit();
            defaultSharedPrefs.edit().putBoolean(FIRST_RUN_WITH_HELP_LOAD_APPS , false).commit();
            defaultSharedPrefs.edit().putBoolean("toggle_install_external_apps", true).commit();
        }
        
        // Contacts are reloaded on every resume, without the permission check that onCreate
        // performs.
        contactList = SimpleUtil.getContactList(getApplicationContext(), true, true);
        
        // With nothing shown, resets the strip to the operator or carer view chosen by the
        // settings.
        if (currentlyDisplayedMessage == null) {
            hideStatusText();
        }
        
        // onPause leaves the receivers registered, so they are registered once here and stay until
        // onDestroy.
        if (receiversRegistered == false) {
            receiversRegistered = true;
            registerReceiver(smsSentReceiver, new IntentFilter("me.fenvoza.simplephone.library.SmsMessage.SENT"));
            registerReceiver(smsDeliveredReceiver, new IntentFilter("me.fenvoza.simplephone.library.SmsMessage.DELIVERED"));
            registerReceiver(smsReceivedReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
            registerReceiver(batteryStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            registerReceiver(btStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            registerReceiver(messageReceiver, new IntentFilter("me.fenvoza.simplephone.library.messaging.receiver"));

            // This filter also includes the Wi-Fi state action that wifiStateReceiver handles, so
            // a Wi-Fi change reaches both receivers.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(networkStatusReceiver, filter);
        }
        
        // check if the SIM card is ready
        if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            displayStatusText(R.string.no_sim, StatusBarMessage.MSG_PRIORITY_CRITICAL, null);
        } else {
            checkUnansweredCalls();
        }
        
        checkUnreadTexts();
        
        SimpleUtil.putDefaultApps(this);
        
        // temperature_on_off_check shadows the temperature setting. When the two differ, the
        // shadow is updated first and then goHomeMethod is called, so the call happens once per
        // change.
        boolean realValue = defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_temperature), true);
        boolean checkValue = defaultSharedPrefs.getBoolean("temperature_on_off_check", true);
        if(realValue != checkValue) {
            defaultSharedPrefs.edit().putBoolean("temperature_on_off_check", realValue).commit();
            goHomeMethod();
        }
        
        // Rebuilt from storage on each resume; then Call is inserted at index 0 and Add app is
        // appended.
        setAppList = SimpleUtil.loadLauncherAppList(this);
        
        setAppList.add(
                0,
                new LauncherAppData(R.string.call, "", R.drawable.call_launcher, R.string.btn_help_call, "Launcher2.call",
                        this.getPackageName()));
        setAppList
                .add(new LauncherAppData(R.string.add_app, "", 0, R.string.help_change_or_add_app, "Launcher2.add_app", this
                        .getPackageName()));
        // Steps back one page when the saved index now points past the end. With 8 entries and
        // index 8, it becomes 4.
        if (setAppListIndex >= setAppList.size()) {
            setAppListIndex -= mainButtons.length;
        }
        clearBtns();
        showHelp = defaultSharedPrefs.getBoolean("show_help", true);
        
        // If a Resources.NotFoundException occurs while drawing the page, all default preferences
        // are cleared. The Splash activity is scheduled with ForceResetExtra 100 ms ahead through
        // AlarmManager, and System.exit(0) ends the process, so Splash opens again on cleared
        // settings.
        try {
            displayApps(setAppListIndex);
        } catch (Resources.NotFoundException e) {
            SharedPreferences.Editor tempEdit = defaultSharedPrefs.edit();
            tempEdit.clear();
            tempEdit.commit();
            Intent mStartActivity = new Intent(getApplicationContext(), Splash.class);
            mStartActivity.putExtra("ForceResetExtra", true);
            int mPendingIntentId = 123456;
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent that has the same request
            // code.
            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
        Log.d("SimplePhone", "1 ");
        // With the external-apps toggle on and no Applications button on the page, the apps strip
        // replaces the weather strip. With the toggle off, both strips are hidden and the index is
        // reset to 0 after the page was drawn, so the reset takes effect on the next displayApps
        // call.
        if (defaultSharedPrefs.getBoolean("toggle_install_external_apps", false) == true) {
            Log.d("SimplePhone", "3 ");
            if(!isAppsMainButton == true) {
                Log.d("SimplePhone", "4 ");
                appsLayout.setVisibility(View.VISIBLE);
                weatherLayout.setVisibility(View.GONE);
            }
        } else {
            Log.d("SimplePhone", "2 ");
            weatherLayout.setVisibility(View.GONE);
            appsLayout.setVisibility(View.GONE);
            if (setAppListIndex != 0) {
                setAppListIndex = 0;
            }
        }
        // The previous weather view is cleared before a new one may be built.
        if (weather != null) {
            weather.clearWeather();
        }
        
        // The separate weather strip is used only when the page has no weather button. Location
        // updates come from the network provider with zero minimum time and distance, and only on
        // devices that offer that provider.
        if (!isWeatherMainButton == true) {
            weather = new Weather(weatherLayout, this);
            if (LocationManager.NETWORK_PROVIDER != null) {
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, WeatherLocationListener);
                }
            }
        }
        
        // Runs after setAppList is rebuilt, because which services start depends on the entries it
        // holds.
        startSenseViewServices();
        
        // The labels follow the setting only after the page has been drawn.
        mainButtonsDisplayText = defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_show_text_launcher_btns), true);
        Log.d("SimplePhone", "mainButtonsDisplayText: " + mainButtonsDisplayText);
        updateMainButtonLabels();
    }
    
    // Walks setAppList and, for each entry whose package is one of the four sensor service
    // packages, starts that service by explicit class name. Each start passes the stored MAC,
    // database setup on, text output off, a fixed file directory, and the data channels the
    // service should publish. The labels of the buttons for those services are then refreshed from
    // stored data.
    private void startSenseViewServices() {
        for (LauncherAppData data : setAppList) {
            if(data.packageName.equalsIgnoreCase("si.torvenia.senseview.serviceblebeacons")) {

                // Each sensor service gets the MAC stored for it in preferences, or
                // "00:00:00:00:00:00" when none is stored. The beacon service also sends an
                // analytics event labelled with that MAC, unless usage statistics are turned off.
                String mac = defaultSharedPrefs.getString("me.fenvoza.simplephone.library.sensors.peers_mac", "00:00:00:00:00:00");
                if (defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_allow_google_analytics), true)) {
                    Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_peers_category))
                        .setAction(getString(R.string.analytics_peers_action))
                        .setLabel(mac)
                        .build());
                }

                Intent i = new Intent();

                i.setClassName("si.torvenia.senseview.serviceblebeacons", "si.torvenia.senseview.serviceblebeacons.SenseViewServiceBLEBeacons");
                i.putExtra("si.torvenia.senseview.MACAddressExtraAPR", mac);
                i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
                i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
                i.putExtra("si.torvenia.senseview.FileDirExtra", "BrineTra");
                
                i.putExtra("si.torvenia.senseview.DataBCNAPRPA", true);
                i.putExtra("si.torvenia.senseview.DataBCNAPRTS", true);
                i.putExtra("si.torvenia.senseview.DataBCNAPRFD", true);
                startService(i);
                // The beacon data broadcasts reach PeersReceiver, which opens SOS on a panic value.
                if (mSensorDataReceiver == null) {
                    mSensorDataReceiver = new PeersReceiver();
                    IntentFilter peersFilter = new IntentFilter("si.torvenia.senseview.DataBCNAPRPA");
                    peersFilter.addAction("si.torvenia.senseview.DataBCNAPRTS");
                    peersFilter.addAction("si.torvenia.senseview.DataBCNAPRFD");
                    registerReceiver(mSensorDataReceiver, peersFilter);
                }

                // For the beacon entry, the labels are refreshed only when its title resolves to
                // the peers_steps string.
                if (getResources().getString(data.btnTitle).equalsIgnoreCase(getResources().getString(R.string.peers_steps))) {
                    refreshShownData();
                }
            } else if (data.packageName.equalsIgnoreCase("si.torvenia.senseview.servicebleheartrate")) {

                // The heart-rate service and the two services after it follow the same pattern
                // with their own MAC key and data extras, but they register no receiver and always
                // refresh the labels.
                String mac = defaultSharedPrefs.getString("me.fenvoza.simplephone.library.sensors.lehr_mac", "00:00:00:00:00:00");
                Intent i = new Intent();

                i.setClassName("si.torvenia.senseview.servicebleheartrate", "si.torvenia.senseview.servicebleheartrate.SenseViewServiceBLESensorHeartRate");
                i.putExtra("si.torvenia.senseview.MACAddressExtra", mac);
                i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
                i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
                i.putExtra("si.torvenia.senseview.FileDirExtra", "BrineTra");

                i.putExtra("si.torvenia.senseview.DataLEHHRMHR", true);
                startService(i);

                refreshShownData();
            } else if (data.packageName.equalsIgnoreCase("si.torvenia.senseview.servicemytech")) {

                String mac = defaultSharedPrefs.getString("me.fenvoza.simplephone.library.sensors.mytech_mac", "00:00:00:00:00:00");
                Intent i = new Intent();

                i.setClassName("si.torvenia.senseview.servicemytech", "si.torvenia.senseview.servicemytech.SenseViewServiceMytech");
                i.putExtra("si.torvenia.senseview.MACAddressExtra", mac);
                i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
                i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
                i.putExtra("si.torvenia.senseview.FileDirExtra", "BrineTra");

                i.putExtra("si.torvenia.senseview.DataMYTDIA", true);
                i.putExtra("si.torvenia.senseview.DataMYTSYS", true);
                i.putExtra("si.torvenia.senseview.DataMYTHRA", true);
                startService(i);

                refreshShownData();
            } else if (data.packageName.equalsIgnoreCase("si.torvenia.senseview.servicezephyr")) {

                String mac = defaultSharedPrefs.getString("me.fenvoza.simplephone.library.sensors.bh3_mac", "00:00:00:00:00:00");
                Intent i = new Intent();

                i.setClassName("si.torvenia.senseview.servicezephyr", "si.torvenia.senseview.servicezephyr.SenseViewServiceZephyrBioHarness");
                i.putExtra("si.torvenia.senseview.MACAddressExtra", mac);
                i.putExtra("si.torvenia.senseview.ConnectServiceSetupDB", true);
                i.putExtra("si.torvenia.senseview.ConnectServiceSetupTXT", false);
                i.putExtra("si.torvenia.senseview.FileDirExtra", "BrineTra");

                i.putExtra("si.torvenia.senseview.DataZEPGPAHR", true);
                i.putExtra("si.torvenia.senseview.DataZEPGPARR", true);
                i.putExtra("si.torvenia.senseview.DataZEPGPAST", true);
                i.putExtra("si.torvenia.senseview.DataZEPGPAPO", true);
                i.putExtra("si.torvenia.senseview.DataZEPGPAAC", true);
                i.putExtra("si.torvenia.senseview.DataZEPGPABS", true);
                i.putExtra("si.torvenia.senseview.DataZEPGPAOK", true);
                i.putExtra("si.torvenia.senseview.DataZEPECG", true);
                i.putExtra("si.torvenia.senseview.DataZEPACCX", true);
                i.putExtra("si.torvenia.senseview.DataZEPACCY", true);
                i.putExtra("si.torvenia.senseview.DataZEPACCZ", true);
                i.putExtra("si.torvenia.senseview.DataZEPACCA", true);
                i.putExtra("si.torvenia.senseview.DataZEPACCPM", true);
                i.putExtra("si.torvenia.senseview.DataZEPRTR", true);
                i.putExtra("si.torvenia.senseview.DataZEPRTRA", true);
                i.putExtra("si.torvenia.senseview.DataZEPRTRAD", true);
                i.putExtra("si.torvenia.senseview.DataZEPPSDPDT", true);
                i.putExtra("si.torvenia.senseview.DataZEPPSDPET", true);
                startService(i);

                refreshShownData();
            }

        }
    }

    // With labels off, every label except the Add app one becomes INVISIBLE, keeping its space.
    // With labels on, only the labels of enabled buttons are shown, so disabled Launcher2.none
    // slots keep their state.
    private void updateMainButtonLabels() {
        if (!mainButtonsDisplayText) {
            for (CombinedImageButton c : mainButtons) {
                if(!c.getTextView().getText().toString().equals(getString(R.string.add_app))) {
                    c.getTextView().setVisibility(View.INVISIBLE);
                }
            }
        } else {
            for (CombinedImageButton c : mainButtons) {
                if(c.getBtn().isEnabled()) {
                    c.getTextView().setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(WeatherLocationListener);
        if (dataUpdateHandler != null) {
        dataUpdateHandler.removeCallbacks(updateDataRunnable);
        }
        updateDataRunnable = null;
        
        // reset toast display flags
        displayWifiEnabledToast = false;
        displayBluetoothEnabledToast = false;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("SimplePhone", "ON DESTROY");
        mainButtons = null;
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        swapSingalBatteryTimer.cancel();
        locationManager.removeUpdates(WeatherLocationListener);
        sensorManager.unregisterListener(sensorListener);
        sensorListener = null;
        
        // unregister our receivers
        if (receiversRegistered) {
            receiversRegistered = false;
            unregisterReceiver(smsSentReceiver);
            unregisterReceiver(smsDeliveredReceiver);
            unregisterReceiver(smsReceivedReceiver);
            unregisterReceiver(batteryStatusReceiver);
            unregisterReceiver(networkStatusReceiver);
            unregisterReceiver(wifiStateReceiver);
            unregisterReceiver(btStateReceiver);
            messageReceiver.cancelOnlineStatusRequests();
            unregisterReceiver(messageReceiver);
            
            smsSentReceiver = null;
            smsDeliveredReceiver = null;
            smsReceivedReceiver = null;
            batteryStatusReceiver = null;
            networkStatusReceiver = null;
            wifiStateReceiver = null;
            btStateReceiver = null;
            messageReceiver = null;
        }
        if (mSensorDataReceiver != null) {
            unregisterReceiver(mSensorDataReceiver);
            mSensorDataReceiver = null;
        }
        
        batteryChargingAnim = null;
        
        SimplePhoneActivity.unbindDrawables(findViewById(R.id.layout_launcher_root));
        if (wifiUpdateScheduledFuture != null) {
            Log.d("SimplePhone", "canceling wifi icon update");
            wifiUpdateScheduledFuture.cancel(false);
            wifiUpdateScheduledFuture = null;
        }
        defaultScheduler.shutdownNow();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Launcher2.setAppListIndex", setAppListIndex);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Kept so that updateBatteryIcon starts the charging animation only while the window has
        // focus. Losing focus does not stop an animation that is already running.
        gotFocus = hasFocus;
        
        if (hasFocus == true) {
            if (batteryShouldAnimate) {
                ivBattery.setImageDrawable(batteryChargingAnim);
                batteryChargingAnim.start();
            } else {
                batteryChargingAnim.stop();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request 150 comes from the SOS and peers buttons and 350 from the locate button. Result
        // codes 750 and 850 start GPSMessageService; the other results only show a status message.
        if (requestCode == 150) {
            if (resultCode == 250) {
                displayStatusText(R.string.sos_canceled, StatusBarMessage.MSG_PRIORITY_CRITICAL, null);
            } else if (resultCode == 750) {
                // For results 750 and 850, the number saved under .sosLocationPhoneNum goes to
                // GPSMessageService with the message SOS or Location, unless the service is
                // already running. The saved number is cleared either way.
                final String number = defaultSharedPrefs.getString(".sosLocationPhoneNum", "");
                if (!SimpleUtil.isServiceRunning(this, GPSMessageService.class.getCanonicalName())) {
                    Intent commIntent = new Intent(this, GPSMessageService.class);
                    commIntent.putExtra("PhoneNum", number);
                    commIntent.putExtra("Message", "SOS");
                    startService(commIntent);
                }
                defaultSharedPrefs.edit().putString(".sosLocationPhoneNum", "").commit();
            } else {
                displayStatusText(R.string.sos_msg_send, StatusBarMessage.MSG_PRIORITY_CRITICAL, null);
            }
        } else if (requestCode == 350) {
            if (resultCode == 450) {
                displayStatusText(R.string.location_canceled, StatusBarMessage.MSG_PRIORITY_CRITICAL, null);
            } else if (resultCode == 550) {
                displayStatusText(R.string.no_location, StatusBarMessage.MSG_PRIORITY_CRITICAL, null);
            } else if (resultCode == 850) {
                final String number = defaultSharedPrefs.getString(".sosLocationPhoneNum", "");
                if (!SimpleUtil.isServiceRunning(this, GPSMessageService.class.getCanonicalName())) {
                    Intent commIntent = new Intent(this, GPSMessageService.class);
                    commIntent.putExtra("PhoneNum", number);
                    commIntent.putExtra("Message", "Location");
                    startService(commIntent);
                }
                defaultSharedPrefs.edit().putString(".sosLocationPhoneNum", "").commit();
            } else {
                displayStatusText(R.string.loc_send, StatusBarMessage.MSG_PRIORITY_CRITICAL, null);
            }
        } else if (requestCode == AppSelectionActivity.REQUEST_SELECT_APP && resultCode == AppSelectionActivity.RESULT_SELECTED_APP) {
            // The insert index is the list offset of the Add app button that started the
            // selection, or -1 if the extra is missing.
            final int index = data.getIntExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", -1);
            final LauncherAppData lad = (LauncherAppData) data.getParcelableExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP");
            
            // When removeSOS shrinks the list by one before the insert, the insert index is moved
            // back by one.
            if (lad.packageName.startsWith("si.torvenia.senseview.serviceblebeacons") && getResources().getString(lad.btnTitle).equalsIgnoreCase(getResources().getString(R.string.peers))) {
                
                // Example: 7 entries before removeSOS and 6 after, so an index of 5 becomes 4.
                final int sizeBeforeRemove = setAppList.size();
                removeSOS();
                setAppList.add(setAppList.size() < sizeBeforeRemove ? index-1 : index, lad);
            } else {
                setAppList.add(index, lad);
            }

            // The list is saved before the page is redrawn. With more than four entries, the
            // external-apps toggle is turned on so the apps strip can page through them.
            SimpleUtil.saveLauncherAppList(this, setAppList);
            
            clearBtns();
            if (setAppList.size() > 4) {
                defaultSharedPrefs.edit().putBoolean("toggle_install_external_apps", true).commit();
            }
            displayApps(setAppListIndex);
        }
    }
    
    private void updateWifiStatusIcon() {
        final WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
        // calculateSignalLevel with 3 levels gives 0 to 2, mapped to wifi_signal_1 to _3. Any
        // state other than enabled, including enabling and disabling, shows wifi_signal_0 and
        // stops the periodic refresh.
        final int wifiState = wifi.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            final int rssi = wifi.getConnectionInfo().getRssi();
            final int level = WifiManager.calculateSignalLevel(rssi, 3);
            switch (level) {
                case 0:
                    ivWifi.setImageResource(R.drawable.wifi_signal_1);
                    break;
                case 1:
                    ivWifi.setImageResource(R.drawable.wifi_signal_2);
                    break;
                case 2:
                    ivWifi.setImageResource(R.drawable.wifi_signal_3);
                    break;
            }
            // A non-null future means the 2 s icon refresh is already scheduled, so it is never
            // scheduled twice. It is cancelled as soon as Wi-Fi is seen as not enabled. A refresh
            // posted while onDestroy runs finds the scheduler shut down and schedules nothing.
            if (wifiUpdateScheduledFuture == null && !defaultScheduler.isShutdown()) {
                wifiUpdateScheduledFuture = defaultScheduler.scheduleAtFixedRate(wifiUpdateRunnable, 0,
                        WIFI_ICON_UPDATE_TIME_MILLIS, TimeUnit.MILLISECONDS);
            }
        } else {
            ivWifi.setImageResource(R.drawable.wifi_signal_0);
            if (wifiUpdateScheduledFuture != null) {
                // stop the wifi update
                Log.d("SimplePhone", "canceling wifi icon update");
                wifiUpdateScheduledFuture.cancel(false);
                wifiUpdateScheduledFuture = null;
            }
        }
    }
    
    private void updateBluetoothStatusIcon() {
        // Called on resume, on every Bluetooth state broadcast and from the launcher's toggle. The
        // on icon shows only while the adapter reports enabled.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            ivBluetooth.setImageResource(R.drawable.bluetooth_on);
        } else {
            ivBluetooth.setImageResource(R.drawable.bluetooth_off);
        }
    }
    
    /**
     * Removes the SOS button from the launcher, if a peers (ble beacons) button is displayed.
     */
    private void removeSOS() {
        // i tracks the position of tempdata. The loop breaks right after the removal, so the
        // for-each iterator never advances over the changed list. Only the first SOS entry is
        // removed, with a toast.
        int i = 0;
        for (LauncherAppData tempdata : setAppList) {
            // Matches on the resolved button title "SOS", ignoring case, and removes only the
            // first match.
            // Contact, approved-app and padding entries have no title resource (0) and are skipped.
            if (tempdata.btnTitle != 0 && getResources().getString(tempdata.btnTitle).equalsIgnoreCase("SOS")) {
                setAppList.remove(i);
                createCustomToast(getResources().getString(R.string.peers_replaces_sos_message), Toast.LENGTH_LONG);
                break;
            }
            i++;
        }
        
    }
    
    private void checkUnansweredCalls() {
        // Queries missed calls still flagged NEW, in the call log's default order, which lists the
        // newest first. Only the first row is read.
        final String strOrder = android.provider.CallLog.Calls.DEFAULT_SORT_ORDER;
        final String[] projection = new String[] { CallLog.Calls.TYPE,
                CallLog.Calls.NUMBER, CallLog.Calls.DATE, android.provider.CallLog.Calls.NEW };
        final Uri callUri = CallLog.Calls.CONTENT_URI;
        Cursor cur = getContentResolver().query(callUri, projection, CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE +" AND " + android.provider.CallLog.Calls.NEW +"=1", null, strOrder);
        
        if (cur != null) {
            final int unansweredCallsCount = cur.getCount();
            final StringBuilder strBuf = new StringBuilder();
            cur.moveToFirst();
            // With zero rows, nothing is shown and any earlier unanswered-calls message is left in
            // place.
            if (unansweredCallsCount > 0) {
                final String type = cur.getString(cur.getColumnIndex(CallLog.Calls.TYPE));
                final String number = cur.getString(cur.getColumnIndex(CallLog.Calls.NUMBER));
                final String date = cur.getString(cur.getColumnIndex(CallLog.Calls.DATE));
                final String isNew = cur.getString(cur.getColumnIndex(android.provider.CallLog.Calls.NEW));
                // The call time is in epoch milliseconds and is shown as day.month.year
                // hours:minutes in the default locale.
                final Date st = new Date(Long.parseLong(date));
                // let's see if the latest call is a missed one
                if (Integer.parseInt(type) == CallLog.Calls.MISSED_TYPE && Integer.parseInt(isNew) == 1) {
                    
                    SimpleDateFormat datum = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                    final String whoCalled = strBuf
                            .append(getString(R.string.missed_call))
                            .append(" ")
                            .append(SimpleUtil.getContactNameFromNumber(Launcher2.this, number, true).toUpperCase())
                            .append(" ").append(getString(R.string.missed_call_at)).append(" ").append(datum.format(st))
                            .toString();
                    
                    // A persistent INFO message of the unanswered-calls type; clicking it runs
                    // RemoveMsgRunnable, which opens CallDiary.
                    RemoveMsgRunnable r = new RemoveMsgRunnable(new WeakReference<Launcher2>(this), CallDiary.class);
                    StatusBarMessage sbm = new StatusBarMessage(whoCalled, StatusBarMessage.MSG_PRIORITY_INFO, r, true);
                    sbm.setPersistenceType(StatusBarMessage.PERSISTENCE_TYPE_UNANSWERED_CALLS);
                    displayStatusText(sbm);
                } else {
                    // the latest call was not missed
                    boolean success = removePersistentMessage(StatusBarMessage.PERSISTENCE_TYPE_UNANSWERED_CALLS);
                    if (success) {
                        updatePersistentStatusBar();
                    }
                }
            }
            cur.close();
        }
    }
    
    private void checkUnreadTexts() {
        
        // Counts rows with read=0 at ReadMessagesTab.MESSAGING_URI. Any unread row yields one
        // generic persistent message; otherwise the earlier unread-messages entry is dropped and
        // the strip updated.
        Cursor c = getContentResolver().query(ReadMessagesTab.MESSAGING_URI, null, "read=0",
                null, null);
        final int unreadMessagesCount = c.getCount();
        if (unreadMessagesCount > 0) {
            RemoveMsgRunnable r = new RemoveMsgRunnable(new WeakReference<Launcher2>(this), MessagesRead.class);
            StatusBarMessage sbm = new StatusBarMessage(getString(R.string.unread_texts),
                    StatusBarMessage.MSG_PRIORITY_INFO, r, true);
            sbm.setPersistenceType(StatusBarMessage.PERSISTENCE_TYPE_UNREAD_MULTIPLE_MESSAGES);
            displayStatusText(sbm);
        } else {
            boolean success = removePersistentMessage(StatusBarMessage.PERSISTENCE_TYPE_UNREAD_MULTIPLE_MESSAGES);
            if (success) {
                updatePersistentStatusBar();
            }
        }
        
        c.close();
    }
    
    private void hideCarers() {
        // GONE frees the space for tvInfo, unlike the INVISIBLE that showCarers uses.
        for (int i = 0; i < tvCarers.length; ++i) {
            tvCarers[i].setVisibility(View.GONE);
        }    
    }
    
    private void showCarers() {
        // The same fill as in onCreate, run again from hideStatusText and when an SMS changes a
        // carer's active state.
        for (int i = 0; i < tvCarers.length; ++i) {
            tvCarers[i].setVisibility(View.INVISIBLE);
            if (contactList.size() > 0 && i<contactList.size() && contactList.get(i).isCarer()) {
                tvCarers[i].setVisibility(View.VISIBLE);
                tvCarers[i].setText(contactList.get(i).getName());
                if(contactList.get(i).isActive() == true) {
                    tvCarers[i].setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.green_on), null, null, null);
                } else {
                    tvCarers[i].setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.red_off), null, null, null);
                }
            }
        }
    }
    
    private void displayStatusText(StatusBarMessage message) {
        // Persistent messages are stored before the priority test, so a lower-priority one is kept
        // and shown later. Example: a low-battery ALERT (2) is up when an SMS INFO (1) message
        // arrives. The SMS is stored but not shown, and when the battery message's 15 seconds end,
        // updatePersistentStatusBar brings it up.
        if (message.persistent) {
            updatePersistentMessages(message);
        }
        
        // Equal priority replaces, so a newer message of the same level always wins.
        if (currentlyDisplayedMessage == null || currentlyDisplayedMessage.priority <= message.priority) {
            currentlyDisplayedMessage = message;
            // cancel any previous scheduled future
            if (tvInfoScheduledFuture != null) {
                tvInfoScheduledFuture.cancel(false);
            }
            llOperaterBar.setVisibility(View.GONE);
            // Carers are hidden only when switching away from the operator or carer view, not when
            // one message replaces another.
            if(tvInfo.getVisibility() == View.INVISIBLE || tvInfo.getVisibility() == View.GONE) {
                hideCarers();
                tvInfo.setVisibility(View.VISIBLE);
            }
            // Shown in upper case; message.text keeps its original case.
            tvInfo.setText(message.text.toString().toUpperCase());
            
            // Attaches the full-text action if truncation is already visible; the layout listener
            // in onCreate covers text whose truncation appears only after layout.
            if (isStatusBarOverflowing() && message.runnable == null) {
                // lazy init, assign same runnable for messages
                message.runnable = new DisplayFullTextRunnable(this);
            }
            
            // Cleared first so that a message without an action leaves the strip unclickable.
            llStatusBar.setOnClickListener(null);
            if (message.runnable != null) {
                llStatusBar.setOnClickListener(new OnStatusBarClickListener(message.runnable));
            }
            // Each shown message gets a fresh 15 s timer; the previous one was cancelled above.
            // When it fires, PersistentRunnable switches to the UI thread and the status bar falls
            // back to the oldest persistent message, or is hidden if none is left. After onDestroy
            // the scheduler is shut down and no timer is set.
            if (!defaultScheduler.isShutdown()) {
                tvInfoScheduledFuture = defaultScheduler.schedule(tvInfoResetRunnable, DEFAULT_STATUS_TEXT_WAIT,
                        TimeUnit.MILLISECONDS);
            }
        }
        
    }
    
    /**
     * Display a message in the status bar
     * 
     * @param messageResId - resource id for the message to display
     * @param messagePriority - message priority, greater priority messages are displayed before lower priority
     *            messages
     * @param optionalClickAction - optional runnable to run when the status bar text is clicked (can be null)
     */
    private void displayStatusText(int messageResId, int messagePriority, Runnable optionalClickAction) {
        // Non-persistent messages keep persistenceType 0, which matches none of the
        // PERSISTENCE_TYPE constants.
        displayStatusText(new StatusBarMessage(getString(messageResId), messagePriority, optionalClickAction, false));
    }
    
    /**
     * Display a message in the status bar
     * 
     * @param message - text to display
     * @param messagePriority - message priority, greater priority messages are displayed before lower priority
     *            messages
     * @param optionalClickAction - optional runnable to run when the status bar text is clicked (can be null)
     */
    private void displayStatusText(CharSequence message, int messagePriority, Runnable optionalClickAction) {
        displayStatusText(new StatusBarMessage(message, messagePriority, optionalClickAction, false));
    }
    
    private void hideStatusText() {
        // The text and listener are reset only when tvInfo is visible; the operator or carer view
        // is restored either way.
        if (tvInfo.getVisibility() == View.VISIBLE) {
            tvInfo.setText("");
            tvInfo.setVisibility(View.GONE);
            currentlyDisplayedMessage = null;
            llStatusBar.setOnClickListener(null);
        }
        if (defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_show_network_operator), true)) {
            llCarerBar.setVisibility(View.GONE);
            llOperaterBar.setVisibility(View.VISIBLE);
        } else {
            llCarerBar.setVisibility(View.VISIBLE);
            llOperaterBar.setVisibility(View.GONE);
            showCarers();
        }
    }
    
    /**
     * Add a persistent message to the list of persistent messages, replacing any message of the same persistence
     * type. Messages without a specific persistence type are ignored.
     * 
     * @param message - the persistent message to store
     */
    private void updatePersistentMessages(StatusBarMessage message) {
        final int type = message.persistenceType;
        
        if (type == StatusBarMessage.PERSISTENCE_TYPE_NONE) {
            return;
        }
        
        boolean success = false;
        for (int i = 0; i < persistentMessages.size(); ++i) {
            Log.e("calls", persistentMessages.get(i).persistenceType + " pers");

            // A replaced message moves to the end of the list, and its priority is set to INFO.
            // This undoes the MINIMAL that updatePersistentStatusBar may have set, before
            // displayStatusText compares priorities. Example: [calls, text] plus a new calls
            // message gives [text, newCalls].
            if (type == persistentMessages.get(i).persistenceType) {
                // message type already in ArrayList, replace it
                persistentMessages.remove(i);
                persistentMessages.add(persistentMessages.size(), message);
                message.priority = StatusBarMessage.MSG_PRIORITY_INFO;
                success = true;
                break;
            }
        }
        
        if (!success) {
            // messages was not previously in the ArrayList, so add it
            persistentMessages.add(message);
        }
    }
    
    /**
     * Remove a persistent message from the ArrayList of messages.
     * 
     * @param persistenceType - persistence type of the message we wish to remove
     * @return - returns true if a message was removed, false otherwise
     */
    private boolean removePersistentMessage(int persistenceType) {
        boolean success = false;
        // Removes only the first entry of that type; updatePersistentMessages keeps at most one
        // per type anyway.
        for (int i = 0; i < persistentMessages.size(); ++i) {
            if (persistentMessages.get(i).persistenceType == persistenceType) {
                persistentMessages.remove(i);
                success = true;
                break;
            }
        }
        
        return success;
    }
    
    /**
     * Initialize the main button views on launcher start.
     */
    private void initMainButtons() {
        // Views are found by name as layout_launcher_button_i, with _iv and _tv suffixes for the
        // image and the label.
        mainButtons = new CombinedImageButton[4];
        weatherOnBtns = new Weather[4];
        for (int i = 0; i < mainButtons.length; ++i) {
            Button btn = (Button)findViewById(getResources().getIdentifier("layout_launcher_button_" + i,
                    "id", getPackageName()));
            btn.setSelected(true);
            ImageView img = (ImageView)findViewById(getResources()
                    .getIdentifier("layout_launcher_button_" + i + "_iv", "id", getPackageName()));
            TextView tv = (TextView)findViewById(getResources()
                    .getIdentifier("layout_launcher_button_" + i + "_tv", "id", getPackageName()));
            mainButtons[i] = new CombinedImageButton(btn, img, tv);
        }
    }
    
    /**
     * Clear all main buttons, including any weather shown on them.
     */
    private void clearBtns() {
        // Weather views are cleared before the buttons so that their updates stop.
        for (int i = 0; i < mainButtons.length; ++i) {
            if (weatherOnBtns[i] != null) {
                weatherOnBtns[i].clearWeather();
                weatherOnBtns[i] = null;
            }
            mainButtons[i].clear();
        }
    }
 
    /**
     * Insert a weather layout item into a main button.
     * 
     * @param i - main button index
     */
    private void createWeatherBtn(int i) {
        
        // The container id has no layout_ prefix. The button gets its slot colour and a visible
        // weather label, whatever the label setting.
        RelativeLayout layout = (RelativeLayout) findViewById(getResources()
                .getIdentifier("launcher_button_" + i, "id", getPackageName())); 
        weatherOnBtns[i] = new Weather(this, layout);
        mainButtons[i].setBtnBg(getDrawableFromIndex(i));
        TextView tv = (TextView)findViewById(getResources()
                .getIdentifier("layout_launcher_button_" + i + "_tv", "id", getPackageName()));
        tv.setText(R.string.weather);
        tv.setVisibility(View.VISIBLE);
    }
    
    /**
     * Recreates the weather view on every shown weather button, if last weather data is available.
     */
    private void refreshWeatherBtn() {
        // The same page walk as displayApps: with index 4 and 6 entries, it visits offsets 4 and 5
        // in slots 0 and 1. A weather entry is rebuilt only once SSPWeatherLastData holds cached
        // data.
        final int soffset = setAppListIndex;
        if (mainButtons == null || setAppList == null) {
            return;
        }
        int i;
        for (int offset = soffset; offset < soffset+mainButtons.length && offset < setAppList.size(); ++offset) {
            i = offset % mainButtons.length;
            final LauncherAppData lad = setAppList.get(offset);
            if (lad.intentAction.equals("me.fenvoza.weather.START")) {
                if (!defaultSharedPrefs.getString("SSPWeatherLastData", "").equals("")) {
                    if (weatherOnBtns[i] != null) {
                        // we are already displaying weather data for this button, so let's cancel updating...
                        weatherOnBtns[i].clearWeather();
                        weatherOnBtns[i] = null;
                    }
                    mainButtons[i].clear();
                    mainButtons[i].getBtn().setGravity(Gravity.BOTTOM
                            | Gravity.CENTER_HORIZONTAL);
                    mainButtons[i].setBtnText("");
                    createWeatherBtn(i);
                }
            }
        }
    }
    
    // Draws entries soffset to soffset+3 (fewer on the last page) into slot offset % 4, and sets
    // the flags for weather and Applications entries. Every non-EMPTY entry gets a click listener
    // bound to its list offset and a long-click help listener; EMPTY slots are cleared.
    private void displayApps(final int soffset) {
        String[] appData;
        int i;
        isWeatherMainButton = false;
        isAppsMainButton = false;
        Button appsTmpBtn = null;
        int offset;
        for (offset = soffset; offset < soffset+mainButtons.length && offset < setAppList.size() ; ++offset) {
            i = offset % mainButtons.length;
            final LauncherAppData lad = setAppList.get(offset);
            mainButtons[i].getBtn().setGravity(Gravity.BOTTOM
                    | Gravity.CENTER_HORIZONTAL);
            if (!lad.intentAction.equals("EMPTY")) {
                if (lad.intentAction.startsWith("Launcher2.outer_approved_app")) {
                    // Encoded as Launcher2.outer_approved_app:<package>; the second field is the
                    // package whose icon is loaded.
                    appData = lad.intentAction.split(":");
                    mainButtons[i].set(lad, getDrawableFromIndex(i), ApprovedApplicationsActivity.getAppDrawable(
                            lad.titleString, appData[1],
                                    getPackageManager(), getApplicationContext()));
                } else if (lad.intentAction.equals("me.fenvoza.weather.START")) {
                    isWeatherMainButton = true;
                    refreshWeatherBtn();
                    // Without cached weather, the slot shows a centred no_data text, or no text
                    // when labels are off.
                    if (defaultSharedPrefs.getString("SSPWeatherLastData", "").equals("")) {
                        mainButtons[i].getBtn().setGravity(Gravity.CENTER);
                        if (mainButtonsDisplayText) {
                            mainButtons[i].setBtnText(R.string.no_data);
                        } else {
                            mainButtons[i]
                                    .setBtnText(0);
                        }
                    }
                } else if (lad.intentAction.equals("Launcher2.applications")) {
                    isAppsMainButton = true;
                    mainButtons[i].set(setAppList.get(soffset+i),
                            getDrawableFromIndex(i));

                    // Kept so its label can follow the paging state after the loop.
                    appsTmpBtn = mainButtons[i].getBtn();
  
                } else if (lad.intentAction.equals("Launcher2.none")) {
                    // A blank, disabled slot; it still receives the listeners below.
                    mainButtons[i].getImg().setImageResource(0);
                    mainButtons[i].getBtn().setEnabled(false);
                    mainButtons[i].getBtn().setText(null);
                    mainButtons[i].getTextView().setText(null);
                } else {
                    mainButtons[i]
                            .set(setAppList.get(soffset+i), getDrawableFromIndex(i));
                }
                
                // The offset passed is the entry's list index, which Add app uses as the insert
                // position.
                mainButtons[i].setOnClickListener(new MainBtnClickListener(this, offset, setAppList.get(offset)));
                mainButtons[i].setOnLongClickListener(SimpleUtil.setHelp(this,setAppList.get(offset).getBtnHelp(), showHelp));
            } else {
                mainButtons[i].clear();
            }
        }
        // btnapps
        Log.d("SimplePhone", "soffset+mainlength: " + (soffset+mainButtons.length) +", list.size(): " + setAppList.size() + " "+ isAppsMainButton);
        // offset reaches the list size only on the last page. Example: 6 entries from index 4 end
        // with offset 6 in slot 2, so slots 2 and 3 are cleared; 8 entries from index 4 end in
        // slot 0 and nothing is cleared. With more than four entries the paging labels then read
        // home, otherwise apps.
        if (offset == setAppList.size()) {
            i = offset % mainButtons.length;

            // clear the buttons left over on the last page
            if (i != 0) {
                for (int j = 0; j < mainButtons.length-i; j++) {
                    mainButtons[j+i].clear();
                }
            }
            if (setAppList.size() > 4) {
                if(appsTmpBtn!= null) {
                    appsTmpBtn.setText(R.string.home);
                }
                btnApps.setText(R.string.home);
                
            }
        } else {
            btnApps.setText(R.string.apps);
            if(appsTmpBtn!= null) {
                appsTmpBtn.setText(R.string.apps);
            }
        }
        updateMainButtonLabels();
    }
    
    private void topButtonClick(boolean fromPhone, Class<?> cls) {
        // With advanced mode off, the Call button always opens AdvancedCarerViewActivity with the
        // from-phone flag. Otherwise cls opens, and it is flagged only when fromPhone is true.
        if (!defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true)&& fromPhone == true) {
            Intent intent = new Intent(getApplicationContext(), AdvancedCarerViewActivity.class);
            intent.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), cls);
            if (fromPhone == true) {
                intent.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", fromPhone);
            }
            startActivity(intent);
        }
    }
    
    private void updatePersistentStatusBar() {
        // if there are any messages in the ArrayList, change the status bar to the message
        if (persistentMessages.size() > 0) {
            if (currentlyDisplayedMessage != null && !currentlyDisplayedMessage.equals(persistentMessages.get(0))) {
                currentlyDisplayedMessage.priority = StatusBarMessage.MSG_PRIORITY_MINIMAL;
                displayStatusText(persistentMessages.get(0));
            }
        } else if (persistentMessages.size() <= 0) {
            hideStatusText();
        }
    }
    
    // Starting does nothing if the strobe is already running; stopping removes every pending step
    // and snaps the background back. llButtonRoot's background must be a TransitionDrawable. The
    // battery and no-signal paths share this strobe, so either one can stop it.
    private void animateBackground(boolean animate) {
        // we basically use the buttonRootAnimated boolean to determine if we should do a transition or not
        if (animate && !buttonRootAnimated) {
            // start the status bar animation
            buttonRootAnimated = true;
            buttonRootAnimRunnable.run();
        } else if (!animate) {
            // stop the status bar animation
            buttonRootAnimated = false;
            buttonRootHandler.removeCallbacksAndMessages(null);
            TransitionDrawable transition = (TransitionDrawable)llButtonRoot.getBackground();
            transition.resetTransition();
            buttonRootState = false;
        }
    }
    
    private void recalculateBatteryStatus(Intent batteryIntent) {
        // Missing extras read as -1, which gives -1/-1 = 1.0 and a full icon. Example: level 15
        // with scale 100 gives 0.15. Only BATTERY_STATUS_CHARGING counts as charging, so a full
        // battery on the charger does not.
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float percentage = ((float)level) / scale;
        boolean charging = false;
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                charging = true;
                break;
        }
        updateBatteryIcon(percentage, charging);
    }
    
    private void updateBatteryIcon(float percentage, boolean charging)
    {
        // While charging, the animation replaces the level icon, and it starts only if the window
        // has focus.
        batteryShouldAnimate = charging;

        if (batteryShouldAnimate) {
            ivBattery.setImageDrawable(batteryChargingAnim);
            if (gotFocus) {
                batteryChargingAnim.start();
            }
        } else {
            if (batteryChargingAnim != null) {
                batteryChargingAnim.stop();
            }
            boolean lowBat = false;
            // Below 0.20, the empty icon and an ALERT message with the rounded percentage appear;
            // 0.15 shows 15%. At 0.05 or less the strobe starts too. Above that, 0.20, 0.40, 0.60
            // and 0.80 mark bat_1 to bat_4. While the level is low, every battery broadcast
            // repeats the message and restarts its 15-second wait.
            if (percentage < 0.20f) {
                lowBat = true;
                if (percentage <= 0.05f) {
                    animateBackground(true);
                }

                ivBattery.setImageResource(R.drawable.bat_0);
                String perc = String.format("%.0f", Double.valueOf(percentage * 100.0));
                displayStatusText(getString(R.string.low_bat) + " (" + perc + "%)", StatusBarMessage.MSG_PRIORITY_ALERT, null);
            } else if (percentage < 0.40f) {
                ivBattery.setImageResource(R.drawable.bat_1);
            } else if (percentage < 0.60f) {
                ivBattery.setImageResource(R.drawable.bat_2);
            } else if (percentage < 0.80f) {
                ivBattery.setImageResource(R.drawable.bat_3);
            } else {
                ivBattery.setImageResource(R.drawable.bat_4);
            }
            // The strobe stops only once the level is back at 0.20 or more; between 0.05 and 0.20,
            // a strobe that is already running keeps going.
            if (!lowBat) {
                if (buttonRootAnimated) {
                    animateBackground(false);
                }
            }
        }
    }
    
    // Called from onCreate once the default preferences are loaded and before any view is bound;
    // it does nothing in this class.
    protected void setApplicationMode(SharedPreferences sp) { // can be overridden by subclasses
        
    }
    
    private boolean isStatusBarOverflowing() {
        // Before the first layout, getLayout is null and the text counts as not overflowing.
        boolean overflow = false;
        Layout tvInfoLayout = tvInfo.getLayout();
        if (tvInfoLayout != null) {
            int lines = tvInfoLayout.getLineCount();
            if (lines > 0 && tvInfoLayout.getEllipsisCount(lines - 1) > 0) {
                overflow = true;
            }
        }
        return overflow;
    }
    
    // Runs on dataUpdateHandler's thread every 30 seconds while the activity is alive.
    // refreshShownData is called once for each beacon entry whose title is not peers and once for
    // each heart-rate entry, so it can run several times per pass.
    private class UpdateShownDataRunnable implements Runnable {
        private WeakReference<Launcher2> ref;
        private Handler hand;
        public UpdateShownDataRunnable(Launcher2 activity, Handler h) {
            this.ref = new WeakReference<Launcher2>(activity);
            this.hand = h;
        }

        @Override
        public void run() {
            if (ref.get() != null) {
                final ArrayList<LauncherAppData> appData = ref.get().setAppList;
                Log.i(TAG, "checking database for step counter");
                for (LauncherAppData data: appData) {
                    if (data.packageName.equalsIgnoreCase("si.torvenia.senseview.serviceblebeacons") && !getResources().getString(data.btnTitle).equalsIgnoreCase("peers")){
                        ref.get().refreshShownData();
                    } else {
                        if(data.packageName.equalsIgnoreCase("si.torvenia.senseview.servicebleheartrate")) {
                            ref.get().refreshShownData();
                        }
                    }

                }                
                hand.postDelayed(this, MILLIS_30_SEC);
            }
        }
    }
    
    // Relabels each button bound to a sensor entry from stored data. The beacon entry titled peers
    // steps shows the steps for the sensor chosen in preferences, cast to int so 1234.9 shows
    // 1234. Heart rate shows getHr. The two other sensor services append the raw double, such as
    // 72.0. The text is stored in titleString as well as in the label.
    private void refreshShownData() {
        for (CombinedImageButton button : mainButtons) {
            if (button != null && button.getAppData() != null) {
                if (button.getAppData().packageName.equalsIgnoreCase("si.torvenia.senseview.serviceblebeacons") && getResources().getString(button.getAppData().btnTitle).equalsIgnoreCase("peers steps")) {            
                    SharedPreferences sharedPr = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String sensorName = sharedPr.getString(getString(R.string.preference_key_current_activepers_graph),getString(R.string.preference_default_activepers_graph));
    
                    double steps = SenseViewDatabaseFunctions.getData(sensorName);
                    button.getAppData().titleString = getResources().getString(R.string.steps_lable)+ (int) steps;
                    button.getTextView().setText(button.getAppData().titleString);
                  
                } else {
                    if(button.getAppData().packageName.equalsIgnoreCase("si.torvenia.senseview.servicebleheartrate")) {
                        int hr =  SenseViewDatabaseFunctions.getHr();
                        button.getAppData().titleString = getResources().getString(R.string.le_hr_lable)+ hr;
                        button.getTextView().setText(button.getAppData().titleString);               
                    } else {
                        if (button.getAppData().packageName.equalsIgnoreCase("si.torvenia.senseview.servicezephyr")) {
                            SharedPreferences sharedPr = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            String sensorName = sharedPr.getString(getString(R.string.preference_key_current_bh3_graph),getString(R.string.preference_default_bh3_graph));
       
                            double data = SenseViewDatabaseFunctions.getData(sensorName); 
                            button.getAppData().titleString = getResources().getString(R.string.bh3_lable)+ data;
                            button.getTextView().setText(button.getAppData().titleString);   
                        } else {
                            if(button.getAppData().packageName.equalsIgnoreCase("si.torvenia.senseview.servicemytech")) {
                                SharedPreferences sharedPr = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                String sensorName = sharedPr.getString(getString(R.string.preference_key_current_mytech_graph),getString(R.string.preference_default_mytech_graph));
                                 
                                double data = SenseViewDatabaseFunctions.getData(sensorName); 
                                button.getAppData().titleString = getResources().getString(R.string.mytech_lable)+ data;
                                button.getTextView().setText(button.getAppData().titleString);   
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Bound by displayApps to one entry and its list offset. The entry is captured at bind time,
    // so later list changes do not reach it until the page is redrawn.
    private class MainBtnClickListener implements View.OnClickListener {
        
        private WeakReference<Launcher2> launcherRef;
        private int index = -1;
        private LauncherAppData boundApp;
        
        public MainBtnClickListener(Launcher2 launcher, int index, LauncherAppData boundApp) {
            launcherRef = new WeakReference<Launcher2>(launcher);
            this.index = index;
            this.boundApp = boundApp;
        }
        
        @Override
        public void onClick(final View v) {
            Intent i;
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Dispatches on intentAction: exact and prefix matches are tested in order, and
                // anything unmatched is started as an implicit intent action.
                if (boundApp.intentAction.equals("Launcher2.call")) {
                    launcher.topButtonClick(true, AdvancedCarerViewActivity.class);
                } else if (boundApp.intentAction.equals("Launcher2.text")) {
                    // Converts a string-valued advanced-mode setting before it is read below.
                    checkPrefs();
                    if (launcher.defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true)) {
                        launcher.topButtonClick(false, MessageWriteAdvanced.class);
                    } else {
                        launcher.topButtonClick(false, MessagesWriteSimple.class);
                    }
                } else if (boundApp.intentAction.equals("Launcher2.locate")) {
                    // Locate and SOS need at least one contact; their request codes 350 and 150
                    // are matched in onActivityResult.
                    if (launcher.contactList.size() > 0) {
                        Intent startloc = new Intent(launcher.getApplicationContext(), SosLocationScreen.class);
                        startloc.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "Location");
                        launcher.startActivityForResult(startloc, 350);
                    } else {
                        launcher.createCustomToast(R.string.no_contacts_defined, Toast.LENGTH_LONG);
                    }
                } else if (boundApp.intentAction.equals("Launcher2.sos")) {
                    if (launcher.contactList.size() > 0) {
                        i = new Intent(launcher.getApplicationContext(), SosLocationScreen.class);
                        i.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS");
                        launcher.startActivityForResult(i, 150);
                    } else {
                        launcher.createCustomToast(R.string.no_contacts_defined, Toast.LENGTH_LONG);
                    }
                } else if (boundApp.intentAction.startsWith("Launcher2.selectedCall")) {
                    // Encoded as Launcher2.selectedCall:<number>. ACTION_CALL dials at once, and
                    // the formatted number is stored under custom_caller_outgoing_phone_num before
                    // the call starts.
                    final String[] num = boundApp.intentAction.split(":");
                    
                    final Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + num[1]));
                    final String formattedNumber = PhoneNumberUtils.formatNumber(num[1]);
                    launcher.defaultSharedPrefs.edit().putString("custom_caller_outgoing_phone_num", formattedNumber).commit();
                    
                    launcher.startActivity(intent);
                } else if (boundApp.intentAction.equals("Launcher2.add_app")) {
                    i = new Intent(launcher, AppSelectionActivity.class);
                    // The button's own list offset becomes the insert position when the selection
                    // returns.
                    i.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", index);
                    launcher.startActivityForResult(i, AppSelectionActivity.REQUEST_SELECT_APP);
                } else if (boundApp.intentAction.startsWith("Launcher2.outer_approved_app")) {
                    final String[] startApp = boundApp.intentAction.split(":");
                    final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(startApp[1]);
                    if (launchIntent != null) {
                        launcher.startActivity(launchIntent);
                    } else {
                        launcher.createCustomToast("APP NOT INSTALLED!", Toast.LENGTH_SHORT);
                    }
                } else if (boundApp.intentAction.equals("Launcher2.applications")) {
                    // The same paging as the apps button in onCreate.
                    if (setAppListIndex+mainButtons.length < setAppList.size()) {
                        setAppListIndex = setAppListIndex+mainButtons.length;
                        
                    } else {
                        setAppListIndex = 0;
                        ((Button)v).setText(R.string.apps);
                    }
                    clearBtns();
                    displayApps(setAppListIndex);
                } else if (boundApp.intentAction.startsWith("si.torvenia.senseview.serviceblebeacons.START")) {
                    // A beacon entry titled peers acts as an SOS button; other beacon entries open
                    // the peers graph.
                    if(getResources().getString(boundApp.btnTitle).equalsIgnoreCase("peers")) {
                        if (launcher.contactList.size() > 0) {
                            Intent inte = new Intent(launcher.getApplicationContext(), SosLocationScreen.class);
                            inte.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS");
                            launcher.startActivityForResult(inte, 150);
                        } else {
                            launcher.createCustomToast(R.string.no_contacts_defined, Toast.LENGTH_LONG);
                        }
                    } else {
                        Intent inte = new Intent(launcher.getApplicationContext(), SenseViewGraphPeers.class);
                        launcher.startActivity(inte);
                    }
                } else if (boundApp.intentAction.startsWith("si.torvenia.senseview.servicebleheartrate.START")) {
                    // show the heart rate graph
                    final Intent inte = new Intent(launcher.getApplicationContext(), SenseViewGraphHR.class);
                    launcher.startActivity(inte);
                } else if (boundApp.intentAction.startsWith("Launcher2.profile")) {

                    // Cycles 0, 1, 2 and back to 0: normal, then vibrate, then mute.
                    int profile = getCurrentProfile() + 1;
                    if (profile >= 3) {
                        profile = 0;
                    }
                    setCurrentProfile(profile);
                } else if (boundApp.intentAction.startsWith("Launcher2.wifi")) {

                    WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
                    // setWifiEnabled inverts the current state. On success the icon refreshes and
                    // the toast flag is set; WifiStateReceiver shows the toast only when the
                    // enabled state arrives.
                    boolean success = wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
                    if (success) {
                        updateWifiStatusIcon();
                        displayWifiEnabledToast = true;
                    }
                } else if (boundApp.intentAction.startsWith("Launcher2.bluetooth")) {

                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // enable and disable are asynchronous, so BluetoothStateReceiver updates the
                    // icon when the state broadcast arrives.
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                        displayBluetoothEnabledToast = false;
                    } else {
                        bluetoothAdapter.enable();
                        displayBluetoothEnabledToast = true;
                    }
                } else {
                    try {
                        // Falls back to using intentAction as an implicit intent; if no activity
                        // matches, a toast appears.
                        i = new Intent(boundApp.intentAction);
                        launcher.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        launcher.createCustomToast("APP NOT INSTALLED!", Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }
    
    // Relays a click on the strip to the action stored on the current message.
    private static class OnStatusBarClickListener implements android.view.View.OnClickListener {
        
        private Runnable runnable;
        
        public OnStatusBarClickListener(Runnable r) {
            runnable = r;
        }
        
        @Override
        public void onClick(View v) {
            runnable.run();
        }
        
    }
    
    // Opens ExitScreen in full-display mode with the strip's current text, which is the
    // upper-cased copy.
    private static class DisplayFullTextRunnable implements Runnable {
        
        private WeakReference<Launcher2> launcherRef;
        
        public DisplayFullTextRunnable(Launcher2 launcher) {
            launcherRef = new WeakReference<Launcher2>(launcher);
        }
        
        @Override
        public void run() {
            final Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                final Intent i = new Intent(launcher, ExitScreen.class);
                i.putExtra(ExitScreen.EXTRA_ACTIVITY_TYPE, ExitScreen.TYPE_DISPLAY_FULL);
                i.putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, launcher.tvInfo.getText().toString());
                launcher.startActivity(i);
            }            
        }
        
    }
    
    // One class serves both the sent and the delivered actions; the sent flag picks the strings,
    // and RESULT_OK from the sender's result code means success. Critical priority lets the report
    // replace any other message.
    private static class SentDeliveredReceiver extends BroadcastReceiver {
        
        private WeakReference<Launcher2> launcherRef;
        private boolean sent;
        
        public SentDeliveredReceiver(Launcher2 launcher, boolean sent) {
            launcherRef = new WeakReference<Launcher2>(launcher);
            this.sent = sent;
        }
        
        @Override
        public void onReceive(Context context, Intent batteryIntent) {
            final Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                if (sent){
                    if (getResultCode() == Activity.RESULT_OK) {
                        launcher.displayStatusText(R.string.sms_sent, StatusBarMessage.MSG_PRIORITY_CRITICAL, null);
                    } else {
                        launcher.displayStatusText(R.string.sms_not_sent, StatusBarMessage.MSG_PRIORITY_CRITICAL, null);
                    }
                } else {
                    if (getResultCode() == Activity.RESULT_OK) {
                        launcher.displayStatusText(R.string.sms_delivered, StatusBarMessage.MSG_PRIORITY_CRITICAL, null);
                    } else {
                        launcher.displayStatusText(R.string.sms_not_delivered, StatusBarMessage.MSG_PRIORITY_CRITICAL, null);
                    }
                }
            }
        }
    }
    
    private static class SmsReceivedReceiver extends SmsAbstractReceiver {
        
        private String message;
        private WeakReference<Launcher2> launcherRef;
        
        public SmsReceivedReceiver(Launcher2 launcher) {
            launcherRef = new WeakReference<Launcher2>(launcher);
        }
        
        @Override
        public boolean parseTextMessages(SmsMessage[] messages) {
            boolean execute = false;
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                for (SmsMessage msg : messages) {
                    Log.i("SimplePhone", "msg num: " + msg.getOriginatingAddress()+", body: " + msg.getMessageBody());
                    if(msg.getMessageBody().toLowerCase().equals("active") || msg.getMessageBody().toLowerCase().equals("inactive")) {
                        Log.i("SimplePhone", "msg body contains active or inactive");

                        for(Contact c : launcher.contactList) {
                            if(PhoneNumberUtils.compare(c.getNumber(), msg.getOriginatingAddress())) {
                                if(msg.getMessageBody().toLowerCase().equals("active")) {
                                    c.setActive(true);
                                } else if(msg.getMessageBody().toLowerCase().equals("inactive")) {
                                    c.setActive(false);
                                }
                                launcher.showCarers();
                                Log.i("SimplePhone", "execute = false");
                                execute = false;
                            }
                        }
                        
                    } else {
                        message = launcher.getString(R.string.sms_from) + SimpleUtil.getContactNameFromNumber(getOnReceiveContext(), msg.getOriginatingAddress(), true) + "\n" + msg.getMessageBody();
                        Log.i("SimplePhone", "execute = true");
                        execute = true;
                    }
                }
                Log.i("SimplePhone", "return: " + execute);
            } else {
                Log.i("SimplePhone", "execute = false");
            }
            return execute;
        }
        @Override
        public void execute() {
            Log.i("SimplePhone", "running execute()...");

            // Shows the saved text as a persistent INFO message of the unread-text type. A newer
            // one replaces it, and clicking it opens MessagesRead.
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                StatusBarMessage msg = new StatusBarMessage(message, StatusBarMessage.MSG_PRIORITY_INFO, new RemoveMsgRunnable(launcherRef, MessagesRead.class), true);
                msg.setPersistenceType(StatusBarMessage.PERSISTENCE_TYPE_UNREAD_TEXT);
                launcher.displayStatusText(msg);
            }
        }
    }
    
    private class WifiStateReceiver extends BroadcastReceiver {
        
        private WeakReference<Launcher2> launcherRef;
        
        public WifiStateReceiver(Launcher2 launcher) {
            launcherRef = new WeakReference<Launcher2>(launcher);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                // Broadcasts without a state are ignored. Every other state refreshes the icon,
                // and only the enabled state shows the pending toast.
                final int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (newState != -1) {
                    updateWifiStatusIcon();
                    if (newState == WifiManager.WIFI_STATE_ENABLED && displayWifiEnabledToast) {
                        createCustomToast(R.string.wifi_enabled, Toast.LENGTH_SHORT);
                        displayWifiEnabledToast = false;
                    }
                }
            }
        }
    }
    
    private class BluetoothStateReceiver extends BroadcastReceiver {
        
        private WeakReference<Launcher2> launcherRef;
        
        public BluetoothStateReceiver(Launcher2 launcher) {
            launcherRef = new WeakReference<Launcher2>(launcher);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                // The toast appears only for STATE_ON after the launcher's own toggle; the icon is
                // refreshed for every state.
                final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (newState == BluetoothAdapter.STATE_ON && displayBluetoothEnabledToast) {
                    createCustomToast(R.string.bluetooth_enabled, Toast.LENGTH_SHORT);
                    displayBluetoothEnabledToast = false;
                }
                updateBluetoothStatusIcon();
            }
            
        }
    }
    
    private static class ProximitySensorEventListener implements SensorEventListener {
        
        public ProximitySensorEventListener(Launcher2 launcher) {
            
        }
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        
        @Override
        public void onSensorChanged(SensorEvent event) {
        }
        
    }
    
    // ACTION_BATTERY_CHANGED is sticky, so registering in onResume delivers the current state at
    // once, and the icon is set without waiting for a change.
    private static class BatteryReceiver extends BroadcastReceiver {
        
        private WeakReference<Launcher2> launcherRef;
        
        public BatteryReceiver(Launcher2 launcher) {
            launcherRef = new WeakReference<Launcher2>(launcher);
        }
        
        @Override
        public void onReceive(Context context, Intent batteryIntent) {
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                launcher.recalculateBatteryStatus(batteryIntent);
            }
        }
    }
    
    private static class NetworkReceiver extends BroadcastReceiver {
        private WeakReference<Launcher2> launcherRef;
        
        public NetworkReceiver(Launcher2 launcher) {
            launcherRef = new WeakReference<Launcher2>(launcher);
        }
        
        @Override
        public void onReceive(final Context context, final Intent networkIntent) {
            final Launcher2 launcher = launcherRef.get();
            Log.d("Launcher2.NetworkReceiver", "received something!");
            if (networkIntent != null) {
                Log.d("Launcher2.NetworkReceiver", "intent action: " + networkIntent.getAction());
            }
            if (launcher != null) {

                // Any connectivity or Wi-Fi change discards the weather view. If the page has no
                // weather button, a new view is built and location updates are requested again;
                // registering the same listener again replaces its earlier request.
                if (launcher.weather != null) {
                    launcher.weather.clearWeather();
                }
                
                if (launcher.isWeatherMainButton == false) {
                    launcher.weather = new Weather(launcher.weatherLayout, launcher);
                    
                    if (LocationManager.NETWORK_PROVIDER != null && launcher.WeatherLocationListener != null) {
                        launcher.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                                launcher.WeatherLocationListener);
                    }
                }
            }
        }
    }
    
    private static class UpdatePersistentRunnable implements Runnable {
        
        private WeakReference<Launcher2> launcherRef;
        
        /**
         * PersistentRunnable runs this on the UI thread when a message's wait ends.
         */
        public UpdatePersistentRunnable(WeakReference<Launcher2> launcherRef) {
            this.launcherRef = launcherRef;
        }
        
        @Override
        public void run() {
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                launcher.updatePersistentStatusBar();
            }
        }
        
    }
    
    private static class RemoveMsgRunnable implements Runnable {
        
        private WeakReference<Launcher2> launcherRef;
        private Class<?> cls;
        
        public RemoveMsgRunnable(WeakReference<Launcher2> launcherRef, Class<?> cls) {
            this.launcherRef = launcherRef;
            this.cls = cls;
        }
        
        @Override
        public void run() {
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                // Always removes the unread-text entry, whichever message was clicked, then opens
                // cls with missedCalls set and the sms status extra.
                boolean success = launcher.removePersistentMessage(StatusBarMessage.PERSISTENCE_TYPE_UNREAD_TEXT);
                if (success) {
                    launcher.updatePersistentStatusBar();
                }
                final Intent intent = new Intent(launcher.getApplicationContext(), cls);
                intent.putExtra("missedCalls", true);
                intent.putExtra(ReadMessagesTab.EXTRA_STATUS, "sms");
                launcher.startActivity(intent);
            }
        }
        
    }
    
    // A mutable holder. priority (0 to 3) orders messages, runnable is the click action, and
    // persistenceType (500 to 503) names the slot a persistent message occupies in
    // persistentMessages.
    private static class StatusBarMessage {
        
        public static final int PERSISTENCE_TYPE_NONE = 500;
        public static final int PERSISTENCE_TYPE_UNREAD_TEXT = 501;
        public static final int PERSISTENCE_TYPE_UNANSWERED_CALLS = 502;
        public static final int PERSISTENCE_TYPE_UNREAD_MULTIPLE_MESSAGES = 503;
        
        public static final int MSG_PRIORITY_MINIMAL = 0;
        public static final int MSG_PRIORITY_INFO = 1;
        public static final int MSG_PRIORITY_ALERT = 2;
        public static final int MSG_PRIORITY_CRITICAL = 3;
        
        // this variable is used to determine the importance of the message itself
        public int priority;
        
        public CharSequence text;
        public Runnable runnable;
        
        public boolean persistent;
        
        // this variable is used to identify the type of the persistent data, so we can overwrite it
        public int persistenceType;
        
        public StatusBarMessage(CharSequence text, int priority, Runnable runnable, boolean persistent) {
            this.text = text;
            this.priority = priority;
            this.runnable = runnable;
            this.persistent = persistent;
            if (persistent) {
                persistenceType = PERSISTENCE_TYPE_NONE; // init with no specific type, the caller should specify later
                // by calling setPersistenceType
            }
        }
        
        /**
         * Ignored for non-persistent messages, so they keep type 0.
         */
        public void setPersistenceType(int persistenceType) {
            if (persistent) {
                this.persistenceType = persistenceType;
            }
        }
        
        @Override
        public String toString() {
            return "priority " + priority + " persistent " + persistent + " type " + persistenceType;
        }
        
    }
    
    // Runs on a scheduler thread when a message's 15 seconds end, and posts
    // UpdatePersistentRunnable to the UI thread because the update touches views.
    private static class PersistentRunnable implements Runnable {
        
        private final WeakReference<Launcher2> launcherRef;
        
        public PersistentRunnable(Launcher2 activity) {
            launcherRef = new WeakReference<Launcher2>(activity);
        }
        
        @Override
        public void run() {
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                launcher.runOnUiThread(new UpdatePersistentRunnable(launcherRef));
            }
        }
        
    }
    
    // Runs on a scheduler thread every 2 seconds and posts the icon update to the UI thread.
    private static class WifiUpdateRunnable implements Runnable {
        
        private final WeakReference<Launcher2> launcherRef;
        
        public WifiUpdateRunnable(Launcher2 activity) {
            launcherRef = new WeakReference<Launcher2>(activity);
        }
        
        @Override
        public void run() {
            final Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                launcher.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        launcher.updateWifiStatusIcon();
                    }
                });
            }
        }
        
    }
    
    // Example: at 0 s the background starts forward and the state becomes true; at 1 s it
    // reverses; at 2 s it goes forward again. This continues until animateBackground(false)
    // removes the pending post.
    private static class ButtonRootAnimRunnable implements Runnable {
        
        private WeakReference<Launcher2> launcherRef;
        
        public ButtonRootAnimRunnable(Launcher2 launcher) {
            launcherRef = new WeakReference<Launcher2>(launcher);
        }
        
        @Override
        public void run() {
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                TransitionDrawable transition = (TransitionDrawable)launcher.llButtonRoot.getBackground();
                if (!launcher.buttonRootState) {
                    launcher.buttonRootState = true;
                    transition.startTransition(DEFAULT_STROBE_TIME);
                } else {
                    launcher.buttonRootState = false;
                    transition.reverseTransition(DEFAULT_STROBE_TIME);
                }
                launcher.buttonRootHandler.postDelayed(launcher.buttonRootAnimRunnable, DEFAULT_STROBE_TIME);
            }
        }
    }
    
    private static class MyPhoneStateListener extends PhoneStateListener {
        
        private WeakReference<Launcher2> launcherRef;
        
        public MyPhoneStateListener(Launcher2 launcher) {
            launcherRef = new WeakReference<Launcher2>(launcher);
        }
        
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                // OFFHOOK sets inCall and falls through to the ringing case. Both ringing and an
                // active call therefore turn the speaker on and set the voice-call stream to its
                // maximum, unless the speakerphone setting is off.
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        launcher.inCall = true;
                        //$FALL-THROUGH$
                    case TelephonyManager.CALL_STATE_RINGING:
                        // The setting is stored under its bare key, and it defaults to true.
                        if (launcher.defaultSharedPrefs.getBoolean(launcher.getString(R.string.preference_key_settings_speakerphone), true)) {
                            launcher.audioManager.setSpeakerphoneOn(true);
                            launcher.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                                    launcher.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // The end of a call is reported only after an off-hook state; a call that
                        // rang and was not picked up shows nothing.
                        if (launcher.inCall) {
                            launcher.inCall = false;
                            launcher.displayStatusText(R.string.end_call, StatusBarMessage.MSG_PRIORITY_CRITICAL, null);
                        }
                        break;
                    
                }
            }
        }
        
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Launcher2 launcher = launcherRef.get();
            if (launcher != null) {
                // Only GSM readings are handled. getGsmSignalStrength is an ASU value from 0 to
                // 31, or 99 when unknown; in that case the tenth space-separated token of
                // toString, minus its first character, is tried instead.
                if (signalStrength.isGsm()) {
                    int strength = signalStrength.getGsmSignalStrength();
                    if (strength == 99) {
                        // fall back to parsing the strength from the string form
                        String[] GalaxyS2Signal = signalStrength.toString().split(" ");
                        try {
                            strength = Integer.parseInt(GalaxyS2Signal[9].substring(1));
                        } catch (RuntimeException e) {
                            // token layout differs on this device; keep the unknown value
                        }
                    }
                    // 0 or 99 means no signal: icon, swap timer, strobe, ALERT message and
                    // no-network text. 1 to 4, such as 3, is weak: icon and swap timer. 5 and up,
                    // such as 12: the timer and strobe stop, and only the battery icon stays.
                    if (strength == 0 || strength == 99) {  //a 99 for the signal strength means UNKNOWN_SIGNAL_STRENGTH
                        // no signal
                        launcher.ivSignal.setImageResource(R.drawable.sig1);
                        launcher.swapSingalBatteryTimer.start();
                        launcher.animateBackground(true);
                        launcher.displayStatusText(launcher.getString(R.string.signal), StatusBarMessage.MSG_PRIORITY_ALERT, null);
                        launcher.tvOperater.setText(R.string.no_network);
                    } else if (strength > 0 && strength < 5) {
                        launcher.ivSignal.setImageResource(R.drawable.sig2);
                        launcher.swapSingalBatteryTimer.start();
                        String carrierName = launcher.telephonyManager.getNetworkOperatorName();
                        if (carrierName != null && !carrierName.equals("")) {

                            launcher.tvOperater.setText(carrierName);
                        }
                    } else {
                        launcher.swapSingalBatteryTimer.cancel();
                        launcher.animateBackground(false);
                        launcher.ivBattery.setVisibility(View.VISIBLE);
                        launcher.ivSignal.setVisibility(View.GONE);
                        String carrierName = launcher.telephonyManager.getNetworkOperatorName();
                        if (carrierName != null && !carrierName.equals("")) {
                            launcher.tvOperater.setText(carrierName);
                        }
                    }
                }
            }
        }
    }
    // Each 3-second countdown ends by swapping the icons and starting again. With showSignal
    // false, the first end shows the battery and sets the flag to true, the next shows the signal,
    // and so on until cancel.
    private class SwapSingalBattery extends CountDownTimer {
        
        public SwapSingalBattery(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onFinish() {
            if (showSignal) {
                ivBattery.setVisibility(View.GONE);
                ivSignal.setVisibility(View.VISIBLE);
                showSignal = false;
            } else {
                ivBattery.setVisibility(View.VISIBLE);
                ivSignal.setVisibility(View.GONE);
                showSignal = true;
            }
            
            start();
            
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    
    // The same conversion as in onResume, run before the text button reads the advanced-mode flag.
    private void checkPrefs(){
        try{
            // migrate a string-valued preference to a boolean
            defaultSharedPrefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode) ,true);
        }catch(ClassCastException ex){
            String val = defaultSharedPrefs.getString(getString(R.string.preference_key_settings_advanced_mode), "1");
            Log.e("exception", "it works " + val);
            defaultSharedPrefs.edit().remove(getString(R.string.preference_key_settings_advanced_mode)).commit();
            if(val.equals("1")) {
                defaultSharedPrefs.edit().putBoolean(getString(R.string.preference_key_settings_advanced_mode), true).commit();
            }else if (val.equals("0")) {
                defaultSharedPrefs.edit().putBoolean(getString(R.string.preference_key_settings_advanced_mode), false).commit();
            }
        }
    }
    
    private String getProfileName(int profile) {
        String name = null;
        switch (profile) {
            case 0:
                name = getString(R.string.profile_type_normal);
                break;
            case 1:
                name = getString(R.string.profile_type_vibrate);
                break;
            case 2:
                name = getString(R.string.profile_type_mute);
                break;
        }
        return name;
    }
    
    // profiles: 0 = normal, 1 = vibrate, 2 = mute
    private int getCurrentProfile() {
        // A stored -1 means no profile yet. If the stored profile disagrees with the system
        // ringer, the ringer wins: stored 1 with a normal ringer gives 0. Nothing is written here;
        // setCurrentProfile does that.
        int profile = defaultSharedPrefs.getInt(getString(R.string.preference_key_current_profile), -1);

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);


        boolean sameAsSystemRinger = (profile == 2 && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) ||
                (profile == 1 && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) ||
                (profile == 0 && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);

        if (profile == -1 || !sameAsSystemRinger) {
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    profile = 2;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    profile = 1;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    profile = 0;
                    break;
            }
        }
        return profile;
    }
    
    private void setCurrentProfile(int profile) {
        // The value is stored as given; only 0, 1 and 2 change the icon and the ringer mode.
        defaultSharedPrefs.edit().putInt(getString(R.string.preference_key_current_profile), profile).commit();
        
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        switch (profile) {
            case 0:
                ivProfile.setImageResource(R.drawable.profile_pic_speaker);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
            case 1:
                ivProfile.setImageResource(R.drawable.profile_pic_vibrate);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;
            case 2:
                ivProfile.setImageResource(R.drawable.profile_pic_mute);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume key presses are consumed and do nothing on the launcher; the menu key opens the
        // menu or the password screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // volume keys are consumed on the launcher
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return openMenuSecureLauncher();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
        Log.d("SimplePhone", "onBackPressed Launcher2");
        // Back never finishes the launcher; it opens the menu path instead.
        openMenuSecureLauncher();
        return;
    }
    
    private boolean openMenuSecureLauncher() {
        // Both targets are implicit actions named from the package:
        // <package>.PasswordInputActivity when password protection is on, otherwise
        // <package>.Menu, each with exit_btn set. The request code matches none of those handled
        // in onActivityResult. Returns true so the menu key counts as handled.
        if (defaultSharedPrefs.getBoolean("password_protection_on_off", false)) {
            Intent i = new Intent(getApplicationContext().getPackageName() + ".PasswordInputActivity");
            i.putExtra("me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT", true);
            i.putExtra("exit_btn", true);
            startActivityForResult(i, 268435456);
            Log.e("menu", "finish launcher");
        } else {
            Intent i = new Intent(getApplicationContext().getPackageName() + ".Menu");
            i.putExtra("exit_btn", true);
            startActivityForResult(i, 268435456);
        }
        return true;
    }
}
