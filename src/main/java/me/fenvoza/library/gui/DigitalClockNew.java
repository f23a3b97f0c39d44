/*
 * A resizing text view that shows the current time and redraws on every whole second while it is
 * attached to a window. The pattern is "h:mm aa" (e.g. "3:07 PM") or "k:mm", picked from the
 * system 12/24-hour setting. On attach, a settings observer is registered and a TickerRunnable
 * starts. Each run formats the time, sets the text and reposts itself for the next second
 * boundary. Detach sets mTickerStopped, removes the queued tick and unregisters the observer. Both
 * helpers reach the view through weak references.
 */
package me.fenvoza.library.gui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import me.fenvoza.library.core.AutoResizeTextView;

public class DigitalClockNew extends AutoResizeTextView {

    Calendar mCalendar;

    private final static String m12 = "h:mm aa";
    private final static String m24 = "k:mm";
    String mFormat;
    private FormatChangeObserver mFormatChangeObserver;
    
    private String timeText;
    
    private boolean showColon = true;

    private Handler mHandler;

    private TickerRunnable mTicker;
    
    /**
     * The ticker checks this flag before doing any work, so a tick that still runs after detach
     * returns without reposting.
     */
    private boolean mTickerStopped = false;
    
    public DigitalClockNew(Context context) {
    	super(context);
    	initClock(context);
    }
    
    public DigitalClockNew(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	initClock(context);
    }

    private void initClock(Context context) {

        if (mCalendar == null) {
        	mCalendar = Calendar.getInstance();
        }

        // The observer is only created here; it is registered and unregistered in the attach and
        // detach callbacks.
        mFormatChangeObserver = new FormatChangeObserver(this);

        setFormat();
    }

    @Override
    protected void onAttachedToWindow() {
    	mTickerStopped = false;
        super.onAttachedToWindow();
        // notifyForDescendants is true, so a change to any system setting under this URI triggers
        // setFormat, not only the time-format setting.
        getContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mFormatChangeObserver);
        setFormat();
        // A new Handler is made on each attach and bound to the current thread's looper. Ticks
        // therefore run on that thread, which can safely call setText.
        mHandler = new Handler();

        /**
         * requests a tick on the next hard-second boundary
         */
        mTicker = new TickerRunnable(this);
        // Calling run directly draws the first tick at once; run then schedules the following
        // ones.
        mTicker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The tick already queued is removed and the flag is set, which ends the loop.
        mTickerStopped = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mTicker);
        }
        getContext().getContentResolver().unregisterContentObserver(mFormatChangeObserver);
    }

    /**
     * Pulls 12/24 mode from system settings
     */
    private boolean get24HourMode() {

    	return DateFormat.is24HourFormat(getContext());
    }

    private void setFormat() {

        if (get24HourMode()) {
            mFormat = m24;
        } else {
            mFormat = m12;
        }
    }
    
    private static class TickerRunnable implements Runnable {

    	private WeakReference<DigitalClockNew> clockRef;
    	
    	public TickerRunnable(DigitalClockNew clock) {
    		clockRef = new WeakReference<DigitalClockNew>(clock);
    	}
    	
		@Override
		public void run() {
			if (clockRef.get() != null) {
				DigitalClockNew clock = clockRef.get();
				
				if(clock.mTickerStopped) return;
				
				clock.mCalendar.setTimeInMillis(System.currentTimeMillis());
				// The calendar is reset to now on each tick, and mFormat is read each time, so a
				// format change applies on the next second.
				clock.timeText = DateFormat.format(clock.mFormat, clock.mCalendar).toString();
				
				if (clock.showColon ) {
					clock.showColon = false;
				}
				else {
					clock.showColon = true;
				}
				
				clock.setText(clock.timeText);
				clock.invalidate();

				long now = SystemClock.uptimeMillis();
				// This rounds up to the next whole second of uptime. For example, now = 12345
				// gives 12345 % 1000 = 345, so next = 12345 + 655 = 13000. If now = 12000, next =
				// 13000, a full second later, never the same instant.
				long next = now + (1000 - now % 1000);
				
				// postAtTime uses the uptimeMillis time base, which is why the target is computed
				// from SystemClock.uptimeMillis and not from the wall clock.
				clock.mHandler.postAtTime(clock.mTicker, next);	
			}
		}
    	
    }
    
    private static class FormatChangeObserver extends ContentObserver {
		
    	private WeakReference<DigitalClockNew> clockRef;
    	
    	public FormatChangeObserver(DigitalClockNew clock) {
    		super(new Handler());
    		clockRef = new WeakReference<DigitalClockNew>(clock);
    	}
    	
    	@Override
    	public void onChange(boolean selfChange) {
    		// The view is held weakly and may already be collected, so it is checked before use.
    		if (clockRef.get() != null) {
    			clockRef.get().setFormat();
    		}
    	}
    	
	}

}
