package me.fenvoza.simplephone.library;

import android.widget.Toast;

public class OverlayEnforcer
	{
	public static boolean overlayShown = false;

	/**
	 * Show a aToast for a given number of milliseconds.
	 * The aToast object is shown for durationInMilliseconds by showing it over and over in sequence as many times as needed to reach
	 * durationInMilliseconds.
	 * 
	 * @param aToast the toast
	 * @param durationInMilliseconds the time to show the toast for
	 */
	public static void showFor(Toast aToast, long durationInMilliseconds)
		{
		aToast.setDuration(Toast.LENGTH_SHORT);

		Thread t = new Thread()
			{
				long timeElapsed = 0;

				@Override
				public void run()
					{
					try
						{
						while (timeElapsed <= durationInMilliseconds)
							{
							long start = System.currentTimeMillis();
							aToast.show();
							sleep(1750);
							timeElapsed += System.currentTimeMillis() - start;
							}
						overlayShown = false;
						}
					catch (InterruptedException e)
						{
						e.printStackTrace();
						}
					}
			};
		overlayShown = true;
		t.start();
		}
	}
