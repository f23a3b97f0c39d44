package me.android.fenvoza.verybigkeysboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * One page of very big keys, read from an xml keyboard resource.
 */
public class VeryBigKeysBoard extends Keyboard {

	public VeryBigKeysBoard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

}
