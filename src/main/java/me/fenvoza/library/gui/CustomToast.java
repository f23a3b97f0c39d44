/*
 * Shows a toast built from the simple_phone_toast layout with its text set to size 30, either from
 * a character sequence or from a string resource id. Only the character sequence version centres
 * the toast vertically; the resource version keeps the default toast position.
 */
package me.fenvoza.library.gui;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import si.torvenia.library.mobilisuperlibrary.R;

public class CustomToast extends Activity
{
	public void createCustomToast(CharSequence text, int duration) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.simple_phone_toast,
						(ViewGroup) findViewById(R.id.simple_phone_toast_root));

		TextView toastText = (TextView) layout.findViewById(R.id.simple_phone_toast_text);
		toastText.setTextSize(30);
		toastText.setText(text);

		// The toast is built on the application context, and the caller's duration goes to
		// setDuration unchanged, so 0 and 1 mean Toast.LENGTH_SHORT and LENGTH_LONG.
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}

	public void createCustomToast(int text, int duration) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.simple_phone_toast,
						(ViewGroup) findViewById(R.id.simple_phone_toast_root));

		TextView toastText = (TextView) layout.findViewById(R.id.simple_phone_toast_text);
		toastText.setTextSize(30);
		toastText.setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}
}
