package me.fenvoza.simplecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import me.fenvoza.library.gui.PermissionsActivity;
import me.fenvoza.simplephone.HomeDevice;
import me.fenvoza.simplephone.HostProviders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Simple camera jobs C1-C3, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeDevice.JpegCamera.class)
public class CameraJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final File simpleCam = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MainActivity.SIMPLE_CAM_FILE);

	@Before
	public void device() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Robolectric.setupContentProvider(HostProviders.class, MediaStore.AUTHORITY);
	}

	@After
	public void clearHandler() {
		// MainActivity installs a process-wide handler; it must not outlive the test.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void takePhotoSavesJpegAndOpensGallery() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, HomeDevice.launcherIntent(MainActivity.class)).setup();
		MainActivity main = c.get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_portrait).getVisibility());
		FrameLayout preview = main.findViewById(R.id.camera_preview);
		SurfaceView surface = (SurfaceView) preview.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getStaticField(MainActivity.class, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());

		main.findViewById(R.id.OKbutton).performClick();

		File[] saved = simpleCam.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches("sync_IMG_\\d{8}_\\d{6}\\.jpg"));
		assertTrue(saved[0].length() > 0);
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(saved[0].getAbsolutePath(), scanned().get(0));
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(saved[0].getAbsolutePath(), gallery.getStringExtra(MainActivity.FILE_NAME));
		assertTrue(main.isFinishing());
		c.destroy();
	}

	@Test
	public void missingPermissionsGoToPermissionsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, HomeDevice.launcherIntent(MainActivity.class)).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringArrayListExtra(PermissionsActivity.EXTRA_PERMISSION_LIST).contains(Manifest.permission.CAMERA));
		assertTrue(main.isFinishing());
	}

	@Test
	public void galleryBrowsesDeletesAndCommentRenames() throws IOException {
		File holiday = image(new File(simpleCam.getParentFile(), "holiday.jpg"), 30);
		File first = image(new File(simpleCam, "sync_IMG_20240101_100000.jpg"), 10);
		File second = image(new File(simpleCam, "sync_IMG_20240102_100000.jpg"), 20);
		mediaStore(new Object[] {"7", holiday}, new Object[] {"8", first});
		ActivityController<GalleryActivity> g = gallery(new Intent().putExtra(MainActivity.FILE_NAME, second.getAbsolutePath()));
		assertEquals(20, shownWidth(g.get()));
		g.get().findViewById(R.id.nextButton).performClick();
		assertEquals(30, shownWidth(g.get())); // from the last it wraps to the first
		g.get().findViewById(R.id.deleteButton).performClick();
		assertEquals(10, shownWidth(g.get()));
		assertEquals(Arrays.asList("8"), mediaIds());
		g.get().findViewById(R.id.commentButton).performClick();
		g.destroy();

		Intent toComment = shadowOf(app).getNextStartedActivity();
		assertEquals(first.getAbsolutePath(), toComment.getStringExtra("FILE_NAME"));
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, toComment).setup().get();
		for (String letter : new String[] {"c", "a", "b"}) {
			key(comment, letter).performClick();
		}
		comment.findViewById(R.id.btn_ok).performClick();
		File renamed = new File(simpleCam, "sync_cab_20240101_100000.jpg");
		assertTrue(renamed.exists());
		assertTrue(!first.exists());
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("RENAMED", false));

		// The media store still lists the old name; the gallery drops that row.
		gallery(back).destroy();
		assertEquals(Arrays.asList(), mediaIds());
	}

	@Test
	public void galleryStepsWrapAndJumpTen() throws IOException {
		for (int i = 0; i < 12; i++) {
			image(new File(simpleCam, String.format("sync_IMG_202401%02d_100000.jpg", i + 1)), 10 + i);
		}
		ActivityController<GalleryActivity> g = gallery(new Intent());
		GalleryActivity gallery = g.get();
		List<Integer> order = new ArrayList<Integer>(); // widths in list order
		for (String name : gallery.allFiles) {
			order.add(10 + Integer.parseInt(name.substring(15, 17)) - 1);
		}
		assertEquals((int) order.get(11), shownWidth(gallery));
		int[][] steps = { // button, list index shown after it
				{R.id.nextButton, 0}, {R.id.prevButton, 11}, {R.id.jumpButton, 11}, {R.id.nextButton, 0},
				{R.id.nextButton, 10}, {R.id.nextButton, 11}, {R.id.prevButton, 1}, {R.id.prevButton, 0},
				{R.id.prevButton, 11}, {R.id.jumpButton, 11}, {R.id.prevButton, 10}};
		for (int[] step : steps) {
			gallery.findViewById(step[0]).performClick();
			assertEquals((int) order.get(step[1]), shownWidth(gallery));
		}
		g.destroy();
	}

	@Test
	public void commentThatCannotRenameKeepsThePhotoInTheGallery() throws IOException {
		File photo = image(new File(simpleCam, "sync_IMG_20240101_100000.jpg"), 10);
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("FILE_NAME", photo.getAbsolutePath())).setup().get();
		key(comment, "a").performClick();
		comment.findViewById(R.id.btn_sms_keyboard_2_1).performClick(); // numbers
		comment.findViewById(R.id.btn_sms_keyboard_2_1).performClick(); // symbols
		key(comment, "/").performClick();
		comment.findViewById(R.id.btn_ok).performClick();
		assertTrue(photo.exists());

		Intent back = shadowOf(app).getNextStartedActivity();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // loads at once, so a failure shows here
		ActivityController<GalleryActivity> g = gallery(back);
		assertEquals(10, shownWidth(g.get()));
		g.destroy();
	}

	@Test
	public void galleryDeletesAPhotoOnlyInTheCameraFolder() throws IOException {
		File first = image(new File(simpleCam, "sync_IMG_20240101_100000.jpg"), 10);
		File second = image(new File(simpleCam, "sync_IMG_20240102_100000.jpg"), 20);
		ActivityController<GalleryActivity> g = gallery(new Intent().putExtra(MainActivity.FILE_NAME, second.getAbsolutePath()));
		g.get().findViewById(R.id.deleteButton).performClick();
		assertEquals(10, shownWidth(g.get()));
		assertTrue(!second.exists());
		assertTrue(first.exists());
		g.destroy();
	}

	@Test
	public void galleryIgnoresStepsTappedBeforeItHasLoaded() throws IOException {
		File photo = image(new File(simpleCam, "sync_IMG_20240101_100000.jpg"), 10);
		List<Runnable> loading = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		ActivityController<GalleryActivity> g = Robolectric.buildActivity(GalleryActivity.class, new Intent()).setup();
		for (int button : new int[] {R.id.nextButton, R.id.prevButton, R.id.deleteButton}) {
			g.get().findViewById(button).performClick();
		}
		loading.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, shownWidth(g.get()));
		assertTrue(photo.exists());
		g.destroy();
	}

	@Test
	public void galleryWithoutNameOpensOnTheCameraFolderPhoto() throws IOException {
		File photo = image(new File(simpleCam, "IMG_20240101_100000.jpg"), 10);
		File later = image(new File(simpleCam.getParentFile(), "later.jpg"), 30);
		mediaStore(new Object[] {"1", photo}, new Object[] {"2", later});
		ActivityController<GalleryActivity> g = gallery(new Intent());
		assertEquals(10, shownWidth(g.get()));
		g.destroy();
	}

	@Test
	public void driveBackupUploadsThenRenames() throws IOException {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final File photo = image(new File(simpleCam, "sync_IMG_20240102_030405.jpg"), 10);
		final File drive = new File(new File(app.getFilesDir(), "drive"), "Simple Camera Photos");
		final File local = new File(simpleCam, "IMG_20240102_030405.jpg");
		final File commented = new File(simpleCam, "cab_20240102_030405.jpg");

		startCameraUntil(drive::exists); // the first sync only makes the folder
		assertTrue(photo.exists());
		startCameraUntil(() -> scanned().contains(local.getAbsolutePath())); // the next uploads, drops sync_
		File uploaded = new File(drive, local.getName());
		assertTrue(!photo.exists());
		assertEquals(local.length(), uploaded.length());

		assertTrue(local.renameTo(new File(simpleCam, "sync_cab_20240102_030405.jpg"))); // as a comment renames it
		startCameraUntil(() -> scanned().contains(commented.getAbsolutePath()));
		assertEquals(Arrays.asList(commented.getName()), Arrays.asList(drive.list()));
	}

	/** Starts the camera online and waits for its Drive sync, which runs on threads of its own. */
	private void startCameraUntil(BooleanSupplier synced) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, HomeDevice.launcherIntent(MainActivity.class)).setup();
		until(synced);
		c.pause().stop().destroy();
	}

	private ActivityController<GalleryActivity> gallery(Intent intent) {
		final ActivityController<GalleryActivity> g = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
		until(() -> ((ImageView) g.get().findViewById(R.id.imageView)).getDrawable() != null || g.get().isFinishing());
		return g;
	}

	/** Waits, up to 10 s, for work on other threads, handing the main thread what they post to it. */
	private static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int shownWidth(GalleryActivity gallery) {
		return ((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth();
	}

	private static View key(Activity activity, String letter) {
		for (int r = 0; r < 2; r++) {
			for (int c = 0; c < 5; c++) {
				Button b = activity.findViewById(activity.getResources().getIdentifier(
						"btn_sms_keyboard_" + r + "_" + c, "id", activity.getPackageName()));
				if (b.getText().toString().equalsIgnoreCase(letter)) {
					return b;
				}
			}
		}
		throw new AssertionError("no key " + letter);
	}

	/** The device's media store lists these images (id, file), oldest first. */
	private void mediaStore(Object[]... rows) {
		for (int i = 0; i < rows.length; i++) {
			File f = (File) rows[i][1];
			ContentValues row = new ContentValues();
			row.put(BaseColumns._ID, (String) rows[i][0]);
			row.put(MediaStore.Images.ImageColumns.DATA, f.getAbsolutePath());
			row.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, f.getName());
			row.put(MediaStore.Images.ImageColumns.SIZE, f.length());
			row.put(MediaStore.Images.ImageColumns.DATE_ADDED, i);
			app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
	}

	private List<String> mediaIds() {
		List<String> ids = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {BaseColumns._ID}, null, null, null);
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	private static File image(File file, int width) throws IOException {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** The paths of the media scans asked for, in order. */
	private List<String> scanned() {
		List<String> paths = new ArrayList<String>();
		for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) {
				paths.add(i.getData().getPath());
			}
		}
		return paths;
	}
}
