/*
 * A TextView that shows the current date and rewrites it on every whole second while attached. The
 * text comes from the system's locale date format. Spaces are removed, and slashes or hyphens
 * become dots. A settings observer is registered in the constructor, dropped on detach and
 * registered again on reattach. mObserverRegistered keeps those calls paired, and the observer
 * refreshes mFormat from the system date-format setting. The ticker and observer hold the view
 * through weak references, and detach stops the tick loop as DigitalClockNew does.
 */
package me.fenvoza.library.gui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class DigitalTime extends TextView{
	
	Calendar mCalendar;
    String mFormat;
    private FormatChangeObserver mFormatChangeObserver;

    private Handler mHandler;

    private Runnable mTicker;
    
    private boolean mTickerStopped = false;

    /**
     * Tracks whether the observer is registered. This prevents a double registration on the first
     * attach, after the constructor has already registered it, and a repeated unregister.
     */
    private boolean mObserverRegistered = false;
    
    public DigitalTime(Context context) {
        super(context);
        initClock(context);
    }

    public DigitalTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClock(context);
    }
    
    private void initClock(Context context) {
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        mFormatChangeObserver = new FormatChangeObserver(this);
        // Registration happens at construction, before the view has a window. Detach undoes it.
        getContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mFormatChangeObserver);
        mObserverRegistered = true;
        setFormat();
    }
    
    @Override
    protected void onAttachedToWindow() {
    	mTickerStopped = false;
        super.onAttachedToWindow();
        if (!mObserverRegistered) {
            getContext().getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, mFormatChangeObserver);
            mObserverRegistered = true;
            setFormat();
        }
        mHandler = new Handler();

        /**
         * requests a tick on the next hard-second boundary
         */
        mTicker = new TickerRunnable(this);
        // Running the ticker directly shows the date at once instead of waiting for the first
        // scheduled second.
        mTicker.run();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTickerStopped = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mTicker);
        }
        if (mObserverRegistered) {
            getContext().getContentResolver().unregisterContentObserver(mFormatChangeObserver);
            mObserverRegistered = false;
        }
    }
    
    private void setFormat() {
        mFormat = Settings.System.getString(getContext().getContentResolver(), Settings.System.DATE_FORMAT);
    }
    
    private static class TickerRunnable implements Runnable {

    	private WeakReference<DigitalTime> clockRef;
    	
    	public TickerRunnable(DigitalTime clock) {
    		clockRef = new WeakReference<DigitalTime>(clock);
    	}
    	
		@Override
		public void run() {
			if (clockRef.get() != null) {
				DigitalTime clock = clockRef.get();
				
				if(clock.mTickerStopped) return;
				
	       		Date dt = new Date();
	       		String datum = DateFormat.getDateFormat(clock.getContext()).format(dt).toString().replace("\\s", "");
	       		
	       		// Only one separator kind is converted: if the text has a slash, hyphens are left
	       		// as they are. A slash form such as "d/m/y" becomes "d.m.y".
	       		if(datum.contains(" "))
	       			datum = datum.replace(" ", "");
	       		if(datum.contains("/"))
	       			datum = datum.replace("/", ".");
	       		else if(datum.contains("-"))
	       			datum = datum.replace("-", ".");
	       				
				
				clock.setText(datum);
				clock.invalidate();

				long now = SystemClock.uptimeMillis();
				// Same rounding as the clock: uptime 7250 gives 7250 + 750 = 8000, the next whole
				// second.
				long next = now + (1000 - now % 1000);
				clock.mHandler.postAtTime(clock.mTicker, next);	
			}
		}
    	
    }
    
    private static class FormatChangeObserver extends ContentObserver {
		
    	private WeakReference<DigitalTime> clockRef;
    	
    	public FormatChangeObserver(DigitalTime clock) {
    		super(new Handler());
    		clockRef = new WeakReference<DigitalTime>(clock);
    	}
    	
    	@Override
    	public void onChange(boolean selfChange) {
    		// The weak reference may be empty once the view is collected, and a change is then
    		// ignored.
    		if (clockRef.get() != null) {
    			clockRef.get().setFormat();
    		}
    	}
    	
	}
    
}
