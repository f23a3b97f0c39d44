/*
 * Drives the start/stop button widgets, whose tap sends the ConnectServiceCommand broadcast.
 * update gives each placed widget the layout for the theme and the broadcast. setStartIcon and
 * setStopIcon instead redraw every instance at once through the provider's ComponentName, with a
 * start or stop icon for the theme. All three build new views and attach the one PendingIntent
 * from getStartStopPendingIntent.
 */
package si.torvenia.senseview.library.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import si.torvenia.senseview.library.R;

public class StartButtonWidgetProvider extends AppWidgetProvider
{
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
						 final int[] appWidgetIds)
	{
		update(context, appWidgetManager, appWidgetIds);
	}

	public static void update(final Context context, final AppWidgetManager appWidgetManager,
							  final int[] appWidgetIds)
	{
		for (final int widgetId : appWidgetIds)
		{
			final RemoteViews remoteViews = getRemoteViewsForSelectedTheme(context);
			// update sets no icon, so the image stays as the chosen layout defines it until
			// setStartIcon or setStopIcon runs.
			remoteViews.setOnClickPendingIntent(R.id.ivWidgetStart, getStartStopPendingIntent(context));
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	public static RemoteViews getRemoteViewsForSelectedTheme(final Context context)
	{
		final String selectedTheme = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getString("WidgetsTheme", "");

		// Exact, case-sensitive match; an empty or unknown theme uses the transparent layout, the
		// same as "Transparent".
		if (selectedTheme.compareTo("Normal") == 0)
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.startbutton_appwidget);
		else if (selectedTheme.compareTo("Light") == 0)
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.startbutton_appwidget_light);
		else if (selectedTheme.compareTo("Transparent") == 0)
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.startbutton_appwidget_transparent);
		else
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.startbutton_appwidget_transparent);
	}

	public static void setStartIcon(final Context context)
	{
		final ComponentName startwidget = new ComponentName(context, StartButtonWidgetProvider.class);
		// These views are new, so the click intent must be attached again below; without it the
		// pushed views would have no tap action.
		final RemoteViews remoteViews = getRemoteViewsForSelectedTheme(context);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		final String selectedTheme = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getString("WidgetsTheme", "");

		// Only "Light" gets start_light; "Normal", "Transparent", empty and unknown values all use
		// start.
		if (selectedTheme.compareTo("Normal") == 0)
			remoteViews.setImageViewResource(R.id.ivWidgetStart, R.drawable.start);
		else if (selectedTheme.compareTo("Light") == 0)
			remoteViews.setImageViewResource(R.id.ivWidgetStart, R.drawable.start_light);
		else if (selectedTheme.compareTo("Transparent") == 0)
			remoteViews.setImageViewResource(R.id.ivWidgetStart, R.drawable.start);
		else
			remoteViews.setImageViewResource(R.id.ivWidgetStart, R.drawable.start);

		remoteViews.setOnClickPendingIntent(R.id.ivWidgetStart, getStartStopPendingIntent(context));
		// Updating by ComponentName sends these views to every placed start-button widget, not to
		// one id.
		manager.updateAppWidget(startwidget, remoteViews);
	}

	public static void setStopIcon(final Context context)
	{
		final ComponentName startwidget = new ComponentName(context, StartButtonWidgetProvider.class);
		final RemoteViews remoteViews = getRemoteViewsForSelectedTheme(context);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		final String selectedTheme = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getString("WidgetsTheme", "");

		// Uses the same theme choice as setStartIcon, with stop drawables: "Light" gets stop_light
		// and every other value gets stop.
		if (selectedTheme.compareTo("Normal") == 0)
			remoteViews.setImageViewResource(R.id.ivWidgetStart, R.drawable.stop);
		else if (selectedTheme.compareTo("Light") == 0)
			remoteViews.setImageViewResource(R.id.ivWidgetStart, R.drawable.stop_light);
		else if (selectedTheme.compareTo("Transparent") == 0)
			remoteViews.setImageViewResource(R.id.ivWidgetStart, R.drawable.stop);
		else
			remoteViews.setImageViewResource(R.id.ivWidgetStart, R.drawable.stop);

		remoteViews.setOnClickPendingIntent(R.id.ivWidgetStart, getStartStopPendingIntent(context));
		manager.updateAppWidget(startwidget, remoteViews);
	}

	private static PendingIntent getStartStopPendingIntent(final Context context)
	{
		final Intent i = new Intent("si.torvenia.senseview.ConnectServiceCommand");
		i.putExtra("si.torvenia.senseview.ConnectServiceCommandType",
				"si.torvenia.senseview.ManagerCommandWidgetStartStopServices");
		// Request code 0 and an intent that never changes mean all widgets and all calls share one
		// PendingIntent; FLAG_UPDATE_CURRENT only refreshes its extra. The intent names an action
		// and no component.
		return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
