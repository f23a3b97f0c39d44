/*
 * App widget provider whose update binds the widget's button to a pending intent for the
 * "incar.START" activity action. The intent carries an extra that marks the widget as its source.
 * Each update also stores 1 under the "toggle_application_mode" default preference. onReceive only
 * passes the broadcast to the base class, which dispatches updates.
 */
package me.fenvoza.simplephone.library;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import si.torvenia.library.mobilisuperlibrary.R;

public class InCarWidgetProvider extends AppWidgetProvider {
    /**
     * Extra key that tells the started activity where it was launched from; the widget sends
     * SOURCE_TYPE_WIDGET (0).
     */
    public static final String EXTRA_FROM_EXT_SOURCE = "me.fenvoza.simplephone.Extra.FromExternalSrc";

    public static final int SOURCE_TYPE_WIDGET = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            int appWidgetId = appWidgetIds[i];
            Intent intent = new Intent("me.fenvoza.simplephone.incar.START");
            intent.putExtra(EXTRA_FROM_EXT_SOURCE, SOURCE_TYPE_WIDGET);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent,
            // so all widget instances end up sharing the newest one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Written once per widget id in the loop, always with the same value.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("toggle_application_mode", 1).commit();

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_in_car_mode);
            views.setOnClickPendingIntent(R.id.widget_btn_enter_car_mode, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the
            // current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
    }

}
