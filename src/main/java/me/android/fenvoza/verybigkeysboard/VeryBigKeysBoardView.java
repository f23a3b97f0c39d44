/*
 * Supplies the keyboard view class, the custom key codes for the next and switch keys, and the
 * keyboard-mode numbers that VeryBigKeys compares against.
 */
package me.android.fenvoza.verybigkeysboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class VeryBigKeysBoardView extends KeyboardView {

	public static int KEYCODE_NEXT = 2501;
	public static int KEYCODE_SWITCH = 2502;
	public static int KEYBOARD_LETTERS = 0;
	public static int KEYBOARD_NUMBERS = 1;
	public static int KEYBOARD_SYMBOLS = 2;

	public VeryBigKeysBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
