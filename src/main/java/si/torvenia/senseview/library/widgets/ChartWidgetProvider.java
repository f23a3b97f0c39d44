/*
 * Builds and refreshes the home-screen chart widgets and colours their charts to match the shared
 * "WidgetsTheme" preference. The system's onUpdate and outside callers both use update, which
 * gives each widget a layout for the theme and makes a tap open ConfigWidgetTheme for that widget
 * id. onDeleted blanks the stored sensor id of each removed widget. setChartColors reads the same
 * theme to recolour a chart's axes and title.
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

import com.artfulbits.aiCharts.Base.ChartArea;
import com.artfulbits.aiCharts.Base.ChartTitle;

import si.torvenia.senseview.library.R;

public class ChartWidgetProvider extends AppWidgetProvider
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
			// Each widget gets its own RemoteViews, so each one carries only its own click target.
			final RemoteViews remoteViews = getRemoteViewsForSelectedTheme(context);

			final Intent icfg = new Intent(context, ConfigWidgetTheme.class);
			icfg.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// The widget id is the request code because PendingIntents that differ only in extras
			// count as the same one. With one shared code, FLAG_UPDATE_CURRENT would overwrite
			// every widget's EXTRA_APPWIDGET_ID with the last id.
			final PendingIntent pendingIntentcfg = PendingIntent.getActivity(context, widgetId, icfg,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.ivWidgetChart, pendingIntentcfg);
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
			prefs.putString("WidgetChart" + widgetId + "sID", "");

		// commit writes synchronously, so the blanked ids are stored before onDeleted returns.
		prefs.commit();
	}

	public static RemoteViews getRemoteViewsForSelectedTheme(final Context context)
	{
		final String selectedTheme = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getString("WidgetsTheme", "");

		// compareTo gives an exact, case-sensitive match. An empty or unknown theme, including the
		// "" default before any choice, falls through to the transparent layout.
		if (selectedTheme.compareTo("Normal") == 0)
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.chart_appwidget);
		else if (selectedTheme.compareTo("Light") == 0)
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.chart_appwidget_light);
		else if (selectedTheme.compareTo("Transparent") == 0)
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.chart_appwidget_transparent);
		else
			return new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.chart_appwidget_transparent);
	}

	public static void setChartColors(final Context context, final ChartArea Area, final ChartTitle ctitle)
	{
		int selectedColor;
		final String selectedTheme = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getString("WidgetsTheme", "");
		// Only "Light" gets white_text_light; "Normal", "Transparent" and any other value use
		// white_text.
		if (selectedTheme.compareTo("Normal") == 0)
			selectedColor = context.getResources().getColor(R.color.white_text);
		else if (selectedTheme.compareTo("Light") == 0)
			selectedColor = context.getResources().getColor(R.color.white_text_light);
		else if (selectedTheme.compareTo("Transparent") == 0)
			selectedColor = context.getResources().getColor(R.color.white_text);
		else
			selectedColor = context.getResources().getColor(R.color.white_text);

		// One colour goes to the grid lines, axis lines and labels of both default axes, and to
		// the title text.
		Area.getDefaultXAxis().getGridLinePaint().setColor(selectedColor);
		Area.getDefaultYAxis().getGridLinePaint().setColor(selectedColor);
		Area.getDefaultXAxis().getLinePaint().setColor(selectedColor);
		Area.getDefaultYAxis().getLinePaint().setColor(selectedColor);
		Area.getDefaultXAxis().getLabelPaint().setColor(selectedColor);
		Area.getDefaultYAxis().getLabelPaint().setColor(selectedColor);
		ctitle.getTextPaint().setColor(selectedColor);
	}
}
