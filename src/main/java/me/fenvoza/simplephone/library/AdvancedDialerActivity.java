/*
 * A dialer screen builds a phone number from twelve on-screen keys. It then either places a call
 * or, when the launching intent carries an SMS text extra, sends that text to the number or hands
 * the number to a messaging screen. onCreate picks the mode from the intent extras, which are the
 * text extra and an optional SOS/LOCATE/SMS screen marker. It also restores the number and wires
 * static listener classes that reach the activity only through weak references. All edits go
 * through addSymbol and deleteSymbol, which splice text at the cursor. The proximity listener is
 * registered in onResume and removed in onPause; the number is saved on back and cleared after a
 * send.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AdvancedDialerActivity extends SimplePhoneActivity {
	private EditText etPhoneNumber;
	private ImageButton btnCall, btnDel, btnBck;
	private Button[] btnDialButtons;

	private SharedPreferences defaultSharedPrefs;

	private SimpleHeader header;

	private SensorManager sensorManager;
	private Sensor sensorProximity;
	private SensorEventListener sensorEventListener;

	/**
	 * Screen marker from the intent extra. It becomes null when the extra is absent, so every
	 * later check either tests for null or calls equals on a literal. The values acted on are
	 * "SOS", "LOCATE" and "SMS".
	 */
	private String sosScreen = "";

	private SharedPreferences contactandMsgSharedPrefs;

	/**
	 * Read from "show_help" (default true) and passed to SimpleUtil.setHelp for the long-press
	 * help on the back and call buttons.
	 */
	private boolean showHelp = true;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialer);

		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		header = new SimpleHeader(findViewById(R.id.header_root));
		header.getTextView().setTextSize(30);

		// Separate private preferences file, written only in the "SMS" branch of the send listener
		// to pass the chosen recipient to another screen.
		contactandMsgSharedPrefs = getSharedPreferences("prefs.text.msgs.simple", Context.MODE_PRIVATE);

		showHelp = defaultSharedPrefs.getBoolean("show_help", true);

		sosScreen = getIntent().getStringExtra("me.fenvoza.simplephone.library.IsSOSScreen");

		btnBck = (ImageButton) findViewById(R.id.imageBtnBack);

		etPhoneNumber = (EditText) findViewById(R.id.et_dial_number);

		btnCall = (ImageButton) findViewById(R.id.btn_dial_call);

		btnDel = (ImageButton) findViewById(R.id.btn_dial_delete);

		// The text extra alone decides SMS mode. Inside it, a null marker and "SMS" both give the
		// yellow number header, while any other unrecognised non-null marker leaves the header
		// untouched.
		if (getIntent().hasExtra("me.fenvoza.simplephone.library.AdvancedSmsText")) {
			btnCall.setImageResource(R.drawable.btn_sms_sender_send);
			btnCall.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnyellow));
			if (sosScreen != null) {
				if (sosScreen.equals("SOS")) {
					setHeader(R.color.sc_dark_red, R.string.sos, R.drawable.header_icon_warning);
				} else if (sosScreen.equals("LOCATE")) {
					setHeader(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue), R.string.locate, R.drawable.header_icon_warning);
				} else if (sosScreen.equals("SMS")) {
					setHeader(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow), R.string.number, R.drawable.header_icon_text);
				}
			} else {
				setHeader(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow), R.string.number, R.drawable.header_icon_text);
			}
		} else {
			btnCall.setImageResource(R.drawable.btn_advanced_caller_call);
			btnCall.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
			setHeader(SetTheme.getAttributeID(getTheme(), R.attr.sc_light_green), R.string.call, R.drawable.header_icon_call);
		}

		// Input comes only from the on-screen keys. On API 11 and up, selectable text keeps a
		// cursor position, which addSymbol and deleteSymbol read through getSelectionStart.
		etPhoneNumber.setFocusable(false);
		etPhoneNumber.setFocusableInTouchMode(false);
		if (Build.VERSION.SDK_INT >= 11) {
			etPhoneNumber.setRawInputType(InputType.TYPE_CLASS_TEXT);
			etPhoneNumber.setTextIsSelectable(true);
		}

		// A value carried over from a previous instance is cast to String and used as the number.
		// Otherwise the number saved by savePhoneNumData is restored, or the field starts empty.
		if (getLastNonConfigurationInstance() == null) {
			if (defaultSharedPrefs.contains("sms_sender_persistent_phone_num")) {
				etPhoneNumber.setText(defaultSharedPrefs.getString("sms_sender_persistent_phone_num", ""));
			} else {
				etPhoneNumber.setText("");
			}
		} else {
			etPhoneNumber.setText((String) getLastNonConfigurationInstance());
		}

		// Keys are looked up by resource name, btn_dial_0 to btn_dial_11. Each index becomes the
		// code passed to addSymbol(int), so indexes 10 and 11 type "*" and "#". Key 0 also gets
		// the "+" long press.
		btnDialButtons = new Button[12];

		for (int i = 0; i < btnDialButtons.length; i++) {
			int resID = getResources().getIdentifier("btn_dial_" + i, "id", getApplicationContext().getPackageName());
			btnDialButtons[i] = (Button) findViewById(resID);
			btnDialButtons[i].setOnClickListener(new OnDialerButtonClick(this, i));

			if (i == 0) {
				btnDialButtons[i].setOnLongClickListener(new PlusLongClickListener(this));
			}

		}

		// Click behaviour follows the same text-extra check that chose the icon above: send in SMS
		// mode, call otherwise.
		btnCall = (ImageButton) findViewById(R.id.btn_dial_call);
		if (getIntent().hasExtra("me.fenvoza.simplephone.library.AdvancedSmsText")) {
			btnCall.setOnClickListener(new BtnCallSendSmsClickListener(this, getIntent().getStringExtra("me.fenvoza.simplephone.library.AdvancedSmsText")));
		} else {
			btnCall.setOnClickListener(new CallNumberListener(this));
		}

		btnBck.setOnClickListener(new MiscClickListener(this, 0));

		btnDel = (ImageButton) findViewById(R.id.btn_dial_delete);
		btnDel.setOnClickListener(new MiscClickListener(this, 1));

		// The listener is only created here; it receives readings only between onResume and
		// onPause.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorProximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		sensorEventListener = new ProxEventListener(this);

		// Puts the cursor at the end so the first key press appends to a restored number.
		etPhoneNumber.setSelection(etPhoneNumber.getText().length());

		btnDel.setOnLongClickListener(new LongClickListener(this));

		btnBck.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_back, showHelp));
		if (getIntent().hasExtra("me.fenvoza.simplephone.library.AdvancedSmsText")) {
			btnCall.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_send_msg_this_num, showHelp));
		} else {
			btnCall.setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_call_this_num, showHelp));
		}
	}

	/**
	 * Stores the number under the key onCreate restores from. An empty field removes the key
	 * instead, so the next visit starts blank. It is called only from the back button.
	 */
	private void savePhoneNumData() {
		if (etPhoneNumber.length() > 0) {
			defaultSharedPrefs.edit().putString("sms_sender_persistent_phone_num", etPhoneNumber.getText().toString()).commit();
		} else {
			defaultSharedPrefs.edit().remove("sms_sender_persistent_phone_num").commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("resume", "destroy");
		unbindDrawables(findViewById(R.id.activity_dialer_root));
	}

	@Override
	protected void onPause() {
		Log.i("resume", "pause");
		// Registration and removal use the same feature check, so on devices without a proximity
		// sensor the listener is never registered.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
			sensorManager.unregisterListener(sensorEventListener);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("resume", "resume");
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
			sensorManager.registerListener(sensorEventListener, sensorProximity, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Codes 0 to 9 become their digit, 10 becomes "*" and 11 becomes "#"; for example, key index 7
	 * inserts "7".
	 */
	public void addSymbol(int number) {
		String s = number + "";
		if (number == 10) {
			s = "*";
		} else if (number == 11) {
			s = "#";
		}
		addSymbol(s);
	}

	/**
	 * Inserts at the selection start and moves the cursor one place on, so the symbol is expected
	 * to be one character. Example: text "123" with the cursor at 1 and symbol "9" gives "1" + "9"
	 * + "23" = "1923", with the cursor at 2.
	 */
	public void addSymbol(String symbol) {
		int pos = etPhoneNumber.getSelectionStart();
		String founditem1 = etPhoneNumber.getText().toString().substring(0, pos);
		String founditem2 = etPhoneNumber.getText().toString().substring(pos, etPhoneNumber.getText().toString().length());
		etPhoneNumber.setText(founditem1 + symbol + founditem2);
		etPhoneNumber.setSelection(pos + 1);
	}

	/**
	 * Removes the character before the cursor; with the cursor at 0 nothing changes. Example:
	 * "1923" with the cursor at 2 gives "1" + "23" = "123", with the cursor at 1.
	 */
	public void deleteSymbol() {
		if (etPhoneNumber.getText().toString().length() > 0) {
			int pos = etPhoneNumber.getSelectionStart();
			if (pos > 0) {
				String founditem1 = etPhoneNumber.getText().toString().substring(0, pos - 1);
				String founditem2 = etPhoneNumber.getText().toString().substring(pos, etPhoneNumber.getText().toString().length());
				etPhoneNumber.setText(founditem1 + founditem2);
				etPhoneNumber.setSelection(pos - 1);
			}
		}
	}

	/**
	 * The first argument is resolved through getResources().getColor, so it must name a color
	 * resource.
	 */
	private void setHeader(int style, int text, int image) {
		header.setBackgroundColor(getResources().getColor(style));
		header.setText(text);
		header.setIcon(image);
	}

	/**
	 * Returning true consumes the menu key, so its default handling never runs; all other keys
	 * keep the inherited behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * A long press on key 0 inserts "+". Returning true consumes the press, so the normal click
	 * does not also add "0".
	 */
	private static class PlusLongClickListener implements View.OnLongClickListener {
		private WeakReference<AdvancedDialerActivity> activityRef;

		public PlusLongClickListener(AdvancedDialerActivity activity) {
			activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public boolean onLongClick(View v) {
			// Stays false when the activity has been collected, leaving the long press unhandled.
			boolean result = false;
			AdvancedDialerActivity activity = activityRef.get();
			if (activity != null) {
				activity.addSymbol("+");
				result = true;
			}
			return result;
		}

	}

	/**
	 * A long press on delete clears the whole number, while a normal click removes one character.
	 */
	private static class LongClickListener implements View.OnLongClickListener {
		private WeakReference<AdvancedDialerActivity> activityRef;

		public LongClickListener(AdvancedDialerActivity activity) {
			activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public boolean onLongClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			boolean result = false;
			AdvancedDialerActivity activity = activityRef.get();
			if (activity != null) {
				activity.etPhoneNumber.setText("");
				result = true;
			}
			return result;
		}

	}

	private static class ProxEventListener implements SensorEventListener {
		private WeakReference<AdvancedDialerActivity> activityRef;

		public ProxEventListener(AdvancedDialerActivity activity) {
			activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			AdvancedDialerActivity activity = activityRef.get();
			if (activity != null) {
				// The first value is the reported distance, and 0 means something is against the
				// sensor. A call starts only in call mode, on a zero reading, and with a non-empty
				// number, so the same gesture as the call button dials the number.
				float distance = event.values[0];
				// Call executed by sensor
				if (!activity.getIntent().hasExtra("me.fenvoza.simplephone.library.AdvancedSmsText") && distance == 0 && activity.etPhoneNumber.getText().toString().length() > 0) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.fromParts("tel", activity.etPhoneNumber.getText().toString(), null));
					activity.startActivity(callIntent);
				}
			}
		}

	}

	/**
	 * Shared by two buttons: index 0 is back (set result, save, finish) and index 1 deletes one
	 * character.
	 */
	private static class MiscClickListener implements View.OnClickListener {
		private int index = -1;
		private WeakReference<AdvancedDialerActivity> activityRef;

		public MiscClickListener(AdvancedDialerActivity activity, int which) {
			activityRef = new WeakReference<AdvancedDialerActivity>(activity);
			index = which;
		}

		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			AdvancedDialerActivity activity = activityRef.get();
			if (activity != null) {
				if (index == 0) {
					// Back reports 250 for SOS and 450 for LOCATE, while a successful send reports
					// 150 and 350. The caller can therefore tell a cancel from a send; other
					// markers leave the result unset.
					if (activity.sosScreen != null) {
						if (activity.sosScreen.equals("SOS")) {
							activity.setResult(250);
						} else if (activity.sosScreen.equals("LOCATE")) {
							activity.setResult(450);
						}
					}
					// Saving before finish lets the next visit restore what was typed.
					activity.savePhoneNumData();
					activity.finish();
				} else if (index == 1) {
					activity.deleteSymbol();
				}
			}
		}

	}

	/**
	 * Places the call with the raw digits and first stores a formatted copy under
	 * "custom_caller_outgoing_phone_num". An empty field does nothing.
	 */
	private static class CallNumberListener implements View.OnClickListener {
		private WeakReference<AdvancedDialerActivity> activityRef;

		public CallNumberListener(AdvancedDialerActivity activity) {
			activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			AdvancedDialerActivity activity = activityRef.get();
			if (activity != null) {
				if (activity.etPhoneNumber.getText().toString().length() > 0) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.fromParts("tel", activity.etPhoneNumber.getText().toString(), null));
					String pNum = PhoneNumberUtils.formatNumber(activity.etPhoneNumber.getText().toString());
					activity.defaultSharedPrefs.edit().putString("custom_caller_outgoing_phone_num", pNum).commit();
					activity.startActivity(callIntent);
				}
			}
		}
	}

	private static class BtnCallSendSmsClickListener implements View.OnClickListener {
		private String smsText;
		private WeakReference<AdvancedDialerActivity> activityRef;

		public BtnCallSendSmsClickListener(AdvancedDialerActivity activity, String text) {
			smsText = text;
			activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			AdvancedDialerActivity activity = activityRef.get();
			if (activity != null) {
				// Any marker other than "SMS", null included, sends the text directly. "SMS"
				// instead returns the typed number to the messaging screen without sending.
				if (!"SMS".equals(activity.sosScreen)) {
					// *************************Sending SMS out*************************
					PendingIntent piSent = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, new Intent("me.fenvoza.simplephone.library.SmsMessage.SENT"), 0);

					// Both pending intents use request code 0 and flags 0 and differ only by
					// action, which keeps the sent and delivered broadcasts distinct.
					PendingIntent piDelivered = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, new Intent("me.fenvoza.simplephone.library.SmsMessage.DELIVERED"), 0);

					SmsManager smsManager = SmsManager.getDefault();
					Log.v("FenvoZa", "msg: " + smsText);
					// If either the text or the number is empty, the click does nothing at all: no
					// send, no result and no navigation.
					if (smsText != null && !smsText.equals("")) {
						if (activity.etPhoneNumber.getText().toString() != null && !activity.etPhoneNumber.getText().toString().equals("")) {
							MessageAPI.sendTextMessage(smsManager, activity.etPhoneNumber.getText().toString(), smsText, piSent, piDelivered);

							if (activity.sosScreen != null) {
								if (activity.sosScreen.equals("SOS")) {
									activity.setResult(150);
								} else if (activity.sosScreen.equals("LOCATE")) {
									activity.setResult(350);
								}
							}

							// A successful send clears both the draft message and the saved
							// number, so the next compose starts empty, and then leaves through
							// goHomeMethod.
							activity.defaultSharedPrefs.edit().remove("sms_sender_persistent_text_msg").remove("sms_sender_persistent_phone_num").commit();

							activity.goHomeMethod();
						}
					}
				} else {

					// Both recipient keys are reset first, so a stale name from an earlier pick
					// cannot pair with the new number.
					activity.contactandMsgSharedPrefs.edit().putString("recepient_name", "").commit();
					activity.contactandMsgSharedPrefs.edit().putString("recepient_number", "").commit();

					// An empty field still writes an explicit "" number before the broadcast, so
					// the listening screen always finds the key.
					if (!activity.etPhoneNumber.getText().toString().equals("")) {
						activity.contactandMsgSharedPrefs.edit().putString("recepient_number", activity.etPhoneNumber.getText().toString()).commit();
					} else {
						activity.contactandMsgSharedPrefs.edit().putString("recepient_number", "").commit();
					}
					// TextMessagesAdvancedActivity waits for this to read the stored number.
					activity.sendBroadcast(new Intent("get.recipient.dialer.data"));
					activity.finish();
				}
			}
		}

	}

	/**
	 * Each of the twelve keys holds its own index and forwards it to addSymbol(int) on click.
	 */
	private static class OnDialerButtonClick implements View.OnClickListener {
		private int buttonCode;
		private WeakReference<AdvancedDialerActivity> activityRef;

		public OnDialerButtonClick(AdvancedDialerActivity activity, int i) {
			buttonCode = i;
			activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			AdvancedDialerActivity activity = activityRef.get();
			if (activity != null) {
				activity.addSymbol(buttonCode);
			}
		}
	}

}
