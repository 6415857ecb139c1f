/*
 * Home-screen widget provider: each widget instance shows its stored name, and a tap starts
 * CheckRun as a service with the server number saved for that widget and "vpn_connect" set to
 * "on". updateAppWidget is static so widgetconfig can refresh a widget right after saving its
 * settings.
 */
package com.vellavel.vpnroot;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class widget extends AppWidgetProvider {

	private static RemoteViews remoteViews;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget4);

		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			String widget_server = widgetconfig.loadwidgetname(context, appWidgetId);
			updateAppWidget(context, appWidgetManager, appWidgetId, widget_server);
		}
	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String widget_name) {

		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget4);
		Intent intent = new Intent(context, CheckRun.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		String widget_server = widgetconfig.loadwidgetname(context, appWidgetId);

		SharedPreferences sharedPreferences = context.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE);
		final SharedPreferences prefs = new ObscuredSharedPreferences(context, sharedPreferences);

		// The server number saved by widgetconfig under "widget" plus the id; "0" when unset. A
		// non-numeric value makes Integer.valueOf throw.
		final int vpns = Integer.valueOf(prefs.getString("widget" + String.valueOf(appWidgetId), "0"));

		intent.putExtra("vpn_server", vpns);
		intent.putExtra("vpn_connect", "on");

		// Using the widget id as request code keeps one PendingIntent per widget, and
		// FLAG_UPDATE_CURRENT refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The label comes from the stored "widget_name" key, or "none" if it was never saved.
		remoteViews.setTextViewText(R.id.wdg_name, widget_server);

		remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}
}
