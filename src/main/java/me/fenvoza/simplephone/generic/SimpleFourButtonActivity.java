/*
 * Base screen that pages a list four items at a time onto four large buttons, with footer button 0
 * acting as a wrapping Next. Each onResume calls the subclass's populateList and redraws the
 * current page with fillPage. fillPage colours each button, may draw a contact photo or launcher
 * icon, and attaches a listener that carries the item's list index. Clicks go to
 * onMainButtonClick, or in selectable mode only move a blue outline. The page offset and the
 * selected list index survive recreation through the saved-instance bundle.
 */
package me.fenvoza.simplephone.generic;

import android.app.Activity;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.ImageFetc;
import me.fenvoza.library.gui.SetTheme;

import si.torvenia.library.mobilisuperlibrary.R;

public abstract class SimpleFourButtonActivity extends SimplePhoneActivity {

	private Button[] mainButtons;
	private LinearLayout[] mainButtonOutlines;
	private ImageView[] mainButtonsImages;
	private TextView[] mainButtonsTexts;

	private boolean nextEnabled = true;
	private SimpleFooter footer;
	private SimpleHeader header;
	private ArrayList<SimpleListable> list;
	private int currentPageOffset = 0;
	private boolean buttonSelectableEnabled = false;
	private int currentlySelectedIndex = -1;
	private SharedPreferences defPrefs;
	private ImageFetc mImageFetcher;
	private boolean isContactScreen = false;
	private boolean isSendSmsScreen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_four_button_main);

		defPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		header = new SimpleHeader(findViewById(R.id.header_root));
		footer = new SimpleFooter(this);
		footer.getButton(0).setText(R.string.next);
		footer.getButton(0).setOnClickListener(new FooterClickListener(this));
		mainButtons = new Button[4];
		mainButtonOutlines = new LinearLayout[4];
		mainButtonsImages = new ImageView[4];
		mainButtonsTexts = new TextView[4];
		// Each button has an outline, image and text view, found by suffixed names such as
		// layout_four_button_2_iv. All four arrays share the button index.
		for (int i = 0; i < mainButtons.length; i++) {
			this.mainButtons[i] = ((Button) findViewById(getResources().getIdentifier(
					"layout_four_button_" + i, "id", getPackageName())));
			this.mainButtonOutlines[i] = ((LinearLayout) findViewById(getResources().getIdentifier(
					"layout_four_button_" + i + "_outline", "id", getPackageName())));
			this.mainButtonsImages[i] = ((ImageView) findViewById(getResources().getIdentifier(
					"layout_four_button_" + i + "_iv", "id", getPackageName())));
			this.mainButtonsTexts[i] = ((TextView) findViewById(getResources().getIdentifier(
					"layout_four_button_" + i + "_tv", "id", getPackageName())));
			this.mainButtons[i].setSelected(true);
		}
		// Restores the page and selection saved in onSaveInstanceState. They are drawn later, when
		// onResume calls refreshList.
		if (savedInstanceState != null) {

			currentPageOffset = savedInstanceState.getInt("currentPageOffset", 0);
			currentlySelectedIndex = savedInstanceState.getInt("currentlySelectedIndex", -1);
		}

		this.mImageFetcher = new ImageFetc(getApplicationContext(), 210);
		mImageFetcher.setImageFadeIn(false);

		// Called last so that subclasses can rely on the footer, header and buttons already
		// existing.
		setHelp();
	}

	public ImageView[] getMainButtonsImages() {
		return mainButtonsImages;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putInt("currentPageOffset", currentPageOffset);
		outState.putInt("currentlySelectedIndex", currentlySelectedIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_four_button_main_root));
		// Repopulates on every resume, so the data is rebuilt while the screen stays on the saved
		// page.
		refreshList();
	}

	protected void refreshList() {
		list = populateList();
		Log.i("list", "" + list.size());
		fillPage(currentPageOffset);
	}

	public ArrayList<SimpleListable> getList() {
		return list;
	}

	/**
	 * Called every time the list is refreshed; provides the data shown on the
	 * main buttons.
	 */
	protected abstract ArrayList<SimpleListable> populateList();

	/**
	 * ListIndex is the position in the list, not the button slot.
	 */
	protected abstract void onMainButtonClick(View v, int ListIndex);

	protected abstract void setHelp();

	protected SimpleFooter getFooter() {
		return footer;
	}

	protected SimpleHeader getHeader() {
		return header;
	}

	protected Button[] getMainButtons() {
		return mainButtons;
	}

	protected void setIsContactScreen(boolean isContact) {
		this.isContactScreen = isContact;
	}

	protected void setSendSmsScreen(boolean isSendSmsScreen) {
		this.isSendSmsScreen = isSendSmsScreen;
	}

	protected ArrayList<SimpleListable> getMutableList() {
		return list;
	}

	/**
	 * Maps a slot to a theme colour: 0 green, 1 yellow, 2 blue, 3 red, anything else the
	 * placeholder. Each is resolved from the current theme's attributes.
	 */
	public int getDrawableFromIndex(int index) {
		int drawableId = 0;
		if (index == 0) {
			Log.e("index", index + "" + SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
			drawableId = SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
		} else if (index == 1) drawableId = SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
		else if (index == 2) drawableId = SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
		else if (index == 3) drawableId = SetTheme.getAttributeID(getTheme(), R.attr.btnred);
		else drawableId = SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
		return drawableId;
	}

	private static class FooterClickListener implements View.OnClickListener {

		private WeakReference<SimpleFourButtonActivity> w;

		public FooterClickListener(SimpleFourButtonActivity a) {
			w = new WeakReference<SimpleFourButtonActivity>(a);
		}

		public void onClick(View v) {
			SimpleFourButtonActivity a = w.get();
			if (a != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Advances one page while items remain, otherwise wraps to 0. With ten items the
				// offsets run 0, 4, 8, then back to 0, because 8 + 4 is not below 10.
				if ((a.currentPageOffset + a.mainButtons.length) < a.list.size()) {
					a.currentPageOffset += a.mainButtons.length;
					a.fillPage(a.currentPageOffset);
				} else {
					a.currentPageOffset = 0;
					a.fillPage(a.currentPageOffset);
				}
			}
		}

	}

	private void fillPage(int startingOffset) {
		// Next is enabled when items remain past this page, and is disabled only on a single-page
		// list. On the last of several pages it stays enabled so it can wrap to the first.
		// Example: ten items at offset 8 give 12 < 10 false and 8 < 4 false, so Next stays on;
		// three items at offset 0 disable it.
		if ((mainButtons.length + startingOffset) < list.size()) {
			if (nextEnabled) {
				footer.enableButton(0, false);
				footer.getButton(0).setText(R.string.next);
			}
		} else {
			if (startingOffset < (mainButtons.length)) {
				footer.disableButton(0, false);
			}
		}
		// All outlines are cleared first, and the loop redraws only the selected one if it lies on
		// this page.
		clearSelection();
		int offset = startingOffset;
		// Fills slot offset % 4 for each list position on the page. i + startingOffset equals
		// offset when startingOffset is a multiple of four, as FooterClickListener keeps it.
		while (offset < (mainButtons.length + startingOffset) && offset < list.size()) {
			final int i = offset % mainButtons.length;

			clearBtn(i);
			mainButtons[i].setClickable(true);
			mainButtons[i].setBackgroundResource(getDrawableFromIndex(i));

			mainButtons[i].setText(list.get(i + startingOffset).list());
			// The listener captures the list position, not the slot, so selection and clicks refer
			// to list items.
			mainButtons[i].setOnClickListener(new MainBtnClickListener(this, offset));

			if (isContactScreen) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// The last list entry is left as plain text and never gets a photo or icon.
				if (defPrefs.getBoolean("show_carers_photo", true)
						&& (i + startingOffset) != list.size() - 1) {
					Contact c = (Contact) list.get(i + startingOffset);
					String path = c.getPicPath();

					// Blank paths get the centred call icon without trying the loader.
					if (path == null || path.equals("") || path.equals(" ")) {
						{
							Log.i("SimplePhone", "no img on path : " + path + " / " + c.getContactID());
							lp.gravity = Gravity.CENTER;
							mainButtonsImages[i].setLayoutParams(lp);
							setIcon(mainButtons[i], mainButtonsImages[i], mainButtonsTexts[i], list.get(i
									+ startingOffset).list(), i, R.drawable.call_launcher);
						}
					} else {
						Log.i("SimplePhone", "path : " + path + " / " + c.getContactID());
						mainButtonsImages[i].setScaleType(ImageView.ScaleType.FIT_XY);

						lp.setMargins(7, 4, 4, 5);
						lp.gravity = Gravity.CENTER;
						mainButtonsImages[i].setLayoutParams(lp);
						// On success the name moves to a marquee TextView anchored at the bottom,
						// and the button's own text and colour are cleared. On failure the call
						// icon is used instead.
						boolean suc = setImageinImageView(mainButtonsImages[i], path, c.getContactID());

						if (!suc) {
							setIcon(	mainButtons[i], mainButtonsImages[i], mainButtonsTexts[i], list.get(i
												+ startingOffset).list(), i, R.drawable.call_launcher);
						} else {
							mainButtonsTexts[i].setText(list.get(i + startingOffset).list());
							mainButtonsTexts[i].setVisibility(View.VISIBLE);
							mainButtonsTexts[i].setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
							mainButtonsImages[i].setVisibility(View.VISIBLE);
							setLayoutParams(mainButtonsTexts[i], mainButtonsImages[i]);

							mainButtonsTexts[i].setSelected(true);

							mainButtonsTexts[i].setEllipsize(TextUtils.TruncateAt.MARQUEE);
							mainButtonsTexts[i].setMarqueeRepeatLimit(-1);
							mainButtonsTexts[i].setHorizontallyScrolling(true);
							mainButtonsTexts[i].setSingleLine();
							mainButtons[i].setText("");
							mainButtons[i]
									.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));

						}
					}
				} else if (!defPrefs.getBoolean("show_carers_photo", true)
						&& (i + startingOffset) != list.size() - 1) {
					// With photos turned off, the icon depends on whether this is the SMS screen.
					if (isSendSmsScreen) {
						setIcon(mainButtons[i], mainButtonsImages[i], mainButtonsTexts[i], list.get(i
								+ startingOffset).list(), i, R.drawable.sms_launcher);
					} else {
						setIcon(mainButtons[i], mainButtonsImages[i], mainButtonsTexts[i], list.get(i
								+ startingOffset).list(), i, R.drawable.call_launcher);
					}
				}

			}

			if (offset == currentlySelectedIndex) mainButtonOutlines[i]
					.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnblue));

			offset++;
		}
		// Runs only on the list's final page. remainder counts the filled slots and the rest are
		// cleared. For example, ten items at offset 8 fill two slots and clear slots 2 and 3, and
		// an empty list clears all four.
		if (offset >= list.size()) {
			int remainder = offset - startingOffset;
			for (int i = 0; i < mainButtons.length - remainder; i++) {
				clearBtn(i + remainder);
			}
		}
	}

	private void setIcon(Button btn, ImageView img, TextView tv, String titleString, int ind, int imgRes) {
		btn.setEnabled(true);
		img.setImageResource(imgRes);
		img.setVisibility(View.VISIBLE);
		setImgSize(btn, img);
		tv.setVisibility(View.GONE);
		btn.setText(titleString);
		btn.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// Slot 0 keeps whatever background the button already has.
		if (ind != 0) btn.setBackgroundResource(getDrawableFromIndex(ind));

	}

	private void setImgSize(Button btn, ImageView img) {
		int imageWidth = 0;
		// The icon is a square one fifth of the screen's width in portrait, or of its height
		// otherwise. A portrait screen 720 pixels wide gives 144 by 144.
		Display display = ((Activity) btn.getContext()).getWindowManager().getDefaultDisplay();
		if (btn.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			imageWidth = (int) (display.getWidth() * .2f);
		} else {
			imageWidth = (int) (display.getHeight() * .2f);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.width = imageWidth;
		lp.height = imageWidth;
		lp.gravity = Gravity.CENTER;
		img.setLayoutParams(lp);
	}

	private void setLayoutParams(TextView tv, ImageView iv) {
		RelativeLayout.LayoutParams lpTv = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// -1 is RelativeLayout.TRUE, which pins the name to the bottom of the parent. Both
		// orientations use the same margins.
		lpTv.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			lpTv.setMargins(5, 0, 5, 15);
		} else {
			lpTv.setMargins(5, 0, 5, 15);
		}

		tv.setLayoutParams(lpTv);

	}

	/**
	 * Returns a slot to its empty state: no text, placeholder colour, not clickable, and no image
	 * or overlay text.
	 */
	private void clearBtn(int index) {
		mainButtons[index].setText("");
		mainButtons[index].setBackgroundResource(SetTheme.getAttributeID(getTheme(),
				R.attr.btnplaceholder));
		mainButtons[index].setClickable(false);
		mainButtonsTexts[index].setVisibility(View.GONE);
		mainButtonsImages[index].setImageResource(0);
		mainButtonsImages[index].setImageDrawable(null);
		mainButtonsImages[index].setVisibility(View.GONE);
	}

	/**
	 * Sets bitmap or drawable on ImageView and returns true on success
	 */

	public boolean setImageinImageView(ImageView img, String picPath, long contactID) {

		// picPath must be non-null, since it is wrapped in a File and trimmed before any check.
		File f = new File(picPath);
		if (picPath.trim().equals("") || (!f.exists())) {
			// A missing file falls back to the system contact photo when a contact id is known. Id
			// 0 gets the launcher icon and a false result.
			if (contactID == 0) {
				Log.i("SimplePhone", "no cutsom image");
				if (isSendSmsScreen) {
					img.setImageResource(R.drawable.sms_launcher);
				} else {
					img.setImageResource(R.drawable.call_launcher);
				}
				return false;
			} else {
				Log.i("SimplePhone", "image doesn't exist, but have contactID");
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
				InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(
						getContentResolver(), contactUri);

				// The contact has no stored photo, so the caller draws its own icon.
				if (photo == null) return false;
				try {
					mImageFetcher.loadImage(photo, img);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

		} else {
			Log.i("SimplePhone", "image exists");
			img.setVisibility(View.VISIBLE);

			try {
				mImageFetcher.loadImage(picPath, img);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}

	}

	protected void setNextEnabled(boolean enabled) {
		this.nextEnabled = enabled;
		// Turning Next off disables it at once. Turning it on takes effect at the next fillPage,
		// and only if more items remain.
		if (!nextEnabled) {
			footer.disableButton(0, false);
		}
	}

	protected boolean getNextEnabled() {
		return nextEnabled;
	}

	private static class MainBtnClickListener implements View.OnClickListener {
		private int contactListIndex = -1;
		private WeakReference<SimpleFourButtonActivity> w;

		public MainBtnClickListener(SimpleFourButtonActivity a, int contactListIndex) {
			w = new WeakReference<SimpleFourButtonActivity>(a);
			this.contactListIndex = contactListIndex;
		}

		public void onClick(View v) {
			final SimpleFourButtonActivity a = w.get();
			if (a != null) {
				// In selectable mode a tap only moves the highlight, and the subclass is not told.
				if (!a.buttonSelectableEnabled) a.onMainButtonClick(v, contactListIndex);
				else a.selectMainButton(contactListIndex);
			}

		}
	}

	public void setSelectableButtons(boolean selectable) {
		this.buttonSelectableEnabled = selectable;

	}

	public boolean isSelectableEnabled() {
		return this.buttonSelectableEnabled;
	}

	public void selectMainButton(int buttonIndex) {
		// Selecting the current item again does nothing, so a second tap does not deselect it.
		if (buttonIndex == currentlySelectedIndex) {

		} else {
			// Outlines are indexed by list position modulo four, so list item 6 lights slot 2. The
			// old slot is cleared even if its item belongs to another page.
			if (currentlySelectedIndex != -1) mainButtonOutlines[currentlySelectedIndex % mainButtons.length]
					.setBackgroundResource(0);
			currentlySelectedIndex = buttonIndex;

			mainButtonOutlines[buttonIndex % mainButtons.length].setBackgroundResource(SetTheme
					.getAttributeID(getTheme(), R.attr.btnblue));
		}
	}

	private void clearSelection() {
		for ( LinearLayout fl : mainButtonOutlines) {
			fl.setBackgroundResource(0);

		}
	}
}
