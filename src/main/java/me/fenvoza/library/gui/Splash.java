/*
 * Shows a timed splash screen, then hands off to the next screen. onCreate reads any
 * ForceResetExtra flag, starts an external messaging service, seeds first-run preferences, builds
 * the layout for the current orientation and posts runnable one second later. runnable reveals the
 * hidden text and posts runnable2 a second after that, which finishes the activity and starts the
 * promotion screen, the quick start screen or the package's START action. A touch takes the same
 * route at once. The active flag and the shared handler keep these paths from navigating twice,
 * and an orientation change restarts the activity.
 */
package me.fenvoza.library.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Locale;

import me.fenvoza.library.core.SilentAutoUpdate;

import org.acra.ErrorReporter;

import si.torvenia.library.mobilisuperlibrary.R;

public class Splash extends Activity {

	/**
	 * Gate for both delayed runnables; once it is cleared, any runnable still queued does nothing.
	 */
	protected boolean active = true;
	protected int splashTime = 3000;
	private TextView ground;
	private TextView simple;
	private TextView appVersion;
	private TextView link;
	private TextView appName;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread and
	 * may touch views.
	 */
	private Handler handler = new Handler();
	private SharedPreferences sharedP;
	private int config;
	/**
	 * While false, showApp leaves simple at its layout's initial visibility.
	 */
	private boolean show = false;
	private boolean quickStart = true;
	/**
	 * Together with quickStart, decides whether the quick start screen or the START action follows
	 * when the promotion is not due.
	 */
	private boolean firstStart=true;
	
	public boolean forceReset=false;

