/*
 * Runs an on-screen keyboard input method with large keys. It has three letter pages, two symbol
 * pages and one number page, all built once from XML layouts. onKey routes each press: delete
 * sends a backspace key event, cancel hides the keyboard, the next code moves to the next page in
 * the current group, the switch code cycles through letters, numbers and symbols, and any other
 * code is committed as a character. The current group and the page index of the letter and symbol
 * groups are kept in fields, so going back to a group shows the page last seen there.
 */
package me.android.fenvoza.verybigkeysboard;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import si.torvenia.library.mobilisuperlibrary.R;

public class VeryBigKeys extends InputMethodService implements
		KeyboardView.OnKeyboardActionListener {

	private KeyboardView vbKeyboardView;
	private VeryBigKeysBoard[] vbKeyboardLetters;
	private VeryBigKeysBoard[] vbKeyboardSymbols;
	private VeryBigKeysBoard vbKeyboardNumbers;
	private int vbkIndexLetters = 0;
	private int vbkIndexSymbols = 0;
	/**
	 * Holds one of the KEYBOARD_* mode numbers from VeryBigKeysBoardView; it decides what the next
	 * and switch keys do.
	 */
	private int vbkCurrentKeyboard = VeryBigKeysBoardView.KEYBOARD_LETTERS;

	@Override
	public void onInitializeInterface() {
		// These arrays are read by onCreateInputView, so they must exist before the view is built.
		// Both page indexes start again at the first page.
		vbKeyboardLetters = new VeryBigKeysBoard[3];
		vbKeyboardLetters[0] = new VeryBigKeysBoard(this, R.xml.bigkeys_aj);
		vbKeyboardLetters[1] = new VeryBigKeysBoard(this, R.xml.bigkeys_kt);
		vbKeyboardLetters[2] = new VeryBigKeysBoard(this, R.xml.bigkeys_uz);
		vbKeyboardSymbols = new VeryBigKeysBoard[2];
		vbKeyboardSymbols[0] = new VeryBigKeysBoard(this,
				R.xml.bigkeys_symbols_0);
		vbKeyboardSymbols[1] = new VeryBigKeysBoard(this,
				R.xml.bigkeys_symbols_1);
		vbKeyboardNumbers = new VeryBigKeysBoard(this, R.xml.bigkeys_numbers);
		vbkIndexLetters = 0;
		vbkIndexSymbols = 0;
		vbkCurrentKeyboard = VeryBigKeysBoardView.KEYBOARD_LETTERS;
	}

	@Override
	public View onCreateInputView() {
		vbKeyboardView = (KeyboardView) getLayoutInflater().inflate(
				R.layout.big_key_input, null);
		vbKeyboardView.setOnKeyboardActionListener(this);
		// Every letter page is marked shifted, so handleCharacter's isShifted check upper-cases
		// typed letters while a letter page is on screen.
		for (VeryBigKeysBoard bigKeys : vbKeyboardLetters) {
			bigKeys.setShifted(true);
		}
		vbKeyboardView.setKeyboard(vbKeyboardLetters[vbkIndexLetters]);
		return vbKeyboardView;
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		vbkCurrentKeyboard = VeryBigKeysBoardView.KEYBOARD_LETTERS;
		// Each time the keyboard is shown it returns to letters, on the letter page last used,
		// because vbkIndexLetters is kept.
		vbKeyboardView.setKeyboard(vbKeyboardLetters[vbkIndexLetters]);
		vbKeyboardView.closing();
	}

	private void keyDownUp(int keyEventCode) {
		// Sends a down event and then an up event, so the editor sees one full key press.
		getCurrentInputConnection().sendKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
		getCurrentInputConnection().sendKeyEvent(
				new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			handleBackspace();
		} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
			handleShift();
		} else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
			handleClose();
		} else if (primaryCode == VeryBigKeysBoardView.KEYCODE_NEXT) {
			// In the numbers group the next key matches neither branch and does nothing.
			if (vbkCurrentKeyboard == VeryBigKeysBoardView.KEYBOARD_SYMBOLS) {
				// handle symbols
				displayNextSymbols();
			} else if (vbkCurrentKeyboard == VeryBigKeysBoardView.KEYBOARD_LETTERS) {
				// handle letters
				displayNextLetters();
			}
		} else if (primaryCode == VeryBigKeysBoardView.KEYCODE_SWITCH) {
			// Cycles letters, numbers, symbols, then back to letters, opening each group at its
			// remembered page.
			if (vbkCurrentKeyboard == VeryBigKeysBoardView.KEYBOARD_LETTERS) {
				// switch to numbers
				vbkCurrentKeyboard = VeryBigKeysBoardView.KEYBOARD_NUMBERS;
				vbKeyboardView.setKeyboard(vbKeyboardNumbers);
			} else if (vbkCurrentKeyboard == VeryBigKeysBoardView.KEYBOARD_NUMBERS) {
				// switch to symbols
				vbkCurrentKeyboard = VeryBigKeysBoardView.KEYBOARD_SYMBOLS;
				vbKeyboardView.setKeyboard(vbKeyboardSymbols[vbkIndexSymbols]);
			} else if (vbkCurrentKeyboard == VeryBigKeysBoardView.KEYBOARD_SYMBOLS) {
				// switch to letters
				vbkCurrentKeyboard = VeryBigKeysBoardView.KEYBOARD_LETTERS;
				vbKeyboardView.setKeyboard(vbKeyboardLetters[vbkIndexLetters]);
			}
		} else {
			handleCharacter(primaryCode, keyCodes);
		}
	}

	private void displayNextSymbols() {
		// Wraps to 0 after the last page: with two symbol pages the index goes 0, 1, 0.
		if ((vbkIndexSymbols + 1) != vbKeyboardSymbols.length) {
			vbkIndexSymbols++;
		} else {
			vbkIndexSymbols = 0;
		}
		vbKeyboardView.setKeyboard(vbKeyboardSymbols[vbkIndexSymbols]);
	}

	private void displayNextLetters() {
		// Same wrap over the three letter pages: 0, 1, 2, 0.
		if ((vbkIndexLetters + 1) != vbKeyboardLetters.length) {
			vbkIndexLetters++;
		} else {
			vbkIndexLetters = 0;
		}
		vbKeyboardView.setKeyboard(vbKeyboardLetters[vbkIndexLetters]);
	}

	@Override
	public void onPress(int primaryCode) {
		// N/A
	}

	private void handleBackspace() {
		keyDownUp(KeyEvent.KEYCODE_DEL);
	}

	private void handleShift() {
	}

	private void handleCharacter(int primaryCode, int[] keyCodes) {
		// Upper-casing applies only while the input view is shown and shifted; otherwise the code
		// is committed unchanged.
		if (isInputViewShown()) {
			if (vbKeyboardView.isShifted()) {
				primaryCode = Character.toUpperCase(primaryCode);
			}
		}
		// The code is cast to one char and committed with cursor position 1, which puts the cursor
		// after the new text.
		getCurrentInputConnection().commitText(
				String.valueOf((char) primaryCode), 1);
	}

	private void handleClose() {
		// Hides the input window with no flags, then closes any popup still open on the view.
		requestHideSelf(0);
		vbKeyboardView.closing();
	}

	@Override
	public void onRelease(int primaryCode) {
		// N/A
	}

	@Override
	public void onText(CharSequence text) {
		// N/A
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}

}
