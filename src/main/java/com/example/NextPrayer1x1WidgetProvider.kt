/*
 * Renders the 1x1 next-prayer widget, showing the name, countdown and time of the next prayer plus
 * the city name. Each update recomputes the next prayer through WidgetDataHelper. The countdown
 * text is therefore a snapshot that changes only when onUpdate or updateAll runs again.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

class NextPrayer1x1WidgetProvider : AppWidgetProvider() {

    /**
     * Called by the system with the ids that need a refresh; each id is rebuilt independently with
     * the same data.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // 1. Setup layout
            val views = RemoteViews(context.packageName, R.layout.appwidget_next_prayer_1x1)

            // 2. Get data
            val info = WidgetDataHelper.calculateNextPrayer(context)
            val cityName = WidgetDataHelper.getCityName(context)

            // 3. Bind data
            views.setTextViewText(R.id.txt_vakit_name, info.nextVakitName)
            views.setTextViewText(R.id.txt_countdown, info.remainingFormatted)
            views.setTextViewText(R.id.txt_vakit_time, info.nextVakitTime)
            views.setTextViewText(R.id.txt_city, cityName)

            // 4. Click action -> Open App
            val intent = WidgetActionReceiver.getOpenAppPendingIntent(context, "namaz", 101)
            // A tap anywhere on the widget opens the app with "namaz". The number 101 differs from
            // the one each of the other providers passes.
            views.setOnClickPendingIntent(R.id.widget_root, intent)

            // 5. Update
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Refreshes every placed instance of this provider and can be called without a system
         * update. With no placed widgets the loop body never runs and nothing is sent.
         */
        fun updateAll(context: Context, appWidgetManager: AppWidgetManager) {
            val thisWidget = ComponentName(context, NextPrayer1x1WidgetProvider::class.java)
            val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            if (allWidgetIds.isNotEmpty()) {
                for (appWidgetId in allWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }
}
