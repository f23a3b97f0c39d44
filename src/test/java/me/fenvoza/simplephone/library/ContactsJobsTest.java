package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.HomeDevice.button;
import static me.fenvoza.simplephone.HomeDevice.buttonTexts;
import static me.fenvoza.simplephone.HomeDevice.enterData;
import static me.fenvoza.simplephone.HomeDevice.lastToast;
import static me.fenvoza.simplephone.HomeDevice.start;
import static me.fenvoza.simplephone.HomeDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.generic.SimpleUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import si.torvenia.library.mobilisuperlibrary.R;

/** Contacts, launcher buttons, kids profile and pictures, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeDevice.JpegCamera.class)
public class ContactsJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = HomeDevice.prefs();
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void phone() {
		HomeDevice.prepare();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void clearHandler() {
		// CameraActivity installs a process-wide handler; it must not outlive the test.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	// ---- contacts ----

	@Test
	public void contactsImportPickEditAndSave() {
		phonebook("Ann", "111");
		long bob = phonebook("Bob", "222", "333");
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		button(menu, "layout_eight_button_", 0).performClick();
		ContactSelectionActivity list = start(ContactSelectionActivity.class, next(menu));

		list.findViewById(R.id.footer_btn_2).performClick();
		settle();
		assertEquals("[ANN, BOB]", names());
		assertEquals("[ANN, BOB, " + app.getString(R.string.add_new) + "]", buttonTexts(list, "layout_four_button_"));

		// the last entry adds a new contact, which is picked from the phonebook; with the messaging
		// account on, a carer has a username
		prefs.edit().putBoolean(app.getString(R.string.preference_key_use_rabbit), true).commit();
		button(list, "layout_four_button_", 2).performClick();
		DefineContactActivity define = start(DefineContactActivity.class, next(list));
		define.findViewById(R.id.header_button_1).performClick();
		Intent pick = next(define);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(define).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, bob)));
		ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertEquals(2, numbers.getAdapter().getCount());
		shadowOf(numbers).performItemClick(1);
		assertEquals("BOB", text(define, R.id.wc_et_name));
		assertEquals("333", text(define, R.id.wc_et_number));

		// name and username are typed on the data screen; the carer toggle is switched on
		define.findViewById(R.id.wc_et_name).performClick();
		enterData(define, "Robert");
		define.findViewById(R.id.editTextRabbitName).performClick();
		enterData(define, "bob.carer");
		define.findViewById(R.id.check_isCarer).performClick();
		define.findViewById(R.id.footer_btn_1).performClick();

		assertTrue(define.isFinishing());
		Contact saved = SimpleUtil.getContact(app, "333", "ROBERT");
		assertNotNull(saved);
		assertTrue(saved.isCarer());
		assertEquals("bob.carer", saved.getRabbitID());
		assertEquals(bob, saved.getContactID());
		assertEquals("[ROBERT, ANN, BOB]", names());
	}

	@Test
	public void deletingAContactRemovesItAndSaysSo() {
		Contact ann = HomeDevice.contact("ANN", "111", false, false, "");
		DefineContactActivity define = editContact(ann);
		define.findViewById(R.id.footer_btn_2).performClick();
		assertEquals("[]", names());
		assertEquals(app.getString(R.string.contact_deleted), lastToast());
	}

	@Test
	public void contactsRemovedWhileOnALaterPageLeaveNoStaleButtons() {
		List<Contact> added = new ArrayList<Contact>();
		for (String name : new String[] { "ANN", "BOB", "CID", "DAN", "EVE", "FAY", "GUS", "HAL" }) {
			added.add(HomeDevice.contact(name, "10" + added.size(), false, false, ""));
		}
		ActivityController<ContactSelectionActivity> screen = Robolectric.buildActivity(ContactSelectionActivity.class).setup();
		ContactSelectionActivity list = screen.get();
		list.findViewById(R.id.footer_btn_0).performClick();
		assertEquals("[EVE, FAY, GUS, HAL]", buttonTexts(list, "layout_four_button_"));

		screen.pause();
		for (Contact c : added.subList(3, 8)) {
			SimpleUtil.deleteContact(app, c);
		}
		screen.resume();
		// ANN, BOB, CID and "add new" now fit on the first page; the second page is empty
		assertEquals("[]", buttonTexts(list, "layout_four_button_"));
	}

	@Test
	public void carerToggleStopsAtFourCarers() {
		for (int i = 0; i < 4; i++) {
			HomeDevice.contact("CARER " + i, "10" + i, true, false, "");
		}
		Contact ann = HomeDevice.contact("ANN", "111", false, false, "");
		DefineContactActivity define = editContact(ann);
		define.findViewById(R.id.check_isCarer).performClick();
		assertEquals(app.getString(R.string.enough_carers), lastToast());
		define.findViewById(R.id.footer_btn_1).performClick();
		assertFalse(SimpleUtil.getContact(app, ann.getID()).isCarer());
		assertEquals(4, SimpleUtil.numOfContacts(app, true, false));

		// a carer can always be switched off, and is then saved over its own row
		Contact carer = SimpleUtil.getContactList(app, true, false).get(0);
		define = editContact(carer);
		define.findViewById(R.id.btn_isCarer).performClick();
		define.findViewById(R.id.footer_btn_1).performClick();
		assertEquals(3, SimpleUtil.numOfContacts(app, true, false));
		assertEquals(5, SimpleUtil.numOfContacts(app, true, true));
	}

	@Test
	public void contactsStoreRoundTrip() {
		Contact c = new Contact(-1, 42, "O'NEIL", "555", true, true, "/pics/o.jpg", "oneil");
		SimpleUtil.saveContact(app, c);
		Contact back = SimpleUtil.getContact(app, "555", "O'NEIL");
		assertEquals(42, back.getContactID());
		assertEquals("/pics/o.jpg", back.getPicPath());
		assertEquals("oneil", back.getRabbitID());
		assertTrue(back.isCarer() && back.isActive());
		assertEquals(back.getID(), SimpleUtil.getContactFromRabbitId(app, "oneil").getID());
		assertTrue(SimpleUtil.contactExists(app, 42));
		assertEquals(1, SimpleUtil.getFilteredList(app, true, true, "'NEI").size());

		back.setNumber("556");
		SimpleUtil.saveContact(app, back);
		assertEquals(1, SimpleUtil.numOfContacts(app, true, true));
		assertEquals("556", SimpleUtil.getContact(app, back.getID()).getNumber());
		assertTrue(SimpleUtil.deleteContact(app, back));
		assertNull(SimpleUtil.getContact(app, back.getID()));
	}

	// ---- launcher buttons ----

	@Test
	public void addAContactButtonOnTheHomeScreen() {
		HomeDevice.contact("ANN", "111", false, false, "");
		prefs.edit().putBoolean("toggle_install_external_apps", true).commit();
		Launcher2 home = HomeDevice.home().get();
		// call, text, locate, sos | add
		home.findViewById(R.id.layout_launcher_btn_apps).performClick();
		button(home, "layout_launcher_button_", 0).performClick();
		Intent select = next(home);
		assertEquals(4, select.getIntExtra(AppSelectionActivity.EXTRA_LAUNCHER_INDEX, -1));
		AppSelectionActivity apps = start(AppSelectionActivity.class, select);
		assertEquals("[CALL, TEXT, LOCATE, SOS]", buttonTexts(apps, "layout_four_button_settings_"));

		button(apps, "layout_four_button_settings_", 0).performClick();
		Intent carers = next(apps);
		assertTrue(carers.getBooleanExtra("me.fenvoza.simplephone.library.IsFromCallApp", false));
		AdvancedCarerViewActivity who = start(AdvancedCarerViewActivity.class, carers);
		button(who, "layout_four_button_", 0).performClick();
		Intent contact = result(who, 123456);
		shadowOf(apps).receiveResult(carers, 123456, contact);
		shadowOf(home).receiveResult(select, AppSelectionActivity.RESULT_SELECTED_APP, result(apps, 101));

		List<LauncherAppData> saved = SimpleUtil.loadLauncherAppList(app);
		assertEquals(4, saved.size());
		assertEquals("Launcher2.selectedCall:111", saved.get(3).intentAction);
		assertEquals("ANN", saved.get(3).titleString);
	}

	@Test
	public void approvedAppAndBuiltInEntriesAreReturned() {
		PackageInfo clock = new PackageInfo();
		clock.packageName = "com.example.clock";
		shadowOf(app.getPackageManager()).installPackage(clock);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
				resolve("com.example.clock", "Clock"));

		Intent open = new Intent(app, AppSelectionActivity.class).putExtra(AppSelectionActivity.EXTRA_LAUNCHER_INDEX, 5);
		AppSelectionActivity apps = start(AppSelectionActivity.class, open);
		// built-in entries from R.xml.applications follow the eight own entries; the apps drawer is
		// offered off column 0, and "more apps" comes last
		List<String> titles = new ArrayList<String>();
		for (Object a : AppSelectionActivity.list) {
			titles.add(((me.fenvoza.simplephone.generic.SettingsAction<?>) a).getTitle());
		}
		List<String> expected = new ArrayList<String>();
		for (int title : new int[] { R.string.call, R.string.text, R.string.locate, R.string.sos, R.string.profile,
				R.string.bluetooth, R.string.wifi, R.string.empty }) {
			expected.add(app.getString(title).toUpperCase());
		}
		for (LauncherAppData xml : SimpleUtil.getApps(app)) {
			expected.add(app.getString(xml.btnTitle).toUpperCase());
		}
		expected.add(app.getString(R.string.apps).toUpperCase());
		expected.add(app.getString(R.string.more_apps).toUpperCase());
		assertEquals(expected, titles);

		for (int page = 0; page < (titles.size() - 1) / 4; page++) {
			apps.findViewById(R.id.footer_btn_0).performClick();
		}
		button(apps, "layout_four_button_settings_", (titles.size() - 1) % 4).performClick();
		Intent more = next(apps);
		ApprovedApplicationsActivity approved = start(ApprovedApplicationsActivity.class, more);
		assertEquals("[CLOCK]", buttonTexts(approved, "layout_four_button_settings_"));
		button(approved, "layout_four_button_settings_", 0).performClick();
		shadowOf(apps).receiveResult(more, 654321, result(approved, 654321));
		Intent picked = result(apps, 101);
		LauncherAppData lad = picked.getParcelableExtra(AppSelectionActivity.EXTRA_SELECTED_APP);
		assertEquals("Launcher2.outer_approved_app:com.example.clock", lad.intentAction);
		assertEquals("CLOCK", lad.titleString);
		assertEquals(5, picked.getIntExtra(AppSelectionActivity.EXTRA_LAUNCHER_INDEX, -1));
	}

	@Test
	public void peersReplacesSosBehindAContactButton() {
		SimpleUtil.putDefaultApps(app);
		ArrayList<LauncherAppData> list = new ArrayList<LauncherAppData>();
		list.add(new LauncherAppData(0, "ANN", R.drawable.call_launcher, 0, "Launcher2.selectedCall:111", app.getPackageName()));
		list.add(new LauncherAppData(R.string.sos, "", R.drawable.sos_launcher, R.string.btn_help_sos, "Launcher2.sos", app.getPackageName()));
		SimpleUtil.saveLauncherAppList(app, list);
		HomeDevice.contact("ANN", "111", false, false, "");
		LauncherAppEditor editor = Robolectric.buildActivity(LauncherAppEditor.class).setup().get();
		// call, ANN, SOS, add: the peers button is added in place of add
		button(editor, "layout_launcher_editor_button_", 3).performClick();
		Intent select = next(editor);
		LauncherAppData peers = null;
		for (LauncherAppData xml : SimpleUtil.getApps(app)) {
			if (peers == null && app.getString(xml.btnTitle).equalsIgnoreCase("peers")) {
				peers = xml;
			}
		}
		shadowOf(editor).receiveResult(select, 101, new Intent().putExtra(AppSelectionActivity.EXTRA_SELECTED_APP, peers)
				.putExtra(AppSelectionActivity.EXTRA_LAUNCHER_INDEX, 3));
		List<String> actions = new ArrayList<String>();
		for (LauncherAppData d : SimpleUtil.loadLauncherAppList(app)) {
			actions.add(d.intentAction);
		}
		assertEquals("[Launcher2.selectedCall:111, si.torvenia.senseview.serviceblebeacons.START]", actions.toString());
	}

	@Test
	public void appsDrawerKeepsItsColumnWithPadding() {
		ActivityController<Launcher2> home = HomeDevice.home();
		ArrayList<LauncherAppData> list = new ArrayList<LauncherAppData>();
		list.add(new LauncherAppData(R.string.text, "", R.drawable.sms_launcher, R.string.btn_help_sms, "Launcher2.text", app.getPackageName()));
		SimpleUtil.saveLauncherAppList(app, list);
		ActivityController<LauncherAppEditor> c = Robolectric.buildActivity(LauncherAppEditor.class).setup();
		LauncherAppEditor editor = c.get();
		// call, text, add: the drawer goes in column 2, the add button's place
		button(editor, "layout_launcher_editor_button_", 2).performClick();
		Intent select = next(editor);
		shadowOf(editor).receiveResult(select, 101, new Intent()
				.putExtra(AppSelectionActivity.EXTRA_SELECTED_APP, new LauncherAppData(R.string.apps, "", R.drawable.launcher_app_icon_apps,
						R.string.btn_help_apps, "Launcher2.applications", app.getPackageName()))
				.putExtra(AppSelectionActivity.EXTRA_LAUNCHER_INDEX, 2));
		// deleting the text button leaves the drawer in its column, padded with an empty entry
		button(editor, "layout_launcher_editor_button_", 1).performClick();
		editor.findViewById(R.id.footer_btn_2).performClick();
		c.pause();
		List<String> actions = new ArrayList<String>();
		for (LauncherAppData d : SimpleUtil.loadLauncherAppList(app)) {
			actions.add(d.intentAction);
		}
		assertEquals("[EMPTY, Launcher2.applications]", actions.toString());
		assertFalse(prefs.getBoolean("toggle_install_external_apps", true));

		home.pause().resume();
		assertEquals("[CALL, , APPS, " + app.getString(R.string.add_app).toUpperCase() + "]", labels(home.get(), "layout_launcher_button_"));
	}

	// ---- kids profile ----

	@Test
	public void kidsProfileNameAgeGender() {
		prefs.edit().putInt("toggle_application_mode", 2).commit();
		SetKidsProfile kids = start(SetKidsProfile.class, openFromOtherSettings());

		button(kids, "layout_four_button_settings_", 0).performClick();
		enterData(kids, "lea");
		button(kids, "layout_four_button_settings_", 2).performClick();
		enterData(kids, "7");
		button(kids, "layout_four_button_settings_", 3).performClick();

		assertEquals("LEA", prefs.getString(app.getString(R.string.preference_key_settings_kids_name), ""));
		assertEquals("7", prefs.getString(app.getString(R.string.preference_key_settings_kids_age), ""));
		assertTrue(prefs.getBoolean(app.getString(R.string.preference_key_settings_kids_gender), false));
		assertEquals("[NAME: LEA, PICTURE, AGE: 7, GENDER: FEMALE]", buttonTexts(kids, "layout_four_button_settings_").toUpperCase());
	}

	// ---- pictures ----

	@Test
	public void takenPictureBecomesTheContactsPicture() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Contact ann = HomeDevice.contact("ANN", "111", false, false, "");
		ActivityController<DefineContactActivity> dc = Robolectric.buildActivity(DefineContactActivity.class, edit(ann)).setup();
		DefineContactActivity define = dc.get();
		define.findViewById(R.id.selectIcon).performClick();
		SelectIconActivity select = start(SelectIconActivity.class, next(define));
		assertEquals(("[" + app.getString(R.string.gallery) + ", " + app.getString(R.string.take_photo) + "]").toUpperCase(),
				buttonTexts(select, "layout_four_button_settings_"));
		button(select, "layout_four_button_settings_", 1).performClick();
		me.brinetra.camera.MainActivity main = start(me.brinetra.camera.MainActivity.class, next(select));
		Intent cam = next(main);
		me.brinetra.camera.CameraActivity camera = start(me.brinetra.camera.CameraActivity.class, cam);
		camera.findViewById(R.id.OKbutton).performClick();
		shadowOf(main).receiveResult(cam, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		settle();

		String pic = prefs.getString("pic", "");
		assertTrue(pic, pic.matches(".*/Pictures/SimpleCam/sync_IMG_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(6, new ExifInterface(pic).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		assertTrue(select.isFinishing() && main.isFinishing());

		// back on the contact screen the picture is kept with the contact
		dc.pause().resume();
		define.findViewById(R.id.footer_btn_1).performClick();
		assertEquals(pic, SimpleUtil.getContact(app, ann.getID()).getPicPath());
		assertEquals("", prefs.getString("pic", "x"));
	}

	/** A camera that another app holds: opening it fails. */
	@Implements(Camera.class)
	public static class BusyCamera extends HomeDevice.JpegCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraClosesTheCameraScreenWithoutAPreview() {
		me.brinetra.camera.MainActivity main = start(me.brinetra.camera.MainActivity.class,
				new Intent(app, me.brinetra.camera.MainActivity.class).putExtra("takePicture", true));
		Intent cam = next(main);
		me.brinetra.camera.CameraActivity camera = start(me.brinetra.camera.CameraActivity.class, cam);
		assertEquals(0, ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildCount());
		camera.findViewById(R.id.OKbutton).performClick();
		shadowOf(main).receiveResult(cam, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		assertTrue(camera.isFinishing() && main.isFinishing());
	}

	@Test
	public void galleryPictureBecomesTheKidsPicture() throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SimpleCam");
		folder.mkdirs();
		File photo = new File(folder, "kid.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(HomeDevice.jpeg());
		out.close();
		prefs.edit().putInt("toggle_application_mode", 2).commit();
		ActivityController<SetKidsProfile> kidsScreen = Robolectric.buildActivity(SetKidsProfile.class, openFromOtherSettings()).setup();
		SetKidsProfile kids = kidsScreen.get();
		button(kids, "layout_four_button_settings_", 1).performClick();
		SelectIconActivity select = start(SelectIconActivity.class, next(kids));
		button(select, "layout_four_button_settings_", 0).performClick();
		me.brinetra.camera.MainActivity main = start(me.brinetra.camera.MainActivity.class, next(select));
		Intent galleryIntent = next(main);
		me.brinetra.camera.GalleryActivity gallery = start(me.brinetra.camera.GalleryActivity.class, galleryIntent);
		settle();
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.deleteButton).getVisibility());
		gallery.findViewById(R.id.photoButton).performClick();
		shadowOf(main).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		settle();
		assertEquals(photo.getAbsolutePath(), prefs.getString("pic", ""));

		kidsScreen.pause().resume();
		settle();
		assertEquals(photo.getAbsolutePath(), prefs.getString("preference_key_settings_kids_picture", ""));
		assertEquals("", prefs.getString("pic", "x"));
	}

	@Test
	public void galleryShowsAFileThatIsNoPicture() throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SimpleCam");
		folder.mkdirs();
		// the device's decoder refuses what is not a picture
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		FileOutputStream out = new FileOutputStream(new File(folder, "broken.jpg"));
		out.write("not a picture".getBytes());
		out.close();
		Intent open = new Intent(app, me.brinetra.camera.GalleryActivity.class).putExtra("From_Simple_Phone", true).putExtra("FILE_NAME", "");
		me.brinetra.camera.GalleryActivity gallery = start(me.brinetra.camera.GalleryActivity.class, open);
		settle();
		assertFalse(gallery.isFinishing());
		assertNull(((android.widget.ImageView) gallery.findViewById(R.id.imageView)).getDrawable());
	}

	// ---- helpers ----

	/** The Other settings page (mode 2) opens the kids profile. */
	private Intent openFromOtherSettings() {
		SettingsSubscreen other = start(SettingsSubscreen.class, new Intent(app, SettingsSubscreen.class)
				.putExtra(SettingsSubscreen.EXTRA_SETTINGS_SUBSCREEN, SettingsSubscreen.SUBSCREEN_OTHER));
		String kids = app.getString(R.string.profile_kids).toUpperCase();
		for (int page = 0; page < 4; page++) {
			for (int i = 0; i < 4; i++) {
				Button b = button(other, "layout_four_button_settings_", i);
				if (b.getVisibility() == View.VISIBLE && kids.equalsIgnoreCase(b.getText().toString())) {
					b.performClick();
					return next(other);
				}
			}
			other.findViewById(R.id.footer_btn_0).performClick();
		}
		throw new AssertionError("no kids profile entry");
	}

	private DefineContactActivity editContact(Contact c) {
		return start(DefineContactActivity.class, edit(c));
	}

	/** What the contacts list starts for a stored contact. */
	private Intent edit(Contact c) {
		return new Intent(app, DefineContactActivity.class)
				.putExtra(ContactSelectionActivity.DEFINE_CARER_INDEX, c.getID())
				.putExtra(ContactSelectionActivity.CALLED_FROM_MENU, true);
	}

	private long phonebook(String name, String... numbers) {
		ContentValues c = new ContentValues();
		c.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		c.put(ContactsContract.Contacts.LOOKUP_KEY, "key-" + name);
		long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, c));
		for (String n : numbers) {
			ContentValues d = new ContentValues();
			d.put(ContactsContract.Data.CONTACT_ID, id);
			d.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			d.put(Phone.NUMBER, n);
			app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, d);
		}
		return id;
	}

	private String names() {
		List<String> names = new ArrayList<String>();
		for (Contact c : SimpleUtil.getContactList(app, true, true)) {
			names.add(c.getName());
		}
		return names.toString();
	}

	/** Runs the waiting background tasks and then the main thread. */
	private void settle() {
		for (int i = 0; i < 3; i++) {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static Intent result(Activity a, int code) {
		assertTrue(a.isFinishing());
		assertEquals(code, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	/** The captions under the home screen's buttons (empty where a slot shows none). */
	private static String labels(Activity a, String prefix) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			TextView tv = a.findViewById(a.getResources().getIdentifier(prefix + i + "_tv", "id", a.getPackageName()));
			texts.add(tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "");
		}
		return texts.toString();
	}

	private static android.content.pm.ResolveInfo resolve(String pkg, String label) {
		android.content.pm.ResolveInfo r = new android.content.pm.ResolveInfo();
		r.activityInfo = new android.content.pm.ActivityInfo();
		r.activityInfo.packageName = pkg;
		r.activityInfo.name = pkg + ".Main";
		r.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		r.activityInfo.applicationInfo.packageName = pkg;
		r.nonLocalizedLabel = label;
		return r;
	}
}
