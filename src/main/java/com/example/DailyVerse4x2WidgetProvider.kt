/*
 * Renders the larger daily-verse widget, which adds the first verse component, the first date from
 * WidgetDataHelper and a share button to what the 4x1 widget shows. System updates and updateAll
 * both go through updateAppWidget, as in the other providers. It builds a fresh RemoteViews on
 * every call and hands it to AppWidgetManager.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

class DailyVerse4x2WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.appwidget_daily_verse_4x2)

            val (ar, tr, source) = WidgetDataHelper.getDailyVerse(context)
            // Only the first date component is used; the second is ignored.
            val (greg, _) = WidgetDataHelper.getDates(context)

            views.setTextViewText(R.id.txt_date, greg)
            views.setTextViewText(R.id.txt_arabic, ar)
            views.setTextViewText(R.id.txt_meal, tr)
            // The source is prefixed with an em dash, so a source "X" is shown as "— X".
            views.setTextViewText(R.id.txt_source, "— $source")

            // Share Intent
            val shareIntent = WidgetActionReceiver.getShareVersePendingIntent(context)
            views.setOnClickPendingIntent(R.id.btn_share, shareIntent)

            // Open App Intent
            val openIntent = WidgetActionReceiver.getOpenAppPendingIntent(context, "read", 106)
            // The share button has its own click intent, so a tap on it fires the share action,
            // while taps elsewhere on the root open the app with "read" and 106.
            views.setOnClickPendingIntent(R.id.widget_root, openIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun updateAll(context: Context, appWidgetManager: AppWidgetManager) {
            val thisWidget = ComponentName(context, DailyVerse4x2WidgetProvider::class.java)
            val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            if (allWidgetIds.isNotEmpty()) {
                for (appWidgetId in allWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }
}
