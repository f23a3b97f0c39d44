/*
 * Shows a ten-second countdown and then sends the user's location, either to every carer (simple
 * SOS) or to one chosen contact (advanced SOS and location mode). The mode comes from the
 * countdown-text extra, "SOS" or "Location". onCreate reads preferences, builds the single
 * GetLocationTimer and loads the contact list; setMode then picks the layout, preselects a contact
 * and starts the timer. Footer and contact buttons page through the contacts four at a time,
 * change the selection and restart the countdown, or open AdvancedDialerActivity. When the timer
 * finishes, onFinish builds a LocationMessage, sends it or opens the dialer, sets a numeric result
 * code and finishes the screen.
 */
package me.fenvoza.simplephone.library;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.library.gui.ImageFetc;
import me.fenvoza.library.gui.LocationMessage;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

/**
 * SOS Screen
 */

public class SosLocationScreen extends SimplePhoneActivity {
	/**
	 * Log tag used by the timer's tick and finish logging.
	 */
	private static final String TAG = "SOSLocationScreen";

	/**
	 * extra passed to {@link AdvancedDialerActivity} telling whether it was
	 * opened from the SOS ("SOS") or the location ("LOCATE") screen
	 */
	public static final String EXTRA_SOS_SCREEN = "me.fenvoza.simplephone.library.IsSOSScreen";
	/**
	 * Preference key under which the selected number is stored when the location lookup asks to
	 * search again, alongside result 750 (SOS) or 850 (location).
	 */
	public static final String SOS_LOCATION_PHONE_NUM = ".sosLocationPhoneNum";

	/**
	 * Countdown text: R.id.cntdwn in the four-slot layout, R.id.sos_text in the simple layout;
	 * rebound whenever a layout is set.
	 */
	private TextView cntdwnWarning;
	/**
	 * Seconds left on the displayed countdown. It starts at 10 and also sets the timer length in
	 * onCreate (10 * 1000 ms). Each tick lowers it by one, down to 0, and button handlers reset it
	 * to 10 before restarting the timer.
	 */
	private int millis = 10;
	/**
	 * Built once in onCreate and reused: cancel() stops it, and start() runs it again from the
	 * full ten seconds.
	 */
	private CountDownTimer getLocationTimer;
	private Button btnBack;
	private String sos;

	/**
	 * 0 for the simple SOS screen, otherwise the advanced one
	 */
	private int advanced = 0;

	/**
	 * Four contact slots. Slot j shows list entry currentPageOffset + j, so a list index i always
	 * lands in slot i % 4.
	 */
	private Button[] mainButtons;
	private RelativeLayout[] mainButtonsLayouts;
	private TextView[] mainButtonsTexts;
	private ImageView[] mainButtonsImages;

	/**
	 * Fetched from the system only when a location message is built.
	 */
	private LocationManager mLocationManager;
	/**
	 * Contacts shown in the slots, reloaded by getList on create and on each refresh.
	 */
	private ArrayList<SimpleListable> list;

	/**
	 * Filled only by setSimpleViews; in SOS mode sendSms sends the message to each entry.
	 */
	private ArrayList<SimpleListable> carers;

	/**
	 * controls the access to images
	 */
	private ImageFetc mImageFetcher;

	/**
	 * Set when the number footer button is tapped; while true, onFinish opens the dialer instead
	 * of sending.
	 */
	private boolean numbtn = false;
	/**
	 * Number of the selected contact: the target in location mode and the value saved for a retry.
	 */
	private String smsNumberToSend;

	private SimpleFooter footer;
	private SimpleHeader header;

	/**
	 * Last location message text; the value "Unknown" is replaced by a prefix plus the
	 * unknown-location string before sending.
	 */
	private String SMSmsg = "";
	private LinearLayout header_layout;
	private TextView headerText;
	/**
	 * fillPage re-enables the Next button only while this is true; otherwise it only disables it.
	 */
	private boolean nextEnabled = false;

	private SharedPreferences defaultSharedPrefs;
	/**
	 * List index of the first contact on the visible page; it only ever grows by 4 or resets to 0,
	 * so it is a multiple of 4.
	 */
	private int currentPageOffset = 0;
	/**
	 * List index of the highlighted contact; its slot layout is ll_con(selectedIndex % 4 + 1).
	 */
	private int selectedIndex = 0;

	/**
	 * Whether long clicks on buttons show help text, read from the "show_help" preference.
	 */
	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are read before setMode, because the footer and help listeners built there
		// depend on them.
		super.onCreate(savedInstanceState);

		defaultSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// check if we should show a helptext with longclicks on buttons
		showHelp = defaultSharedPrefs.getBoolean("show_help", true);

