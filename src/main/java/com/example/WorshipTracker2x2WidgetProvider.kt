/*
 * Draws the dhikr widget from the name, count and target that WidgetDataHelper returns. Two tap
 * targets share the layout. The +1 button sends ACTION_DHIKR_PLUS to WidgetActionReceiver, which
 * increments the count. The rest of the widget opens the "tesbi" page.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

/**
 * The dhikr half of the 4x2 worship tracker: name, count, target and the +1 button.
 */
class WorshipTracker2x2WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        /**
         * Every text and both click intents are set on each call, since updateAppWidget replaces
         * the whole previous RemoteViews; with a count of 12 and a target of 33 the widget shows
         * "12" and "Hedef: 33".
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.appwidget_worship_tracker_2x2)

            val (dhikrName, dhikrCount, dhikrTarget) = WidgetDataHelper.getDhikrData(context)
            views.setTextViewText(R.id.txt_dhikr_name, dhikrName)
            views.setTextViewText(R.id.txt_dhikr_count, dhikrCount.toString())
            views.setTextViewText(R.id.txt_dhikr_target, "Hedef: $dhikrTarget")

            views.setOnClickPendingIntent(R.id.btn_dhikr_plus, WidgetActionReceiver.getDhikrPlusPendingIntent(context))

            // Request code 109 differs from the qibla widget's 108; both intents target
            // MainActivity and differ only in extras, so sharing a code would let
            // FLAG_UPDATE_CURRENT overwrite one page with the other.
            val openAppIntent = WidgetActionReceiver.getOpenAppPendingIntent(context, "tesbi", 109)
            views.setOnClickPendingIntent(R.id.widget_root, openAppIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun updateAll(context: Context, appWidgetManager: AppWidgetManager) {
            val componentName = ComponentName(context, WorshipTracker2x2WidgetProvider::class.java)
            for (appWidgetId in appWidgetManager.getAppWidgetIds(componentName)) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }
}
