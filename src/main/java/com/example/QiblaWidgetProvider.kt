/*
 * Draws the qibla widget: each instance gets its angle and distance text from WidgetDataHelper and
 * a tap target that opens the "kible" page. onUpdate serves the system's refresh, and updateAll
 * lets other code redraw every placed instance.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

/**
 * Qibla widget: angle and distance to the Kaaba from the synced data; a tap opens the qibla page.
 */
class QiblaWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        /**
         * Builds a full RemoteViews on each call, since updateAppWidget replaces the previous one
         * for that id.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.appwidget_qibla_2x2)

            val (angle, distance) = WidgetDataHelper.getQiblaInfo(context)
            views.setTextViewText(R.id.txt_angle, angle)
            views.setTextViewText(R.id.txt_distance, distance)

            // Request code 108 keeps this open-app intent apart from the other widgets' codes, so
            // FLAG_UPDATE_CURRENT does not overwrite another widget's page extra.
            val intent = WidgetActionReceiver.getOpenAppPendingIntent(context, "kible", 108)
            views.setOnClickPendingIntent(R.id.widget_root, intent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun updateAll(context: Context, appWidgetManager: AppWidgetManager) {
            val thisWidget = ComponentName(context, QiblaWidgetProvider::class.java)
            // With no placed widgets the array is empty and nothing is drawn.
            for (appWidgetId in appWidgetManager.getAppWidgetIds(thisWidget)) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }
}
