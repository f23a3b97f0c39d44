/*
 * Lets the user edit the launcher's list of app buttons. The list is shown four at a time as
 * pages, starts with a fixed Call entry and ends with an add-app entry. Tapping a button moves a
 * highlight and enables the footer's modify and delete actions. Modify, or tapping the add entry,
 * opens AppSelectionActivity for a result; onActivityResult merges the returned app into the list,
 * saves it and redraws. An apps-drawer entry, when present, repeats in one column on every page,
 * with EMPTY entries padding the gaps; deleteEmptyAndApps strips these and addApps rebuilds them
 * after each change.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class LauncherAppEditor extends SimplePhoneActivity {
	private static final String TAG = "LauncherAppEditor";
	private SimpleHeader header;
	private SimpleFooter footer;
	/**
	 * Slot for a list entry is its index % 4; mainButtonOutlines holds the highlight frame of each
	 * slot.
	 */
	private CombinedImageButton[] mainButtons;
	private RelativeLayout[] mainButtonOutlines;
	private ArrayList<LauncherAppData> list;

	/**
	 * List index of the first button on the shown page; nextPage only steps it by
	 * mainButtons.length or resets it to 0, so it stays a multiple of four.
	 */
	private int currentPageOffset = 0;
	/**
	 * List index, not slot, of the highlighted entry, or -1 when nothing is selected.
	 */
	private int currentlySelectedIndex = -1;
	
	private SharedPreferences defaultSharedPreferences;
	
	private boolean showHelp = true;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_launcher_editor);
		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Read once per creation and passed to every long-click help listener set up below.
		showHelp = defaultSharedPreferences.getBoolean("show_help", true);

		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(me.fenvoza.library.gui.SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_warning);
		header.setText(getString(R.string.edit_launcher).toUpperCase(Locale.getDefault()));

		footer = new SimpleFooter(this);
		footer.setBackButtonToHome(false);
		footer.getButton(0).setText(R.string.next);
		footer.getButton(0).setOnClickListener(new FooterClickListener(this));
		footer.getButton(0).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_next_app, showHelp));
		footer.getButton(1).setText(R.string.modify);
		footer.getButton(1).setOnClickListener(new FooterClickListener(this));
		footer.getButton(1).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_modify_app, showHelp));
		footer.getButton(2).setText(R.string.delete);
		footer.getButton(2).setOnClickListener(new FooterClickListener(this));
		footer.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_delete_app, showHelp));

		mainButtons = new CombinedImageButton[4];
		mainButtonOutlines = new RelativeLayout[4];
		for (int i = 0; i < mainButtons.length; i++) {
			// View ids are looked up by name with the slot number built in, so the layout must
			// define these ids for slots 0 to 3 or the calls on the looked-up views throw.
			Button btn = (Button) findViewById(getResources().getIdentifier("layout_launcher_editor_button_" + i, "id", getPackageName()));
			btn.setSelected(true);
			ImageView img = (ImageView) findViewById(getResources().getIdentifier("layout_launcher_editor_button_" + i + "_iv", "id", getPackageName()));
			TextView tv = (TextView) findViewById(getResources().getIdentifier("layout_launcher_button_" + i + "_tv", "id", getPackageName()));
			mainButtons[i] = new CombinedImageButton(btn, img, tv);
			mainButtonOutlines[i] = (RelativeLayout) findViewById(getResources().getIdentifier("layout_launcher_editor_button_" + i + "_outline", "id", getPackageName()));
			mainButtons[i].setOnLongClickListener(SimpleUtil.setHelp(this, R.string.help_change_or_add_app, showHelp));
		}

		// The list is built before the saved offsets are restored, and fillPage must come after
		// both because it indexes the list with the restored offset.
		initList();
		if (savedInstanceState != null) {
			currentlySelectedIndex = savedInstanceState.getInt("currentlySelectedIndex", -1);
			currentPageOffset = savedInstanceState.getInt("currentPageOffset");
		}
		fillPage(currentPageOffset);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_four_button_editor_main_root));
		// setApps(-1) never drops the drawer: -1 % 4 is -1 in Java, which a found index never
		// yields, so the drawer layout is only rebuilt.
		setApps(-1);
		fillPage(currentPageOffset);
	}

	/**
	 * Strips and re-adds the drawer so its padding fits the current list, dropping it when its
	 * column equals that of index. Example: a drawer at list index 5 and index 9 share column 1,
	 * so setApps(9) removes it; with index 6 it is re-added starting at 5.
	 */
	private void setApps(int index) {
		int indexOfApps = -1;
		LauncherAppData apps = checkIfAppsExits();
		if (apps != null) {
			indexOfApps = list.indexOf(apps);
		}
		if (indexOfApps % 4 == (index % 4))
			indexOfApps = -1;

		deleteEmptyAndApps();
		if (indexOfApps > -1) {
			addApps(indexOfApps, apps);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentPageOffset", currentPageOffset);
		outState.putInt("currentlySelectedIndex", currentlySelectedIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful app selection is handled; any other result leaves the list untouched.
		if (requestCode == AppSelectionActivity.REQUEST_SELECT_APP && resultCode == AppSelectionActivity.RESULT_SELECTED_APP) {
			// inx is the list index of the button that opened the selection.
			int inx = data.getIntExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", -1);
			// check if deletion
			if (data.getBooleanExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_DELETION", false)) {
			} else {
				LauncherAppData lad = data.getParcelableExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP");
				// remove the replaced app if app replacment
				if (data.getBooleanExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", false)) {
					// For a replacement the old entry is removed first so the new one takes its
					// exact index.
					list.remove(inx);
				}
				// adding new app
				if (lad.intentAction.equals("Launcher2.applications")) {
					// deleting of empty spaces and apps
					deleteEmptyAndApps();
					// The drawer goes into the column of the tapped button and addApps repeats it
					// every four entries.
					addApps(inx % 4, lad);
				} else {
					// An index at or past the end is pulled back to the last position before inserting.
					if (inx >= list.size())
						inx = list.size() - 1;
					// After clamping, inserting at the add entry's index puts the new app just
					// before it, so the add entry stays last.
					list.add(inx, lad);
					// setApps rebuilds the drawer padding for the longer list and drops the drawer
					// if it now shares the new app's column.
					setApps(inx);
				}

			}
			// if no SenseView app is left, stop the SenseView services; the peers app replaces SOS
			boolean senseViewServiceNeeded = false;
			// Because of the break below, only the first SenseView entry in list order is checked
			// for the peers title.
			for(LauncherAppData tempdata : list){
				if(! tempdata.packageName.startsWith("si.torvenia.senseview.")) continue;
				// from here on, SenseView is needed, and SOS should be removed if there
				senseViewServiceNeeded = true;
				if(tempdata.packageName.startsWith("si.torvenia.senseview.serviceblebeacons")
				&& getResources().getString(tempdata.btnTitle).equalsIgnoreCase("peers"))
					removeSOS();
				break;
			}
			if(!senseViewServiceNeeded){
				Log.w(TAG, "Stopping senseView services");
				Intent intent = new Intent("si.torvenia.senseview.ConnectServiceCommand");
				intent.putExtra("si.torvenia.senseview.ConnectServiceCommandType", "si.torvenia.senseview.CommandStopServices");
				sendBroadcast(intent);
			}
						
			SimpleUtil.saveLauncherAppList(this, list);
			fillPage(currentPageOffset);
		}
	}

	private void removeSOS() {
		int i = 0;
		for (LauncherAppData tempdata : list) {
			// the SOS app is matched by its title
			// Contact, approved-app and padding entries have no title resource (0) and are skipped.
			if (tempdata.btnTitle != 0 && getResources().getString(tempdata.btnTitle).equalsIgnoreCase("SOS")) {
				// Breaking straight after the removal keeps the for-each iterator from advancing
				// over the changed list, which would throw ConcurrentModificationException.
				list.remove(i);
				createCustomToast(getResources().getString(R.string.peers_replaces_sos_message), Toast.LENGTH_LONG);
				break;
			}
			i += 1;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// More than four entries means more than one page; commit writes the flag synchronously
		// each time the editor leaves the foreground.
		if (list.size() > 4)
			defaultSharedPreferences.edit().putBoolean("toggle_install_external_apps", true).commit();
		else
			defaultSharedPreferences.edit().putBoolean("toggle_install_external_apps", false).commit();
	}

	/**
	 * Call is forced to index 0 and the add entry to the end; deleteApp, deleteEmptyAndApps and
	 * onButtonSelected rely on these two positions.
	 */
	private void initList() {
		// load the saved apps
		list = SimpleUtil.loadLauncherAppList(this);
		// buttons: Call, plus btn
		list.add(0, new LauncherAppData(R.string.call, "", R.drawable.call_launcher, R.string.btn_help_call, "Launcher2.call", getPackageName()));
		list.add(new LauncherAppData(R.string.add_app, "", 0, 0, "Launcher2.add_app", getPackageName()));
	}

	/**
	 * Turns off modify and delete and clears every outline; fillPage turns them back on only if
	 * the selected entry is on the shown page.
	 */
	private void clearSelection() {
		footer.disableButton(1, false);
		footer.disableButton(2, false);
		for (RelativeLayout rl : mainButtonOutlines)
			rl.setBackgroundResource(0);
	}

	/**
	 * Maps a slot to its theme colour: 0 green, 1 yellow, 2 blue, 3 red, anything else the
	 * placeholder.
	 */
	public int getDrawableFromIndex(int index) {
		return index == 0 ? me.fenvoza.library.gui.SetTheme.getAttributeID(getTheme(), R.attr.btngreen) :
		index == 1 ? me.fenvoza.library.gui.SetTheme.getAttributeID(getTheme(), R.attr.btnyellow) :
		index == 2 ? me.fenvoza.library.gui.SetTheme.getAttributeID(getTheme(), R.attr.btnblue) :
		index == 3 ? me.fenvoza.library.gui.SetTheme.getAttributeID(getTheme(), R.attr.btnred) :
		me.fenvoza.library.gui.SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
	}
	

	/**
	 * Draws the entries from startingOffset, which must be a multiple of four so that offset % 4
	 * and startingOffset + i name the same entry.
	 */
	private void fillPage(int startingOffset) {
		// Example: with 9 entries, offset 4 shows next because 8 < 9; at offset 8 the test fails
		// and, as 8 is not below 4, next keeps its state and wraps to page one.
		if (mainButtons.length + startingOffset < list.size()) {
			// if there are more items, let's show the next button
			footer.enableButton(0, false);
			footer.getButton(0).setText(R.string.next);

		} else if (startingOffset < mainButtons.length) {
			// if we are on the first page, disable the next button
			footer.disableButton(0, false);
		}

		clearSelection();
		int offset = startingOffset;
		for (; offset < mainButtons.length + startingOffset && offset < list.size(); offset++) {

			int i = offset % mainButtons.length;

			LauncherAppData lad = list.get(startingOffset + i);
			if (lad.intentAction.equals("EMPTY")) {
				mainButtons[i].clear();
			} else {
				if (lad.intentAction.startsWith("Launcher2.outer_approved_app")) {
					// Approved outer apps carry extra data after a colon in intentAction; the
					// second field is passed to getAppDrawable to fetch the icon.
					String[] appData = lad.intentAction.split(":");
					mainButtons[i].set(lad, getDrawableFromIndex(i), ApprovedApplicationsActivity.getAppDrawable(lad.titleString,
					appData[1], getPackageManager(), getApplicationContext()));
				} else {
					mainButtons[i].set(list.get(startingOffset + i),
					getDrawableFromIndex(i));
				}
				// The listener stores the list index, not the slot, so a click selects the right
				// entry on any page.
				mainButtons[i].setOnClickListener(new MainBtnClickListener(this, offset));
			}

			if (offset == currentlySelectedIndex) {
				mainButtonOutlines[i].setBackgroundResource(me.fenvoza.library.gui.SetTheme.getAttributeID(getTheme(), R.attr.btnblue));
				footer.enableButton(1, false);
				footer.enableButton(2, false);
			}

			// the last item is shown without an image
			if (offset + 1 == list.size()) {
				// That last item is the add entry, so its button shows no image.
				mainButtons[i].getImg().setImageDrawable(null);
			}
		}

		// on the last page, clear the buttons left unused
		if (offset == list.size()) {
			// Example: 6 entries on the page at offset 4 fill slots 0 and 1, leaving remainder 2,
			// so slots 2 and 3 are cleared; a full last page gives remainder 0 and nothing is
			// cleared.
			int remainder = offset % mainButtons.length;
			if (remainder != 0) {
				for (int i = 0; i < mainButtons.length - remainder; i++)
					mainButtons[i + remainder].clear();
			}

		}
		if (currentlySelectedIndex != -1)
			deselectSelectedButton();
	}

	/**
	 * Opens AppSelectionActivity for the entry at listIndex: the add entry asks for a new app at
	 * that index, any entry but Call asks for a replacement, and onActivityResult handles both
	 * answers.
	 */
	private void onButtonClicked(int listIndex) {
		LauncherAppData boundApp = list.get(listIndex);

		// if plus app, let's start app selection
		if (boundApp.intentAction.equals("Launcher2.add_app")) {
			Intent i = new Intent(this, AppSelectionActivity.class);
			i.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", listIndex);
			startActivityForResult(i, AppSelectionActivity.REQUEST_SELECT_APP);

		} else {
			// if it is call app, let's notify user that this is not allowed
			if (boundApp.intentAction.equals("Launcher2.call")) {
				createCustomToast(R.string.cannot_edit_call_txt_btns, Toast.LENGTH_SHORT);
			} else {
				Intent i = new Intent(this, AppSelectionActivity.class);
				i.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", listIndex);
				i.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", true);
				startActivityForResult(i, AppSelectionActivity.REQUEST_SELECT_APP);
			}

		}
	}

	private void onButtonSelected(int listIndex) {
		// if plus button is selected, let's start activity for selection
		if (listIndex == list.size() - 1) {
			// Selecting the add entry needs no confirming step, so it goes straight to app
			// selection.
			onButtonClicked(listIndex);
		} else if (listIndex != currentlySelectedIndex) {
			if (currentlySelectedIndex != -1)
				mainButtonOutlines[currentlySelectedIndex % mainButtons.length].setBackgroundResource(0);
			currentlySelectedIndex = listIndex;
			mainButtonOutlines[listIndex % mainButtons.length].setBackgroundResource(me.fenvoza.library.gui.SetTheme.getAttributeID(getTheme(), R.attr.btnblue));
			footer.enableButton(1, false);
			footer.enableButton(2, false);
		}
	}

	private void deselectSelectedButton() {
		// Requires a selection; callers check currentlySelectedIndex is not -1 first.
		mainButtonOutlines[currentlySelectedIndex % mainButtons.length].setBackgroundResource(0);
		currentlySelectedIndex = -1;
		footer.disableButton(1, false);
		footer.disableButton(2, false);
	}

	/**
	 * Method for checking if apps has been added to the homescreen
	 * 
	 * @return the apps object if found, else null
	 */
	private LauncherAppData checkIfAppsExits() {
		// Returns the first drawer entry; addApps inserts one object repeatedly, so indexOf on the
		// result gives its first position.
		for (LauncherAppData data : list) {
			if (data.intentAction.equals("Launcher2.applications")) return data;
		}
		return null;
	}

	/**
	 * Walks backwards and stops before index 0, so the Call entry is never examined or removed.
	 */
	private void deleteEmptyAndApps() {
		for (int i = list.size() - 1; i > 0; i--) {
			LauncherAppData lad = list.get(i);
			if (lad.intentAction.equals("EMPTY"))
				list.remove(lad);
			else if (lad.intentAction.equals("Launcher2.applications"))
				list.remove(lad);
		}
	}

	/**
	 * Inserts the drawer at appsIndex and then every four entries, filling gaps with one shared
	 * EMPTY object, so the drawer keeps the same slot on each page; newSize estimates the final
	 * length as listSize / 4 * appsIndex + listSize.
	 */
	private void addApps(int appsIndex, LauncherAppData applications) {
		int listSize = list.size();
		// Example: 6 entries and appsIndex 1 give newSize 7; the drawer goes in at 1, then at 5,
		// and the next step, 9, exceeds newSize, ending with the drawer on both pages.
		int newSize = (listSize / 4 * appsIndex) + listSize;
		LauncherAppData emptyLad = new LauncherAppData(0, "", 0, 0, "EMPTY", "");
		if (list.size() > 4) {

			list.add(appsIndex, applications);
			int tmpindex = appsIndex;
			// adding empty fields
			while (tmpindex < newSize) {
				tmpindex += 4;
				if ((tmpindex > listSize && tmpindex < newSize)) {

					Log.e("apps", "tmpindex " + tmpindex + " newsize " + newSize + " listSize " + listSize + " " + list.size());
					for (int k = list.size() - 1; k < tmpindex; k++)
						list.add(k, emptyLad);

				}
				if (tmpindex > newSize || tmpindex > list.size())
					continue;

				list.add(tmpindex, applications);

			}

		} else if (list.size() <= 4) {
			Log.e("apps", "tmpindex " + appsIndex + " newsize " + newSize + " listSize " + listSize + " " + list.size());

			// With at most four entries there is one page. Example: 3 entries and appsIndex 3 give
			// newSize 3, so EMPTY goes in at 2 and the drawer at 3, ahead of the add entry.
			if (appsIndex >= listSize && appsIndex <= newSize)
				for (int k = list.size() - 1; k < appsIndex; k++)
					list.add(k, emptyLad);

			if (appsIndex > newSize)
				return;
			list.add(appsIndex, applications);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and does nothing; other keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds the activity weakly so the listener does not keep it alive, and ignores clicks once it
	 * is collected; the view id picks the action: button 0 pages, 1 modifies the selection, 2
	 * deletes it.
	 */
	private static class FooterClickListener implements View.OnClickListener {
		private WeakReference<LauncherAppEditor> w;

		public FooterClickListener(LauncherAppEditor a) {
			w = new WeakReference<LauncherAppEditor>(a);
		}

		@Override
		public void onClick(View v) {
			LauncherAppEditor a = w.get();
			if (a != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				final int id = v.getId();
				if (id == R.id.footer_btn_0) {
					nextPage(a);
				} else if (id == R.id.footer_btn_1) {
					a.onButtonClicked(a.currentlySelectedIndex);
				} else if (id == R.id.footer_btn_2) {
					deleteApp(a);
				}
			}
		}

		/**
		 * Index 0 is Call and -1 means no selection; both fall through to the toast.
		 */
		private void deleteApp(LauncherAppEditor a) {
			// the call button at index 0 cannot be deleted
			if (a.currentlySelectedIndex > 0) {
				int indexOfApps = -1;
				LauncherAppData apps = a.checkIfAppsExits();
				// find the index of apps
				if (apps != null)
					indexOfApps = a.list.indexOf(apps);

				// Kept before removal because the drawer check below compares against the removed
				// position.
				int removedIndex = a.currentlySelectedIndex;
				a.list.remove(a.currentlySelectedIndex);
				// if items's position is the same as apps drawer, this is set to -1 to delete this
				if (removedIndex == indexOfApps)
					indexOfApps = -1;
				// if the selected button is also the last one select the previous one
				if (a.currentlySelectedIndex == a.list.size() - 1)
					a.currentlySelectedIndex = a.currentlySelectedIndex - 1;
				// delete all empty components and apps
				a.deleteEmptyAndApps();

				// re-add the apps drawer unless it shares the deleted button's position
				if (indexOfApps > -1 && indexOfApps != removedIndex % 4) {
					a.addApps(indexOfApps, apps);
				}

				// The page is redrawn at the same offset and the changed list is saved.
				a.fillPage(a.currentPageOffset);
				SimpleUtil.saveLauncherAppList(a, a.list);
			}// if call, show a toast
			else {
				a.createCustomToast(R.string.cannot_edit_call_txt_btns, Toast.LENGTH_SHORT);
			}

		}

		/**
		 * Advances one page while entries remain beyond it, otherwise wraps to the first. Example:
		 * 9 entries at offset 4 go to 8; at 8, 12 is not below 9, so it returns to 0.
		 */
		private void nextPage(LauncherAppEditor a) {
			for (CombinedImageButton btn : a.mainButtons) {
				btn.clear();
			}
			if (a.currentPageOffset + a.mainButtons.length < a.list.size()) {
				a.currentPageOffset = a.currentPageOffset + a.mainButtons.length;
				a.fillPage(a.currentPageOffset);
			} else {
				a.currentPageOffset = 0;
				a.fillPage(a.currentPageOffset);
			}

		}
	}

	/**
	 * Bound to one list index when fillPage draws the page; a click selects that entry rather than
	 * opening it.
	 */
	private static class MainBtnClickListener implements View.OnClickListener {
		private WeakReference<LauncherAppEditor> w;
		private int index = -1;

		public MainBtnClickListener(LauncherAppEditor a, int index) {
			w = new WeakReference<LauncherAppEditor>(a);
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			LauncherAppEditor a = w.get();
			if (a != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				a.onButtonSelected(index);
			}
		}
	}
}
