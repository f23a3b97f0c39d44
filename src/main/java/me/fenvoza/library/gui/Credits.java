/*
 * Shows a credits text with web links inside a scroller and, once the first layout pass is done,
 * scrolls it down by itself. A global layout listener measures how far the content can scroll,
 * removes itself and starts a four-second countdown timer that ticks every 10 ms. Each tick moves
 * the scroller by a fixed step, and the timer restarts itself until the bottom is reached. Both
 * helpers reach the activity only through weak references, and pausing the activity sets the flag
 * that stops further scrolling.
 */
package me.fenvoza.library.gui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.util.Linkify;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;

import si.torvenia.library.mobilisuperlibrary.R;

public class Credits extends SimplePhoneActivity
{
	private LinearLayout			root;
	private ScrollView				svScroller;
	/**
	 * Scroll range in pixels, -1 until the first layout measures it. It is the content height
	 * minus the viewport height, so it is zero or negative when all the text fits, and the first
	 * tick then marks the scroller as being at the bottom.
	 */
	private int						maxScrollY	= -1;
	private TextView				tvScrollText;
	/**
	 * Set once the bottom is reached or the activity pauses; while it is true, ticks stop
	 * scrolling and onFinish no longer restarts the timer.
	 */
	private boolean					scrollAtBottom	= false;

	private final static long	SCROLL_TIME_MILLIS	= 4000L;

	private static class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private WeakReference<Credits> creditsRef;

		public LayoutListener(Credits credits) {
			this.creditsRef = new WeakReference<Credits>(credits);
		}

		@Override
		public void onGlobalLayout() {
			Credits credits = creditsRef.get();
			if (credits != null) {
				if (credits.maxScrollY == -1)
					credits.maxScrollY = credits.svScroller.getChildAt(0).getMeasuredHeight()
							- credits.svScroller.getHeight();
				// Removing the listener keeps later layout passes from starting more timers.
				credits.root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				new StaticCountDownTimer(credits, SCROLL_TIME_MILLIS, 10).start();
			}
		}
	}

	private static class StaticCountDownTimer extends CountDownTimer {

		private WeakReference<Credits> creditsRef;

		public StaticCountDownTimer(Credits credits, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.creditsRef = new WeakReference<Credits>(credits);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Credits credits = creditsRef.get();
			if (credits != null) {
				// Integer step per 10 ms tick, e.g. 700 * 10 / 4000 = 1 px, and at least 1 px.
				int scroll = Math.max(1, (int) (credits.maxScrollY * 10L / SCROLL_TIME_MILLIS));
				if ((credits.svScroller.getScrollY() < credits.maxScrollY) && (scroll > 0)
						&& !credits.scrollAtBottom) {
					credits.svScroller.scrollBy(0, scroll);
				} else if (credits.svScroller.getScrollY() >= credits.maxScrollY)
					credits.scrollAtBottom = true;
			}
		}

		/**
		 * Integer steps can fall short of the range within one run: with maxScrollY 700 the step
		 * is 1 px, so about 400 ticks cover only about 400 px, and the timer is started again
		 * until the scroll position reaches 700.
		 */
		@Override
		public void onFinish() {
			if (creditsRef.get() != null) {
				Credits credits = creditsRef.get();
				int scroll = Math.max(1, (int) (credits.maxScrollY * 10L / SCROLL_TIME_MILLIS));
				if ((credits.svScroller.getScrollY() < credits.maxScrollY) && (scroll > 0)
						&& !credits.scrollAtBottom)
					start();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_credits);

		svScroller = (ScrollView) findViewById(R.id.sv_credits_scroller);
		tvScrollText = (TextView) findViewById(R.id.tv_credits_text);
		Linkify.addLinks(tvScrollText, Linkify.WEB_URLS);

		SimpleHeader header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(
				SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);
		header.setText(R.string.credits);

		SimpleFooter footer = new SimpleFooter(this);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer.removeRow(0);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			footer.hideRow(0);
		}
		footer.disableButton(2, true);

		root = (LinearLayout) findViewById(R.id.layout_credits_root);
		ViewTreeObserver vto = root.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new LayoutListener(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Nothing in this class clears the flag again, so scrolling does not resume after
		// onResume.
		scrollAtBottom = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(root);
	}
}
