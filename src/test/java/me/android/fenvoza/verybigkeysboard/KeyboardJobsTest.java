package me.android.fenvoza.verybigkeysboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The large-key keyboard as the system runs an input method, typed on by touching its keys. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {

	private EditText field;
	private VeryBigKeysBoardView keys;

	/** An app's text field has focus; the system binds the keyboard to it and shows the keyboard. */
	@Before
	public void bindToField() {
		ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
		field = new EditText(app.get());
		app.get().setContentView(field);
		field.requestFocus();
		app.windowFocusChanged(true);
		VeryBigKeys ime = Robolectric.buildService(VeryBigKeys.class).create().get();
		InputMethod method = ime.onCreateInputMethodInterface();
		// attachToken needs the system's display area; the window gets its token as attachToken would give it.
		ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
		EditorInfo info = new EditorInfo();
		method.startInput(field.onCreateInputConnection(info), info);
		ime.showWindow(true);
		shadowOf(Looper.getMainLooper()).idle();
		keys = find(ime.getWindow().getWindow().getDecorView());
	}

	@Test
	public void declaredInputMethodTypesUpperCaseLettersNumbersAndSymbols() {
		Intent bind = new Intent("android.view.InputMethod").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(bind, PackageManager.GET_META_DATA).get(0);
		assertEquals(VeryBigKeys.class.getName(), service.serviceInfo.name);
		assertEquals(Manifest.permission.BIND_INPUT_METHOD, service.serviceInfo.permission);
		assertTrue(service.serviceInfo.metaData.containsKey("android.view.im"));
		List<String> labels = new ArrayList<String>();
		for (Keyboard.Key k : keys.getKeyboard().getKeys()) {
			labels.add(String.valueOf(k.label));
		}
		System.out.println("keyboard shows: " + labels);

		tap("c");
		tap("K-T");
		tap("k");
		tap("SPACE");
		tap("123");
		tap("4");
		tap("#+=");
		tap("?");
		tap("DEL");
		tap("!");
		System.out.println("keys c, K-T, k, SPACE, 123, 4, #+=, ?, DEL, ! typed: " + field.getText());
		assertEquals("CK 4!", field.getText().toString());
	}

	@Test
	public void pageAndGroupKeysCycleAndEachGroupKeepsItsPage() {
		assertEquals("a", page());
		tap("K-T");
		tap("U-Z");
		assertEquals("u", page());
		tap("A-J");
		tap("K-T");
		tap("123");
		assertEquals("1", page());
		tap("#+=");
		tap("NEXT");
		assertEquals("(", page());
		tap("NEXT");
		assertEquals(".", page());
		tap("NEXT");
		tap("ABC");
		assertEquals("k", page()); // letters come back on the page they were left on
		tap("123");
		tap("#+=");
		assertEquals("(", page()); // and so do symbols
		assertTrue(!keys.isShifted());
	}

	/** The first key of the page shown. */
	private String page() {
		return keys.getKeyboard().getKeys().get(0).label.toString();
	}

	private void tap(String label) {
		for (Keyboard.Key k : keys.getKeyboard().getKeys()) {
			if (label.contentEquals(k.label)) {
				touch(k);
				return;
			}
		}
		throw new AssertionError("no key " + label + " on page " + page());
	}

	private void touch(Keyboard.Key k) {
		float x = k.x + k.width / 2f, y = k.y + k.height / 2f;
		long t = SystemClock.uptimeMillis();
		keys.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		keys.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Key events reach the field through its window, one message later.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static VeryBigKeysBoardView find(View v) {
		if (v instanceof VeryBigKeysBoardView) {
			return (VeryBigKeysBoardView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				VeryBigKeysBoardView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
