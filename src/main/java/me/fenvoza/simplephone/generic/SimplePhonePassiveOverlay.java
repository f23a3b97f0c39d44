/*
 * Draws a small black system-alert window at the top of the screen that lists native heap and Java
 * runtime memory in megabytes and refreshes whenever it is touched. init must run first, because
 * show, hide and the text update do nothing until it has. A downward fling shows the window and an
 * upward one hides it, but only for events the owner forwards through onTouchEvent. remove hides
 * the window and drops the views and the detector; a later init rebuilds the detector.
 */
package me.fenvoza.simplephone.generic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Debug;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class SimplePhonePassiveOverlay {
    /**
     * True while the layout is added to the window manager; init and remove check it to decide
     * whether to hide.
     */
    private boolean isDisplayed = false;
    private boolean isInit = false;
    private Context context;
    private WindowManager wm;
    private LinearLayout ll;
    private WindowManager.LayoutParams ll_lp;
    private GestureDetector gd;
    private MyGestureDetector ogl;
    private TextView tv;
    private String tvText;
    private DecimalFormat df;

    public void init(Context c) {
        isInit = true;
        ogl = new MyGestureDetector(this);
        this.context = c;
        if (gd == null) {
            // Built only when missing, so the detector keeps its first listener until remove
            // clears it.
            gd = new GestureDetector(c, ogl);
        }
        if (tvText == null) {
            tvText = new String();
        }
        // If the window was showing, it is re-added under the newly given context.
        if (isDisplayed) {
            hide();
            show(c);
        }
    }

    public void show(Context c) {
        if (isInit) {
            wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

            // Linearlayout params
            ll_lp = new WindowManager.LayoutParams(/*width=*/WindowManager.LayoutParams.WRAP_CONTENT, /*height=*/WindowManager.LayoutParams.WRAP_CONTENT, /*type, flags*/
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, /*format*/
                    PixelFormat.TRANSLUCENT);
            // Together with TYPE_SYSTEM_ALERT, which floats it over other apps, and
            // FLAG_NOT_FOCUSABLE, which leaves key focus with the window beneath, this pins the
            // overlay to the top of the screen.
            ll_lp.gravity = Gravity.TOP | Gravity.CLIP_HORIZONTAL;

            // Set up a LinearLayout to draw upon
            ll = new LinearLayout(c);
            ll.setBackgroundColor(Color.argb(0xFF, 0, 0, 0));
            ll.setHapticFeedbackEnabled(true);
            // Rebuilds the text on every touch event and returns false, so the touch is not
            // consumed.
            ll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (tv != null) {
                        updateText(tv);
                    }
                    return false;
                }
            });

            // Text stuff
            tv = new TextView(c);
            tv.setTextColor(Color.WHITE);
            updateText(tv);
            ll.addView(tv);

            // add to windowmanager
            wm.addView(ll, ll_lp);

            isDisplayed = true;
        }
    }

    public void hide() {
        if (isInit) {
            if (wm != null) {
                // Removes the layout added by the last show. isDisplayed is cleared even when no
                // window manager was ever obtained.
                wm.removeView(ll);
            }
            isDisplayed = false;
        }
    }

    public void remove() {
        if (isDisplayed) {
            hide();
        }
        // From here on, onTouchEvent returns false until init builds a new detector; isInit stays
        // true.
        tv = null;
        df = null;
        wm = null;
        ll = null;
        ll_lp = null;
        gd = null;
    }

    private static class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private WeakReference<SimplePhonePassiveOverlay> overlayRef;

        public MyGestureDetector(SimplePhonePassiveOverlay overlay) {
            overlayRef = new WeakReference<SimplePhonePassiveOverlay>(overlay);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            SimplePhonePassiveOverlay overlay = overlayRef.get();
            if (overlay != null) {
                // Screen y grows downward, so e1 above e2 means a downward fling, which shows a
                // hidden overlay, while an upward fling hides a shown one.
                if (e1.getY() < e2.getY() && !overlay.isDisplayed) {
                    overlay.show(overlay.context);
                } else if (e1.getY() > e2.getY() && overlay.isDisplayed) {
                    overlay.hide();
                }
            }
            return false;
        }
    }

    private void updateText(TextView tv) {
        if (isInit) {
            // Get memory sizes in MB
            Double nativeAlloc = (Double.valueOf(Debug.getNativeHeapAllocatedSize())) / (1024 * 1024);
            Double nativeTotal = (Double.valueOf(Debug.getNativeHeapSize())) / (1024 * 1024);
            Double nativeFree = (Double.valueOf(Debug.getNativeHeapFreeSize())) / (1024 * 1024);
            // Created on first use, and again after remove, always with exactly two decimals.
            if (df == null) {
                Log.d("SimplePhone", "df is null!");
                df = new DecimalFormat();
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
            }

            // Stringstuff
            StringBuilder strb = new StringBuilder();
            // The Java figures come from Runtime: totalMemory is shown as allocated, maxMemory as
            // the limit, and freeMemory as the free part of the total.
            strb.append("heap native: allocated ").append(df.format(nativeAlloc)).append("MB of ").append(df.format(nativeTotal)).append("MB (")
                    .append(df.format(nativeFree)).append("MB free)\n").append("memory: allocated: ")
                    .append(df.format(Double.valueOf(Runtime.getRuntime().totalMemory() / (1024.0 * 1024.0)))).append("MB of ")
                    .append(df.format(Double.valueOf(Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0)))).append("MB (")
                    .append(df.format(Double.valueOf(Runtime.getRuntime().freeMemory() / (1024.0 * 1024.0)))).append("MB free)\n").append("(Click to refresh)");
            tvText = new String(strb);
            tv.setText(tvText);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (isInit && gd != null) {
            // Flings are only detected for events the owner passes in here.
            return gd.onTouchEvent(event);
        }
        return false;
    }
}
