/*
 * The root view of the overlay layout. After inflation it finds the caller text, the contact image
 * and the two buttons, and handles their clicks. The service drives it through the setters: it
 * hides or shows the buttons, puts the formatted number and then possibly the contact name into
 * one text field, and loads the picture with Picasso. Answer opens AcceptCallActivity in a fresh
 * task, and dismiss ends the call.
 */
package me.fenvoza.simplephone.customcallscreen.view;

import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import me.fenvoza.simplephone.customcallscreen.activity.AcceptCallActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;

import si.torvenia.library.mobilisuperlibrary.R;

public class CallScreenView extends RelativeLayout implements View.OnClickListener {

	SimpleHeader header;
	TextView phoneNumber;
	ImageView callerImage;
	Button dismiss;
	Button answer;

	public CallScreenView(Context context) {
		this(context, null);
	}

	public CallScreenView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CallScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		phoneNumber = (TextView) findViewById(R.id.tv_caller_calling);
		callerImage = (ImageView) findViewById(R.id.contact_image);
		answer = (Button) findViewById(R.id.btn_caller_answer);
		dismiss = (Button) findViewById(R.id.btn_caller_dismiss);

		answer.setOnClickListener(this);
		dismiss.setOnClickListener(this);
	}

	public void setAnswerButtonShown(boolean shown) {
		answer.setEnabled(shown);
		// INVISIBLE rather than GONE keeps the other views in place. The button is also disabled.
		answer.setVisibility(shown ? VISIBLE : INVISIBLE);
	}

	public void setDismissButtonShown(boolean shown) {
		dismiss.setEnabled(shown);
		dismiss.setVisibility(shown ? VISIBLE : INVISIBLE);
	}

	public void setCallerName(String name) {
		// Name and number share this one TextView, so whichever setter runs last wins. The contact
		// lookup finishes after setPhoneNumber, so the name replaces the number.
		phoneNumber.setText(name);
	}

	public void setPhoneNumber(String number) {
		String formattedNumber = PhoneNumberUtils.formatNumber(number);
		phoneNumber.setText(formattedNumber);
	}

	public void setContactImage(String imageUri) {
		// The blue circle sits behind the phonebook placeholder and error image. It is cleared
		// only when the load succeeds, so a real photo shows alone.
		callerImage.setBackgroundResource(R.drawable.blue_circle_pressed);

		Picasso.with(getContext()).load(imageUri).error(R.drawable.phonebook).placeholder(R.drawable.phonebook).into(callerImage, new Callback.EmptyCallback() {
			@Override
			public void onSuccess() {
				callerImage.setBackgroundResource(0);
			}
		});
	}

	public void setContactImagePlaceHolder() {
		callerImage.setBackgroundResource(R.drawable.blue_circle_pressed);
		Picasso.with(getContext()).load(R.drawable.phonebook).into(callerImage);
	}

	@Override
	public void onClick(View view) {
		if (view.equals(answer)) {
			anwserCall();
		} else if (view.equals(dismiss)) {
			dismissCall();
		}
	}


	public void anwserCall() {
		Intent answerCallIntent = new Intent(getContext(), AcceptCallActivity.class);
		// NEW_TASK is needed because the context is the service that inflated this view, not an
		// activity. CLEAR_TASK and EXCLUDE_FROM_RECENTS start a fresh task that stays out of
		// recents.
		answerCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		getContext().startActivity(answerCallIntent);
	}

	public void dismissCall() {
		// Ends the current call through TelecomManager.endCall. Any failure is only logged and
		// leaves the call as it was.
		try {
			TelecomManager telecomManager = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
			telecomManager.endCall();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
