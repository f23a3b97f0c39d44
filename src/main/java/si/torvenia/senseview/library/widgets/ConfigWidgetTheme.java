/*
 * Lets the user pick one of three widget themes and applies it to every placed widget. onCreate
 * takes the widget id from the launching intent, sets an OK result, and binds each button to a
 * ClickListener that carries its theme name. A click stores the name under "WidgetsTheme", redraws
 * every instance of all four widget providers, and closes the activity. The providers read that
 * key while building their views.
 */
package si.torvenia.senseview.library.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;

import si.torvenia.senseview.library.R;
import si.torvenia.senseview.library.SenseViewMainActivity;
import si.torvenia.senseview.library.ServiceUtility;

public class ConfigWidgetTheme extends SenseViewMainActivity
{
	private int appWidgetId;
	private Intent resultValue;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configwidgettheme);

		// Falls back to INVALID_APPWIDGET_ID when the launching intent has no widget id.
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The result is set before any button is pressed, so the activity returns RESULT_OK and
		// the widget id even if the user leaves without choosing.
		setResult(RESULT_OK, resultValue);

		final Button btnNormal = findViewById(R.id.themeNormal);
		btnNormal.setOnClickListener(new ClickListener(this, "Normal"));
		final Button btnLight = findViewById(R.id.themeLight);
		btnLight.setOnClickListener(new ClickListener(this, "Light"));
		final Button btnTransparent = findViewById(R.id.themeTransparent);
		btnTransparent.setOnClickListener(new ClickListener(this, "Transparent"));
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		ServiceUtility.onAttachedToWindow(this);
	}

	/**
	 * Holds the activity only through a WeakReference, so the listener does not keep it alive;
	 * onClick does nothing once the activity has been collected.
	 */
	private static class ClickListener implements View.OnClickListener
	{
		private WeakReference<ConfigWidgetTheme> activityReference;
		private String theme;

		public ClickListener(final ConfigWidgetTheme activity, final String theme)
		{
			activityReference = new WeakReference<ConfigWidgetTheme>(activity);
			this.theme = theme;
		}

		@Override
		public void onClick(final View v)
		{
			final ConfigWidgetTheme activity = activityReference.get();
			if (activity != null) activity.setWidgetTheme(theme);
		}
	}

	private void setWidgetTheme(final String theme)
	{
		final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).edit();
		prefs.putString("WidgetsTheme", theme);
		// commit writes synchronously, so the new theme is stored before the providers below read
		// "WidgetsTheme" to choose their layouts and icons.
		prefs.commit();

		// Each provider gets the ids of all its placed widgets, so every instance is redrawn, not
		// only the one that opened this screen. A provider with none gets an empty array and its
		// loop does nothing.
		StartButtonWidgetProvider.update(getApplicationContext(),
				AppWidgetManager.getInstance(getApplicationContext()),
				AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(
						new ComponentName(getApplicationContext(), StartButtonWidgetProvider.class)));
		DashButtonWidgetProvider.update(getApplicationContext(),
				AppWidgetManager.getInstance(getApplicationContext()),
				AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(
						new ComponentName(getApplicationContext(), DashButtonWidgetProvider.class)));
		DashButtonLargeWidgetProvider.update(getApplicationContext(),
				AppWidgetManager.getInstance(getApplicationContext()),
				AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(
						new ComponentName(getApplicationContext(), DashButtonLargeWidgetProvider.class)));
		ChartWidgetProvider.update(getApplicationContext(),
				AppWidgetManager.getInstance(getApplicationContext()),
				AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(
						new ComponentName(getApplicationContext(), ChartWidgetProvider.class)));
		// The activity closes only after all four providers have been redrawn.
		finish();
	}
}