	/**
	 * First stage, one second after onCreate. The finally block posts runnable2 even when showApp
	 * throws, so navigation still happens about 2000 ms (1000 + 1000) after onCreate.
	 */
	public Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				if (active) {
					showApp();
				}
			} catch (Exception ex) {
				Log.e("Runnable", ex.toString());
			} finally {
				if (active) {
					handler.postDelayed(runnable2, 1000);
				}
			}
		}
	};

	/**
	 * Chooses the next screen. The promotion comes first while its hide flag is false. Otherwise
	 * QuickStartActivity runs when both firstStart and quickStart are true, and in every other
	 * case an implicit intent is sent whose action is the package name plus ".START" (package
	 * "a.b" gives "a.b.START"). ForceResetExtra is passed on only when it was received.
	 */
	private Runnable runnable2 = new Runnable() {
		@Override
		public void run() {
			if (active) {
				finish();

				if (!sharedP
						.getBoolean(".HideSenseViewPromotionNextTime", false)) {
					Intent in1 = new Intent(getApplicationContext(),
							SensViewPromotion.class);
					startActivity(in1);
				} else {
					if(firstStart){
						if (quickStart) {
							Intent in = new Intent(getApplicationContext(),
									QuickStartActivity.class);
							if(forceReset)
								in.putExtra("ForceResetExtra", true);
							startActivity(in);
						} else {
							Intent in = new Intent(getApplicationContext()
									.getPackageName() + ".START");
							if(forceReset)
								in.putExtra("ForceResetExtra", true);
							startActivity(in);
						}
					}else{
						Intent in = new Intent(getApplicationContext()
								.getPackageName() + ".START");
						if(forceReset)
							in.putExtra("ForceResetExtra", true);
						startActivity(in);
					}
				}
			}
		}
	};

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		sharedP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// A launch carrying ForceResetExtra=true sets forceReset, which every later navigation
		// intent forwards.
		Intent intent=getIntent();
		if(intent!=null)
			if(intent.getBooleanExtra("ForceResetExtra", false))
				forceReset=true;
		// Start the external MQTT messaging service
		try{
			// The topic comes from the stored user name preference and is empty when that key is
			// absent. Any exception while building or starting the service is logged and ignored,
			// so the splash still runs.
			Intent iMQTT = new Intent();
			iMQTT.setClassName(
			     "si.senlab.mqttservice",
			     "si.senlab.mqttservice.MQTTService");
			defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
			String topic=defaultSharedPrefs.getString("me.fenvoza.simplephone.library.rabbit.username", "");
			iMQTT.putExtra("topic", topic);
			iMQTT.putExtra("server", "tcp://broker.example:1883");  
			iMQTT.putExtra("broadcastReceiver", "me.fenvoza.simplephone.library.messaging.receiver");
			iMQTT.putExtra("onlineStatusReceiver", "me.fenvoza.simplephone.library.messaging.status.receiver");		
			startService(iMQTT);
		}
		catch (Exception ex){
			Log.w("RabbitService", "exception");
			ex.printStackTrace();
		}
		// Written only when absent, so a value stored later is kept. The default is false (show
		// the promotion) only for the "me.fenvoza.btsignal" package.
		if (!sharedP.contains(".HideSenseViewPromotionNextTime")) {
			sharedP.edit()
					.putBoolean(
							".HideSenseViewPromotionNextTime",
							!getPackageName().equals(
									"me.fenvoza.btsignal")).commit();
		}
		ErrorReporter.getInstance().putCustomData("Mode:",
				getApplicationContext().getPackageName());
		// The boolean returned for this package name decides whether first-run navigation goes to
		// QuickStartActivity.
		quickStart = QuickStartActivity.setTransl(getApplicationContext()
				.getPackageName());
		// Runs only on the very first start: it stores the first-start flag and seeds locale-based
		// defaults, so values the user changes later are not overwritten.
		if (!sharedP.contains("app_first_start")) {// Check if the preference key
										// exists
			sharedP.edit().putBoolean("app_first_start", true).commit(); // save
																// the boolean
																// in
																// SharedPreferences
			firstStart=true;
			Locale locale = Locale.getDefault();
			// A device whose ISO3 country is "USA" gets temperature_on_off false; every other
			// country gets true.
			if (locale.getISO3Country().equals("USA")) {
				sharedP.edit().putBoolean("temperature_on_off", false)
						.commit();
			} else {
				sharedP.edit().putBoolean("temperature_on_off", true)
						.commit();
			}
			
			// Japan, China and Korea store show_keyboard true; elsewhere the stored value comes
			// from a boolean resource.
			if( (locale.getISO3Country().equals("JPN")) || (locale.getISO3Country().equals("CHN")) || (locale.getISO3Country().equals("KOR")))
			{
				sharedP.edit().putBoolean("me.fenvoza.simplephonelibrary.show_keyboard", true).commit();
			}
			else
			{
				sharedP.edit()
						.putBoolean("me.fenvoza.simplephonelibrary.show_keyboard", getResources().getBoolean(R.bool.preference_default_show_keyboard))
						.commit();
			}
			
		} else {
			// Later runs read the stored flag, so firstStart stays true unless false has been
			// stored under that key.
			firstStart=sharedP.getBoolean("app_first_start", false);
		}

		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/yanonekaffeesatz.ttf");
		Typeface face_bold = Typeface.createFromAsset(getAssets(),
				"fonts/yanonekaffeesatz-bold.ttf");

		// The layout set above is replaced here. For an orientation that is neither landscape nor
		// portrait it stays, and simple remains null, which the check below allows for.
		config = getResources().getConfiguration().orientation;
		if (config == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.splashl);

			simple = (TextView) findViewById(R.id.simple);
			simple.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		} else if (config == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.splash);
			simple = (TextView) findViewById(R.id.simple);
			simple.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		}

		if (simple != null) {
			if (face_bold != null) {
				simple.setTypeface(face_bold);
			}
		}

		appName = (TextView) findViewById(R.id.appName);
		appName.setTypeface(face_bold);
		appName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 52);

		ground = (TextView) findViewById(R.id.groundedTV);
		ground.setText(R.string.app_title);
		ground.setTypeface(face_bold);
		ground.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
		appName.setText(R.string.app_name);
		appVersion = (TextView) findViewById(R.id.appVersion);
		appVersion.setTypeface(face_bold);
		appVersion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		link = (TextView) findViewById(R.id.link);
		// Only this one package swaps in a different link text. Linkify runs afterwards, so links
		// are found in the final text.
		if (getApplicationContext().getPackageName().equals(
				"me.fenvoza.simplephone")) {
			link.setText(getResources().getText(R.string.qs11_2));
		}
		link.setTypeface(face);
		link.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
		Linkify.addLinks(link, Linkify.ALL);
		link.setLinkTextColor(getResources().getColor(R.color.splash_color));

		try {
			PackageInfo pInfo;
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Version name is expected as "<prefix>:<version>"
			String[] s = pInfo.versionName.split(":");
			// For a version name of "x:2.1" the label becomes "v2.1". Without a colon, or when the
			// package is not found, the layout's own text is kept.
			if (s.length > 1)
				appVersion.setText("v" + s[1]);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Starts the two-stage timer described at runnable.
		handler.postDelayed(runnable, 1000);

	}

	/**
	 * Drops both pending runnables so this instance cannot navigate, then finishes and starts a
	 * fresh Splash that builds the layout for the new orientation. The new intent carries no
	 * extras, so ForceResetExtra is not passed on to the new instance.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		config = getResources().getConfiguration().orientation;
		handler.removeCallbacks(runnable);
		handler.removeCallbacks(runnable2);

		if (config == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.splashl);
            finish();
            Intent in=new Intent(getApplicationContext(),
        			Splash.class);
            startActivity(in);
		} else if (config == Configuration.ORIENTATION_PORTRAIT) {
			finish();
			setContentView(R.layout.splash);
			Intent in=new Intent(getApplicationContext(),
        			Splash.class);
            startActivity(in);
		}

	}

	/**
	 * Back is ignored, so the splash is left only through the timer or a touch.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Reveals the title and the link; simple is shown only when show is true.
	 */
	private void showApp() {
		if (show) {
			simple.setVisibility(View.VISIBLE);
		}
		ground.setVisibility(View.VISIBLE);
		link.setVisibility(View.VISIBLE);
	}

	/**
	 * The same default preferences as sharedP, assigned in onCreate to read the messaging topic.
	 */
	private SharedPreferences defaultSharedPrefs;
	SilentAutoUpdate sau;

	/**
	 * Consumes every touch event, but only ACTION_DOWN navigates.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Cleared before finishing so the pending runnables become no-ops and navigation
			// happens only once. Like runnable2, this path passes ForceResetExtra only when received.
			active = false;
			finish();

			if (!sharedP.getBoolean(".HideSenseViewPromotionNextTime", false)) {
				Intent in1 = new Intent(getApplicationContext(),
						SensViewPromotion.class);
				startActivity(in1);
			} else {
				if(firstStart){
					if (quickStart) {
						Intent in = new Intent(getApplicationContext(),
								QuickStartActivity.class);
						if(forceReset)
							in.putExtra("ForceResetExtra", true);
						startActivity(in);
					} else {
						Intent in = new Intent(getApplicationContext().getPackageName()
								+ ".START");
						if(forceReset)
							in.putExtra("ForceResetExtra", true);
						startActivity(in);
					}
				} else {
					Intent in = new Intent(getApplicationContext().getPackageName()
							+ ".START");
					if(forceReset)
						in.putExtra("ForceResetExtra", true);
					startActivity(in);
				}
			}
		}
		return true;
	}

}
