package me.fenvoza.library.gui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

/**
 * About screen showing the version name and a credits text that scrolls by itself once laid out.
 */
public class Info extends SimplePhoneActivity {

	// data storage
	private static final long SCROLL_TIME_MILLIS = 4000;
	/**
	 * The scrolled content must be child 0, as ScrollView holds only one child.
	 */
	private ScrollView svScroller;
	private TextView tvInfoText;
	private TextView tvScrollText;
	/**
	 * -1 means not yet measured; it is set at the first global layout and kept after that.
	 */
	private int maxScrollY = -1;
	private boolean scrollAtBottom = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info);

		SimpleHeader header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setText(R.string.info);
		header.setIcon(R.drawable.header_icon_settings);

		SimpleFooter footer = new SimpleFooter(this);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer.removeRow(0);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			footer.hideRow(0);
		}

		footer.disableButton(2, true);

		tvInfoText = (TextView) findViewById(R.id.tv_info_text);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			// When the version name contains a colon, only the part after the first one is shown:
			// "x:1.2" becomes "v1.2", "a:b:c" becomes "vb".
			String[] version = pInfo.versionName.split(":");
			if (version.length > 1) {
				tvInfoText.setText("v" + version[1]);
			} else {
				tvInfoText.setText("v" + pInfo.versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// won't happen
		}

		svScroller = (ScrollView) findViewById(R.id.sv_credits_scroller);
		tvScrollText = (TextView) findViewById(R.id.tv_credits_text);
		Linkify.addLinks(tvScrollText, Linkify.WEB_URLS);

		LinearLayout root = (LinearLayout) findViewById(R.id.activity_info_bg_root);
		ViewTreeObserver vto = root.getViewTreeObserver();
		ViewTreeObserver.OnGlobalLayoutListener layoutListener = new LayoutListener(this);
		vto.addOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * An {@link ViewTreeObserver.OnGlobalLayoutListener} which records the max scroll y position and starts a {@link StaticCountDownTimer} at the first GlobalLayout
	 * 
	 */
	private static class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private WeakReference<Info> activityRef;

		public LayoutListener(Info activity) {
			this.activityRef = new WeakReference<Info>(activity);
		}

		@Override
		public void onGlobalLayout() {
			Info activity = this.activityRef.get();
			if (activity != null) {
				if (activity.maxScrollY == -1) {
					// Scroll range is content height minus viewport height, e.g. 1800 - 600 =
					// 1200.
					activity.maxScrollY = (activity.svScroller.getChildAt(0).getMeasuredHeight() - activity.svScroller.getHeight());
				}
				activity.svScroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				new StaticCountDownTimer(activity, SCROLL_TIME_MILLIS, 10).start();
			}
		}
	}

	/**
	 * A {@link CountDownTimer} which will start to scroll its host activity's ScrollView as it elapses or restart the timer if it finished
	 * 
	 */
	private static class StaticCountDownTimer extends CountDownTimer {
		private WeakReference<Info> activityRef;

		/**
		 * Default constructor for <code>StaticCountDownTimer</code>
		 * 
		 * @param activity
		 *            then activity which will have its ScrollView scrolled down
		 * @param millisInFuture
		 *            the amount of milliseconds in the future to count down to
		 * @param countDownInterval
		 *            the interval between milliseconds on which to call onTick
		 */
		public StaticCountDownTimer(Info activity, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

			this.activityRef = new WeakReference<Info>(activity);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Info activity = this.activityRef.get();
			if (activity != null) {
				// Integer step per 10 ms tick, e.g. 700 * 10 / 4000 = 1 px, and at least 1 px.
				int scrollY = Math.max(1, (int) (activity.maxScrollY * 10L / SCROLL_TIME_MILLIS));
				if (activity.svScroller.getScrollY() < activity.maxScrollY && scrollY > 0 && !activity.scrollAtBottom) {
					// Ticks come about every 10 ms over 4 s, so one timer run makes up to about
					// 400 steps.
					activity.svScroller.scrollBy(0, scrollY);
				} else if (activity.svScroller.getScrollY() >= activity.maxScrollY) {
					activity.scrollAtBottom = true;
				}
			}
		}

		@Override
		public void onFinish() {
			if (this.activityRef.get() != null) {
				Info activity = this.activityRef.get();
				int scrollY = Math.max(1, (int) (activity.maxScrollY * 10L / SCROLL_TIME_MILLIS));
				if (activity.svScroller.getScrollY() < activity.maxScrollY && scrollY > 0 && !activity.scrollAtBottom) {
					// Restarts the same timer while the end has not been reached, chaining 4 s
					// runs until it is.
					start();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.activity_info_bg_root));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops scrolling and restarts; the flag is never cleared, so scrolling does not resume
		// after returning.
		scrollAtBottom = true;
	}
}
