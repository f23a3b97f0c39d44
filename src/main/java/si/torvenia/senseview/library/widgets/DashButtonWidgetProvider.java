/*
 * Draws the dash-button widgets from each widget's stored sensor id and the shared theme. For each
 * widget, update reads the id, builds a SenseViewSensorProperties from it, and puts its unit and
 * short name into the layout for the theme. A tap on the value text opens ConfigWidgetTheme for
 * that widget. onDeleted blanks each removed widget's id.
 */
package si.torvenia.senseview.library.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import si.torvenia.senseview.library.R;
import si.torvenia.senseview.library.SenseViewSensorProperties;

public class DashButtonWidgetProvider extends AppWidgetProvider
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
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			// For widget 12 the key is "WidgetDashButton12sID". A widget with nothing stored
			// passes null to SenseViewSensorProperties.
			final String sID = prefs.getString("WidgetDashButton" + widgetId + "sID", null);
			final SenseViewSensorProperties SensorProperties = new SenseViewSensorProperties(sID, 0);

			final RemoteViews remoteViews = getRemoteViewsForSelectedTheme(context);
			// Only unit and short name are filled here; update does not set the value text.
			remoteViews.setTextViewText(R.id.tvWidgetUnit, SensorProperties.unit);
			remoteViews.setTextViewText(R.id.tvWidgetName, SensorProperties.shortname);

			final Intent icfg = new Intent(context, ConfigWidgetTheme.class);
			icfg.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// The request code is the widget id, so under FLAG_UPDATE_CURRENT each widget's
			// PendingIntent keeps its own EXTRA_APPWIDGET_ID.
			final PendingIntent pendingIntentcfg = PendingIntent.getActivity(context, widgetId, icfg,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.tvWidgetValue, pendingIntentcfg);
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).edit();
		for (final int widgetId : appWidgetIds)
			prefs.putString("WidgetDashButton" + widgetId + "sID", "");

		prefs.commit();
	}

	public static RemoteViews getRemoteViewsForSelectedTheme(final Context context)
	{
		final String selectedTheme = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getString("WidgetsTheme", "");

		// Exact, case-sensitive match; an empty or unknown theme uses the transparent layout, the
		// same as "Transparent".
		if (selectedTheme.compareTo("Normal") == 0)
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.dashbutton_appwidget);
		else if (selectedTheme.compareTo("Light") == 0)
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.dashbutton_appwidget_light);
		else if (selectedTheme.compareTo("Transparent") == 0)
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.dashbutton_appwidget_transparent);
		else
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.dashbutton_appwidget_transparent);
	}
}
