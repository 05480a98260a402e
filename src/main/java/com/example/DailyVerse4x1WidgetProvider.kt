/*
 * Renders the daily-verse home-screen widget in its 4x1 layout. Both onUpdate and updateAll send
 * each widget id through updateAppWidget. That method reads the verse from WidgetDataHelper, fills
 * two text views, attaches a tap action and pushes the finished RemoteViews to AppWidgetManager.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

class DailyVerse4x1WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.appwidget_daily_verse_4x1)

            // Only the second and third verse components are shown here; the first is discarded,
            // whereas the 4x2 widget also displays it.
            val (_, tr, source) = WidgetDataHelper.getDailyVerse(context)
            views.setTextViewText(R.id.txt_meal, tr)
            views.setTextViewText(R.id.txt_source, source)

            val intent = WidgetActionReceiver.getOpenAppPendingIntent(context, "read", 107)
            views.setOnClickPendingIntent(R.id.widget_root, intent)

            // Replaces whatever this widget id showed before with the full view set built above.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun updateAll(context: Context, appWidgetManager: AppWidgetManager) {
            val thisWidget = ComponentName(context, DailyVerse4x1WidgetProvider::class.java)
            val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            if (allWidgetIds.isNotEmpty()) {
                for (appWidgetId in allWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }
}