		// "SOS" or "Location" decides which mode the screen is shown in
		sos = getIntent().getStringExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT);

		// Ten-second timer ticking once a second; it is created before setMode, which starts it in
		// every recognised mode.
		getLocationTimer = new GetLocationTimer(this, millis * 1000, 1000);

		// Do we use simple or advanced SOS? - handled in the method
		list = getList();
		Log.e("SOS", "start SOS screen");
		// The opening log call above and this one run in order, so the layout exists once onCreate
		// returns.
		setMode();

	}

	/**
	 * Chooses and builds the layout from sos. "Location" always uses the four-slot layout with a
	 * blue header. "SOS" uses the simple layout when advanced is 0, otherwise the four-slot layout
	 * with a red header. Each branch starts the countdown, either directly or through
	 * advancedSetts. A value matching neither mode sets no layout and starts nothing.
	 */
	private void setMode() {
		Log.d("SOS", "SET MODE");
		if (sos.equals("Location")) {
			setViews();
			header_layout.setBackgroundColor(getResources().getColor(
					SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));

			// The header label is set only in portrait; in landscape only the icon set below is
			// applied.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				headerText.setText(getString(R.string.locate));
			}
			headerText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.header_icon_locate, 0, 0, 0);
			advancedSetts();
		} else if (sos.equals("SOS")) {
			if (advanced == 0) {
				setSimpleViews();
				// Guards an empty contact list; smsNumberToSend then stays null.
				if (list.size() > 0) {
					smsNumberToSend = ((Contact) list.get(0)).getNumber();
				}
				getLocationTimer.start();

			} else {
				setViews();

				header_layout.setBackgroundColor(getResources().getColor(
						R.color.sc_dark_red));

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					headerText.setText(getString(R.string.sos));
				}
				advancedSetts();
			}

		}

	}

	/**
	 * Orientation changes are handled here, not by recreating the activity. The timer is cancelled
	 * first so setMode can rebuild the views and start it again. Then the four-slot modes
	 * repopulate the new buttons, because setContentView discards the filled ones.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getLocationTimer.cancel();

		setMode();
		// Same condition as in onResume: only the four-slot layouts have a footer and contact
		// slots to refresh.
		if ((sos.equals("SOS") && advanced == 1) || sos.equals("Location")) {
			refreshList();
			if (!defaultSharedPrefs.getBoolean(
					getString(R.string.preference_key_settings_show_dialer),
					true)) {
				footer.disableButton(1, false);
			} else {

				footer.enableButton(1, false);
			}
		}

		// adjust text sizes when orientation changes
		adjustTextSizes(findViewById(R.id.main_cont));

	}

	/**
	 * Maps a slot to its theme colour: 0 green, 1 yellow, 2 blue, 3 red, anything else the
	 * placeholder. For example, list index 6 sits in slot 2 and gets blue.
	 */
	public int getDrawableFromIndex(int i) {
		int drawableIntResID;

		if (i == 0) {
			Log.e("index", "" + i + SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
			drawableIntResID = SetTheme.getAttributeID(getTheme(), R.attr.btngreen);

		} else if (i == 1) {
			drawableIntResID = SetTheme.getAttributeID(getTheme(),
					R.attr.btnyellow);

		} else if (i == 2) {
			drawableIntResID = SetTheme.getAttributeID(getTheme(),
					R.attr.btnblue);

		} else if (i == 3) {
			drawableIntResID = SetTheme.getAttributeID(getTheme(),
					R.attr.btnred);

		} else {
			drawableIntResID = SetTheme.getAttributeID(getTheme(),
					R.attr.btnplaceholder);

		}
		return drawableIntResID;

	}

	/**
	 * Inflates the four-slot layout and wires the footer. This must run before anything touches
	 * header_layout, headerText or the slot arrays.
	 */
	private void setViews() {
		setContentView(R.layout.activity_layout_sos_location_screen);

		mImageFetcher = new ImageFetc(getApplicationContext(), 210);
		mImageFetcher.setImageFadeIn(false);

		footer = new SimpleFooter(SosLocationScreen.this);
		// Footer button 0 is hidden; button 1 opens the dialer with the message, and button 2
		// pages to the next four contacts.
		footer.getButton(0).setVisibility(View.INVISIBLE);

		footer.getButton(1).setText(R.string.number);
		footer.getButton(1).setOnClickListener(
				new FooterClickListener(this, 1));
		footer.getButton(1).setOnLongClickListener(
				SimpleUtil.setHelp(this, R.string.btn_help_sos_locate_num_man,
						showHelp));

		footer.getButton(2).setText(R.string.next);
		footer.getButton(2).setOnClickListener(
				new FooterClickListener(this, 2));
		footer.getButton(2).setOnLongClickListener(
				SimpleUtil.setHelp(this, R.string.btn_help_manage_contact_next,
						showHelp));

		// back should cancel location sending
		footer.setBackButtonToHome(false);
		if (sos.equals("SOS")) {
			// Back gets the same cancel codes that the close button sets: 250 for SOS and 450 for
			// location.
			footer.setBackButtonCancelSendingLocation(true, 250);
		} else if (sos.equals("Location")) {
			footer.setBackButtonCancelSendingLocation(true, 450);
		}

		header_layout = (LinearLayout) findViewById(R.id.sos_header);
		headerText = (TextView) findViewById(R.id.iconText);
		cntdwnWarning = (TextView) findViewById(R.id.cntdwn);

		mainButtons = new Button[4];
		mainButtonsImages = new ImageView[4];
		mainButtonsTexts = new TextView[4];

		// View IDs are looked up by name: buttons use one-based names "contact1".."contact4",
		// while images and texts use zero-based names "contact_0_iv".."contact_3_tv".
		for (int i = 0; i < mainButtons.length; i++) {

			mainButtons[i] = (Button) findViewById(getResources()
					.getIdentifier("contact" + (i + 1), "id", getPackageName()));
			mainButtonsImages[i] = (ImageView) findViewById(getResources()
					.getIdentifier("contact_" + i + "_iv", "id",
							getPackageName()));
			mainButtonsTexts[i] = (TextView) findViewById(getResources()
					.getIdentifier("contact_" + i + "_tv", "id",
							getPackageName()));

		}
		for (Button b : mainButtons) {
			b.setOnLongClickListener(SimpleUtil
					.setHelp(this, R.string.btn_help_sos_locate_contact,
							showHelp));
		}
	}

	/**
	 * The selected contact (the first one initially) is preselected, and its slot is highlighted
	 * red for SOS or blue for location before the countdown starts.
	 */
	private void advancedSetts() {
		// Guards an empty list or an out-of-range selection; the previous number is then kept.
		if (selectedIndex < list.size()) {
			smsNumberToSend = ((Contact) list.get(selectedIndex)).getNumber();
		}

		if (sos.equals("SOS")) {

			clearcont();
			// Layout IDs are one-based, so the slot is selectedIndex % 4 + 1; for example,
			// selectedIndex 5 highlights ll_con2.
			RelativeLayout tmp = (RelativeLayout) findViewById(getResources()
					.getIdentifier("ll_con" + (selectedIndex % 4 + 1), "id",
							getPackageName()));
			// The SOS highlight uses the red drawable directly, while the location highlight below
			// comes from the theme's blue attribute.
			tmp.setBackgroundResource(R.drawable.btn_red);

			getLocationTimer.start();

		} else {
			clearcont();
			RelativeLayout tmp = (RelativeLayout) findViewById(getResources()
					.getIdentifier("ll_con" + (selectedIndex % 4 + 1), "id",
							getPackageName()));
			tmp.setBackgroundResource(SetTheme.getAttributeID(getTheme(),
					R.attr.btnblue));

			getLocationTimer.start();

		}

	}

	/**
	 * Builds the simple SOS layout: a header, a close button and the countdown text, with no
	 * contact slots. It also loads the carers who will all receive the message.
	 */
	private void setSimpleViews() {
		setContentView(R.layout.activity_layout_sossimple);

		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources()
				.getColor(R.color.sc_dark_red));
		header.setText(R.string.sos);
		header.setIcon(R.drawable.header_icon_sos);

		btnBack = (Button) findViewById(R.id.btn_sos_close);
		btnBack.setBackgroundResource(R.drawable.btn_red);
		// The listener index here is a view ID, not a footer position; FooterClickListener
		// compares against R.id.btn_sos_close to take the cancel path.
		btnBack.setOnClickListener(new FooterClickListener(this,
				R.id.btn_sos_close));
		btnBack.setOnLongClickListener(SimpleUtil.setHelp(this,
				R.string.btn_help_cancel_sos, showHelp));

		cntdwnWarning = (TextView) findViewById(R.id.sos_text);

		carers = new ArrayList<SimpleListable>();
		// Note the flags differ from getList, which passes (true, true).
		carers.addAll(SimpleUtil.getContactList(getApplicationContext(), true,
				false));

	}

	/**
	 * Resets all four slot backgrounds to light blue so that only one highlight is visible after
	 * the caller colours the chosen slot. The array is looked up again each time, so it refers to
	 * views of the current content view.
	 */
	private void clearcont() {

		mainButtonsLayouts = new RelativeLayout[4];

		for (int i = 0; i < mainButtonsLayouts.length; i++) {
			mainButtonsLayouts[i] = (RelativeLayout) findViewById(getResources()
					.getIdentifier("ll_con" + (i + 1), "id", getPackageName()));

			mainButtonsLayouts[i].setBackgroundResource(SetTheme.getAttributeID(
					getTheme(), R.attr.light_blue));
		}

	}

	private void sendSms(String toSend) {
		Log.e("SOS", "send SMS");
		boolean useRabbit = defaultSharedPrefs.getBoolean(getString(R.string.preference_key_use_rabbit), false);

		if (sos.equals("Location")) {

			// Nothing is sent when either the target number or the text is null or empty.
			if (smsNumberToSend != null && smsNumberToSend.length() > 0 && toSend != null
					&& toSend.length() > 0) {

				String receiver = smsNumberToSend;
				MessageAPI.Transport transportType = MessageAPI.Transport.SMS;
				String uname = "";

				if (useRabbit) {
					transportType = MessageAPI.Transport.MSG;
					uname = defaultSharedPrefs.getString(
							"me.fenvoza.simplephone.library.rabbit.username", null);
					Contact r = SimpleUtil.getContact(
							getApplicationContext(), smsNumberToSend);
					receiver = r.getRabbitID();
					toSend = "@message " + toSend + "|" + uname + "|"
							+ receiver + "|0";
				}

				MessageAPI mAPI = null;

				if (useRabbit) {
					mAPI = new MessageAPI(null,
							getApplicationContext(), null,
							getString(R.string.rabbit_server_address), uname);

					mAPI.send(toSend, receiver, transportType);

				} else {
					mAPI = new MessageAPI(getApplicationContext());

					mAPI.send(toSend, receiver, transportType);
				}

			}
		} else if (sos.equals("SOS")) {
			// With no carers, or an empty text, nothing is sent.
			if (carers != null && carers.size() > 0 && toSend != null
					&& toSend.length() > 0) {

				for (int i = 0; i < carers.size(); i++) {
					// send to all carers
					String receiver = ((Contact) carers.get(i)).getNumber();
					MessageAPI.Transport transportType = MessageAPI.Transport.SMS;
					String uname = "";
					// Each carer gets its own payload copy, so one carer's wrapped text is never
					// wrapped again for the next carer.
					String payload = toSend;

					if (useRabbit) {
						transportType = MessageAPI.Transport.MSG;
						uname = defaultSharedPrefs.getString(
								"me.fenvoza.simplephone.library.rabbit.username", null);

						Contact r = SimpleUtil.getContact(
								getApplicationContext(), receiver);
						receiver = r.getRabbitID();
						payload = "@message " + toSend + "|" + uname + "|"
								+ receiver + "|0";
					}

					MessageAPI mAPI = null;

					if (useRabbit) {
						// The SOS path uses the constructor with an extra false argument and
						// unregisters after each send, once per carer.
						mAPI = new MessageAPI(null,
								getApplicationContext(), null,
								getString(R.string.rabbit_server_address), uname, false);

						mAPI.send(payload, receiver, transportType);
						Log.e("SOS", "kill consumer SOS");
						mAPI.unregister();
						Log.e("SOS", "killed consumer SOS");

					} else {
						mAPI = new MessageAPI(getApplicationContext());

						mAPI.send(payload, receiver, transportType);
					}

				}

			}
		}

	}

	/**
	 * which is a list index, not a slot; the listener built in fillPage passes it. The method
	 * selects that contact, highlights slot which % 4 + 1, and restarts the countdown from 10.
	 */
	protected void onMainButtonClick(View v, int which) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		Contact c = (Contact) list.get(which);
		smsNumberToSend = c.getNumber();
		selectedIndex = which;

		clearcont();
		RelativeLayout tmp = (RelativeLayout) findViewById(getResources()
				.getIdentifier("ll_con" + (which % 4 + 1), "id",
						getPackageName()));

		if (sos.equals("SOS")) {

			tmp.setBackgroundResource(SetTheme.getAttributeID(getTheme(),
					R.attr.btnred));

		} else {

			tmp.setBackgroundResource(SetTheme.getAttributeID(getTheme(),
					R.attr.btnblue));

		}
		// Cancelling before start restarts the full ten seconds, matching millis reset to 10.
		getLocationTimer.cancel();
		millis = 10;
		getLocationTimer.start();
	}

	/**
	 * Returns a new list on each call, so callers never share one list with an earlier load.
	 */
	protected ArrayList<SimpleListable> getList() {
		ArrayList<SimpleListable> ret = new ArrayList<SimpleListable>();
		ret.addAll(SimpleUtil.getContactList(getApplicationContext(), true,
				true));

		return ret;

	}

	/**
	 * Fills the four slots with list entries offset .. offset+3 and clears the slots left over.
	 * Next is disabled when no contacts lie beyond this page, but only on the first page (offset <
	 * 4). For example, with 6 contacts and offset 4, slots 0–1 get entries 4–5, and the code after
	 * the loop clears slots 2–3.
	 */
	private void fillPage(int offset) {
		Log.d("SOS", "list fill " + list.size());
		Log.d("SOS", "main buttons " + mainButtons.length);


		if (mainButtons.length + offset < list.size()) {
			if (nextEnabled) {

				footer.enableButton(2, false);
				footer.getButton(2).setText(R.string.next);

			}
		} else {

			if (offset < mainButtons.length) {
				footer.disableButton(2, false);
			}


		}

		int i;
		for (i = offset; i < mainButtons.length + offset && i < list.size(); i++) {

			int j = i % mainButtons.length;

			clearBtn(j);
			mainButtons[j].setClickable(true);
			mainButtons[j].setBackgroundResource(getDrawableFromIndex(j));
			// Because offset is a multiple of 4, j + offset equals i here.
			mainButtons[j].setText(list.get(j + offset).list());
			mainButtons[j].setOnClickListener(new MainBtnClickListener(this, i));

			// With contact images enabled, the slot tries a picture. If none is found, setIcon
			// shows the default SMS icon with the name on the button. If one is found, the name
			// moves to the text view at the bottom and the button gets the placeholder background
			// so the image shows.
			if (defaultSharedPrefs.getBoolean(
					getString(R.string.preference_key_settings_show_contacts_images),
					true)) {
				Contact c = (Contact) list.get(j + offset);
				String path = c.getPicPath();

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				mainButtonsImages[j].setScaleType(ImageView.ScaleType.FIT_XY);
				lp.setMargins(10, 8, 8, 10);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);

				boolean suc = setImageinImageView(mainButtonsImages[j], path,
						c.getContactID());
				mainButtonsImages[j].setLayoutParams(lp);

				if (!suc) {
					setIcon(mainButtons[j], mainButtonsImages[j],
							mainButtonsTexts[j], list.get(j + offset).list(), j,
							R.drawable.sms_launcher);
				} else {
					Log.i("PIC", list.get(j + offset).list() + " " + suc);

					mainButtonsTexts[j].setText(list.get(j + offset).list());
					mainButtonsTexts[j].setVisibility(View.VISIBLE);
					mainButtonsTexts[j].setGravity(Gravity.BOTTOM
							| Gravity.CENTER_HORIZONTAL);
					setLayoutParams(mainButtonsTexts[j], mainButtonsImages[j]);

					mainButtonsTexts[j].setSelected(true);
					mainButtonsTexts[j].setEllipsize(TextUtils.TruncateAt.MARQUEE);
					// Set the repeat count to forever:
					mainButtonsTexts[j].setMarqueeRepeatLimit(-1);
					mainButtonsTexts[j].setHorizontallyScrolling(true);
					mainButtonsTexts[j].setSingleLine();

					mainButtonsImages[j].setVisibility(View.VISIBLE);
					mainButtons[j].setText("");
					mainButtons[j].setBackgroundResource(SetTheme.getAttributeID(
							getTheme(), R.attr.btnplaceholder));
				}
			} else if (!defaultSharedPrefs.getBoolean("show_carers_photo",
					false) && (j + offset) != list.size() - 1) {
				mainButtonsImages[j].setImageResource(R.drawable.sms_launcher);
			}
		}

		// clear the unused buttons on the last page
		if (i >= list.size()) {
			// m is the number of slots filled on this page. For example, with 3 contacts at offset
			// 0, m is 3 and only slot 3 is cleared; with an empty list, m is 0 and all four are
			// cleared.
			int m = i - offset;
			for (int k = 0; k < mainButtons.length - m; k++) {
				clearBtn(k + m);
			}
		}

	}

	/**
	 * Puts a centred icon in the slot and shows the label as a bottom-aligned, endlessly scrolling
	 * single line on the button. Slot 0 keeps the background fillPage already gave it.
	 */
	private void setIcon(Button button, ImageView icon, TextView text,
			String label, int i, int res) {

		button.setEnabled(true);
		icon.setImageResource(res);
		icon.setVisibility(View.VISIBLE);
		setImgSize(button, icon);
		text.setVisibility(View.GONE);

		button.setText(label);
		button.setSelected(true);
		button.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// Set the repeat count to forever:
		button.setMarqueeRepeatLimit(-1);
		button.setHorizontallyScrolling(true);
		button.setSingleLine();
		button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		if (i != 0) {
			button.setBackgroundResource(getDrawableFromIndex(i));
		}
	}

	/**
	 * Adjusts the size of the image
	 * 
	 * @param btn
	 * @param iconList
	 */
	private void setImgSize(Button btn, ImageView iconList) {
		Display display = ((Activity) btn.getContext()).getWindowManager()
				.getDefaultDisplay();

		int res;
		// The icon is a square sized to 20% of the display width in portrait, or of its height in
		// landscape; for example, a 1080-pixel-wide portrait screen gives 216 pixels.
		if (btn.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			res = (int) (display.getWidth() * 0.2F);
		else
			res = (int) (display.getHeight() * 0.2F);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.width = res;
		lp.height = res;
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		iconList.setLayoutParams(lp);
	}

	/**
	 * Pins the name text to the bottom of its slot at full width and content height, with 5-pixel
	 * side margins and a 10-pixel bottom margin in both orientations.
	 */
	private void setLayoutParams(TextView nameList, ImageView iconList) {
		RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			textLp.setMargins(5, 0, 5, 10);
			lp.setMargins(15, 5, 15, 5);
		} else {
			textLp.setMargins(5, 0, 5, 10);
			lp.setMargins(10, 15, 10, 20);
		}
		nameList.setLayoutParams(textLp);
	}

	/**
	 * Same sizing rule as the Button overload, but it uses this activity's display instead of the
	 * button's context.
	 */
	private void setImgSize(ImageView iconList) {
		Display display = getWindowManager().getDefaultDisplay();

		int res;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			res = (int) (display.getWidth() * 0.2F);
		else
			res = (int) (display.getHeight() * 0.2F);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.width = res;
		lp.height = res;
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		iconList.setLayoutParams(lp);
	}

	/**
	 * Blanks slot i: no text, placeholder background, not clickable, and the label and image views
	 * removed from the layout.
	 */
	private void clearBtn(int i) {

		mainButtons[i].setText("");
		mainButtons[i].setBackgroundResource(SetTheme.getAttributeID(getTheme(),
				R.attr.btnplaceholder));

		mainButtons[i].setClickable(false);

		mainButtonsTexts[i].setVisibility(View.GONE);

		mainButtonsImages[i].setImageResource(0);
		mainButtonsImages[i].setImageDrawable(null);
		mainButtonsImages[i].setVisibility(View.GONE);

	}

	/**
	 * Sets the drawable of the assigned {@link ImageView} depending on this
	 * contact
	 * 
	 * @param view
	 *            the {@link ImageView} to change
	 * @param path
	 *            path of the contact's picture file
	 * @param contactID
	 *            used to load the contact photo if the picture file is missing
	 * @return true if an image is found
	 */
	@SuppressWarnings("deprecation")
	private boolean setImageinImageView(ImageView view, String path,
			long contactID) {

		File file = new File(path);
		InputStream photo;
		boolean returnVal = true;
		// A blank path or a missing file falls through to the contact photo lookup by ID.
		if (!path.trim().equals("") && file.exists()) {

			view.setVisibility(View.VISIBLE);
			try {
				mImageFetcher.loadImage(path, view);
			} catch (Exception e) {
				e.printStackTrace();
				// In the file branch the result is true unless loadImage throws.
				returnVal = false;
			}

		} else if (contactID != 0L) {
			view.setVisibility(View.VISIBLE);

			// The photo is read through the contacts provider URI built from the ID; a null stream
			// means no photo, so false is returned.
			Uri contactUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, contactID);

			photo = ContactsContract.Contacts
					.openContactPhotoInputStream(getContentResolver(),
							contactUri);
			if (photo != null) {
				mImageFetcher.loadImage(photo, view);
			} else {
				returnVal = false;
			}

		} else {

			view.setVisibility(View.VISIBLE);
			// With no file and a zero ID, the call launcher icon is shown, but false is still
			// returned, so fillPage replaces it with the SMS icon.
			view.setImageResource(R.drawable.call_launcher);
			returnVal = false;
		}
		return returnVal;
	}

	/**
	 * Reloads the contacts and redraws the current page without changing currentPageOffset or the
	 * selection.
	 */
	protected void refreshList() {
		Log.d("SOS", "refresh list");
		list = getList();
		Log.d("SOS", "list size" + list.size());
		fillPage(currentPageOffset);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 150 is the dialer opened from SOS, and 350 the one opened from location. A
		// cancel result (250 or 450) is passed on to this screen's caller, and the screen finishes
		// either way.
		if (requestCode == 150) {
			if (resultCode == 250) {
				setResult(250);
			}

			finish();

		} else if (requestCode == 350) {

			if (resultCode == 450) {
				setResult(450);
			}

			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Text sizes are recomputed whenever the screen returns to the front, in both layouts.
		adjustTextSizes(findViewById(R.id.main_cont));

		// Only the four-slot modes have a footer; the dialer button follows the show-dialer
		// preference, which defaults to shown.
		if ((sos.equals("SOS") && advanced == 1) || sos.equals("Location")) {
			refreshList();

			if (!defaultSharedPrefs.getBoolean(
					getString(R.string.preference_key_settings_show_dialer),
					true)) {
				footer.disableButton(1, false);
			} else {

				footer.enableButton(1, false);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Cancelling stops a pending onFinish from sending or setting a result after the
			// screen is gone.
			getLocationTimer.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		unbindDrawables(findViewById(R.id.main_cont));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// do nothing on the menu button
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Passed to each LocationMessage; its callbacks only log and do not change any state.
	 */
	private LocationListener location = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			Log.e("lokacija", "posiljanje lokacije");
		}
	};

	
	/**
	 * Static class holding a weak reference, so a queued click does not keep a destroyed activity
	 * alive and does nothing once it is gone. index is 1 (number), 2 (next) or R.id.btn_sos_close.
	 */
	private static class FooterClickListener implements View.OnClickListener {

		private WeakReference<SosLocationScreen> activityRef;
		private int index;

		public FooterClickListener(SosLocationScreen activity, int index) {
			this.activityRef = new WeakReference<SosLocationScreen>(activity);
			this.index = index;
		}

		@Override
		public void onClick(View v) {

			SosLocationScreen activity = activityRef.get();

			if (activity != null) {

				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				// number button
				if (index == 1) {

					// Stops the countdown and builds the location message now, then opens the
					// dialer with it as the SMS text.
					activity.numbtn = true;
					activity.getLocationTimer.cancel();
					activity.mLocationManager = (LocationManager) activity.getSystemService(LOCATION_SERVICE);

					LocationMessage lm = new LocationMessage(activity.location, activity.sos, activity.mLocationManager,
							activity.getApplicationContext());

					activity.SMSmsg = "";

					String message;

					if (activity.sos.equals("SOS")) {
						message = activity.getString(R.string.predefined_sms_have_problem) + "\n\n";
					} else {
						message = activity.getString(R.string.please_pick_me_up) + "\n\n";
					}

					activity.SMSmsg = lm.getLocationMessage();

					boolean unknown = false;
					// "Unknown" is the value checked for a failed lookup; it is replaced by the
					// mode's prefix plus the unknown-location string.
					if (activity.SMSmsg.equals("Unknown")) {
						unknown = true;
						activity.SMSmsg = message + activity.getString(R.string.unknown_location);
					}

					Intent intent = new Intent(activity.getApplicationContext(), AdvancedDialerActivity.class);

					intent.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", activity.SMSmsg);

					if (activity.sos.equals("SOS")) {
						intent.putExtra(SosLocationScreen.EXTRA_SOS_SCREEN, "SOS");
						activity.startActivityForResult(intent, 150);
					} else {

						// In location mode an unknown location only shows a toast; the dialer does
						// not open, and the timer stays cancelled.
						if (unknown) {
							activity.createCustomToast(activity.getString(R.string.no_location), Toast.LENGTH_LONG);
						} else {

							intent.putExtra(SosLocationScreen.EXTRA_SOS_SCREEN, "LOCATE");
							activity.startActivityForResult(intent, 350);
						}
					}

				} else if (index == 2) {

					activity.getLocationTimer.cancel();
					activity.millis = 10;

					// Pages forward by four, or wraps to the first page. For example, with 6
					// contacts the offset goes 0 → 4, then 8 < 6 fails and it returns to 0. The
					// first contact of the new page becomes the selection.
					if ((activity.currentPageOffset + activity.mainButtons.length) < activity.list.size()) {

						activity.currentPageOffset += activity.mainButtons.length;
						activity.fillPage(activity.currentPageOffset);
						Log.i("num", activity.currentPageOffset + " "
								+ ((Contact) activity.list.get(activity.currentPageOffset)).getNumber());
						activity.smsNumberToSend = ((Contact) activity.list.get(activity.currentPageOffset)).getNumber();

					} else {

						activity.currentPageOffset = 0;
						activity.fillPage(activity.currentPageOffset);
						Log.i("num", activity.currentPageOffset + " "
								+ ((Contact) activity.list.get(activity.currentPageOffset)).getNumber());
						activity.smsNumberToSend = ((Contact) activity.list.get(activity.currentPageOffset)).getNumber();

					}

					activity.selectedIndex = activity.currentPageOffset;
					// The first slot (ll_con1) is highlighted because the selection is now the
					// page's first entry.
					activity.clearcont();
					((RelativeLayout) activity.findViewById(R.id.ll_con1)).setBackgroundResource(
							activity.sos.equals("SOS") ? R.drawable.btn_red
									: SetTheme.getAttributeID(activity.getTheme(), R.attr.btnblue));

					activity.getLocationTimer.start();

				} else if (index == R.id.btn_sos_close) {

					// Close cancels the countdown and returns 250 for SOS or 450 for location, the
					// same codes onActivityResult passes on.
					activity.getLocationTimer.cancel();

					if (activity.sos.equals("SOS")) {
						activity.setResult(250);
					} else {
						activity.setResult(450);
					}

					activity.finish();

				}
			}
		}

	}

	/**
	 * Static and weakly referenced like the footer listener; it holds the list index that
	 * onMainButtonClick selects.
	 */
	private static class MainBtnClickListener implements View.OnClickListener {

		private WeakReference<SosLocationScreen> activityRef;
		private int contactListIndex = -1;

		public MainBtnClickListener(SosLocationScreen activity, int contactListIndex) {
			this.activityRef = new WeakReference<SosLocationScreen>(activity);
			this.contactListIndex = contactListIndex;
		}

		@Override
		public void onClick(View v) {
			SosLocationScreen activity = activityRef.get();

			if (activity != null) {

				activity.onMainButtonClick(v, contactListIndex);

			}
		}
	}

	/**
	 * Drives the countdown through the shared millis field. Each tick updates the warning text,
	 * and onFinish builds the location message, sends or hands it to the dialer, sets the result
	 * and finishes. A weak reference lets a pending tick do nothing once the activity is gone.
	 */
	private static class GetLocationTimer extends CountDownTimer {

		private WeakReference<SosLocationScreen> activityRef;

		public GetLocationTimer(SosLocationScreen act, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.activityRef = new WeakReference<SosLocationScreen>(act);

		}

		@Override
		public void onTick(long millisUntilFinished) {

			SosLocationScreen activity = activityRef.get();

			if (activity != null) {
				// millis never goes below 0, even if more ticks arrive than seconds remain.
				if (activity.millis > 0) {
					Log.i(TAG, "onTick - reducing millis");
					activity.millis--;
				}

				if (activity.sos.equals("SOS")) {

					if (activity.advanced == 0) {

						activity.cntdwnWarning.setText(activity.getString(R.string.send_sos_in) + " " + activity.millis
								+ " " + activity.getString(R.string.seconds));

					} else {
						activity.cntdwnWarning.setText(activity.getString(R.string.sos_loc_screen_nr) + " "
								+ activity.millis + "s");

					}
				} else {
					activity.cntdwnWarning.setText(activity.getString(R.string.sos_loc_screen_nr) + " " + activity.millis
							+ "s");

				}
			}

		}

		@Override
		public void onFinish() {

			SosLocationScreen activity = activityRef.get();

			if (activity != null) {
				// The location message is built only now, when the countdown ends, unless the
				// number button already built one.
				activity.mLocationManager = (LocationManager) activity.getSystemService(LOCATION_SERVICE);

				LocationMessage lm = new LocationMessage(activity.location, activity.sos, activity.mLocationManager,
						activity.getApplicationContext());

				activity.SMSmsg = "";

				String message;

				if (activity.sos.equals("SOS")) {
					message = activity.getString(R.string.predefined_sms_have_problem) + "\n\n";
				} else {
					message = activity.getString(R.string.please_pick_me_up) + "\n\n";
				}

				Log.i(TAG, "sending message:" + message);

				if (activity.sos.equals("SOS")) {

					if (activity.advanced == 0) {

						activity.cntdwnWarning.setText(activity.getString(R.string.send_sos_in) + " 0 "
								+ activity.getString(R.string.seconds));
					} else {
						activity.cntdwnWarning.setText(activity.getString(R.string.sos_loc_screen_nr) + " 0s");

					}
				} else {
					activity.cntdwnWarning.setText(activity.getString(R.string.sos_loc_screen_nr) + " 0s");

				}

				// The text first shows "0" so the countdown visibly ends before sending.
				activity.SMSmsg = lm.getLocationMessage();

				// if it was number tap
				if (activity.numbtn) {

					Intent intent = new Intent(activity.getApplicationContext(), AdvancedDialerActivity.class);
					intent.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", activity.SMSmsg);

					if (activity.sos.equals("SOS")) {
						intent.putExtra(SosLocationScreen.EXTRA_SOS_SCREEN, "SOS");
						activity.startActivityForResult(intent, 150);
					} else {

						intent.putExtra(SosLocationScreen.EXTRA_SOS_SCREEN, "LOCATE");
						activity.startActivityForResult(intent, 350);
					}

				} else {

					boolean unknown = false;
					if (activity.SMSmsg.equals("Unknown")) {
						unknown = true;
						activity.SMSmsg = message + activity.getString(R.string.unknown_location);
					}

					// SOS always sends to the carers; the result is 750 with the saved number if
					// the lookup wants another search, otherwise 150.
					if (activity.sos.equals("SOS")) {

						activity.sendSms(activity.SMSmsg);

						if (lm.searchAgain()) {
							activity.defaultSharedPrefs.edit().putString(SOS_LOCATION_PHONE_NUM, activity.smsNumberToSend).commit();
							activity.setResult(750);
						} else {
							activity.setResult(150);
						}
					} else {
						// Location result codes: 850 saves the number without sending, 550 means
						// unknown with no retry and no send, and 350 means the message was sent to
						// the selected contact.
						if (lm.searchAgain()) {
							activity.defaultSharedPrefs.edit().putString(SOS_LOCATION_PHONE_NUM, activity.smsNumberToSend).commit();
							activity.setResult(850);
						} else if (!lm.searchAgain() && unknown) {
							activity.setResult(550);

						} else {
							activity.sendSms(activity.SMSmsg);

							activity.setResult(350);
						}
					}

				}

				// The screen finishes in every branch once the activity is still present,
				// including after the dialer was started.
				Log.e("SOS", "finish SOS screen");
				// end activity
				activity.finish();
			}
		}
	}

}
