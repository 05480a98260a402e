/*
 * Renders a home-screen widget that shows a dhikr counter, five prayer times and a completion
 * check for each prayer. Both onUpdate and updateAll route through updateAppWidget. It reads
 * current values from WidgetDataHelper, fills a fresh RemoteViews and attaches click
 * PendingIntents from WidgetActionReceiver. The views are rebuilt in full on every call, so the
 * provider itself holds no state between updates.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

class WorshipTracker4x2WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each widget instance the system asks about is rendered on its own, though all of them
        // show the same shared data.
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.appwidget_worship_tracker_4x2)

            // The triple carries the dhikr name first, the current count second and the target
            // third.
            val dhikrData = WidgetDataHelper.getDhikrData(context)
            val dhikrName = dhikrData.first
            val dhikrCount = dhikrData.second
            val dhikrTarget = dhikrData.third

            // The flags are read by index 0 to 4, in the same order as the icon and button lists
            // below.
            val checkFlags = WidgetDataHelper.getPrayerCheckFlags(context)
            val timings = WidgetDataHelper.getPrayerTimings(context)

            // Bind textual info
            views.setTextViewText(R.id.txt_dhikr_name, dhikrName)
            views.setTextViewText(R.id.txt_dhikr_count, dhikrCount.toString())
            views.setTextViewText(R.id.txt_dhikr_target, "Hedef: $dhikrTarget")

            // Bind timings
            views.setTextViewText(R.id.time_sabah, timings.imsak)
            views.setTextViewText(R.id.time_ogle, timings.ogle)
            views.setTextViewText(R.id.time_ikindi, timings.ikindi)
            views.setTextViewText(R.id.time_aksam, timings.aksam)
            views.setTextViewText(R.id.time_yatsi, timings.yatsi)

            // Update summary streak
            val checkedCount = checkFlags.count { it }
            // The number of true flags becomes the summary, so three checked prayers show "3/5
            // Kılındı".
            views.setTextViewText(R.id.txt_streak, "$checkedCount/5 Kılındı")

            // Set Dhikr +1 button pending intent
            val dhikrPlusIntent = WidgetActionReceiver.getDhikrPlusPendingIntent(context)
            views.setOnClickPendingIntent(R.id.btn_dhikr_plus, dhikrPlusIntent)

            // Set check toggles for 5 prayers
            val checkIconIds = listOf(R.id.ic_check_sabah, R.id.ic_check_ogle, R.id.ic_check_ikindi, R.id.ic_check_aksam, R.id.ic_check_yatsi)
            val checkBtnIds = listOf(R.id.btn_prayer_sabah, R.id.btn_prayer_ogle, R.id.btn_prayer_ikindi, R.id.btn_prayer_aksam, R.id.btn_prayer_yatsi)

            // checkFlags must hold at least five entries, or checkFlags[i] fails. Index i is also
            // passed to the toggle intent, so the receiver can tell which prayer was tapped.
            for (i in 0 until 5) {
                val isChecked = checkFlags[i]
                views.setImageViewResource(checkIconIds[i], if (isChecked) R.drawable.ic_widget_check else R.drawable.ic_widget_uncheck)
                val toggleIntent = WidgetActionReceiver.getPrayerTogglePendingIntent(context, i)
                views.setOnClickPendingIntent(checkBtnIds[i], toggleIntent)
            }

            // Set root layout to open Tesbih screen
            val openAppIntent = WidgetActionReceiver.getOpenAppPendingIntent(context, "tesbi", 110)
            views.setOnClickPendingIntent(R.id.widget_root, openAppIntent)

            // This call replaces the instance's whole previous view with the RemoteViews built
            // above.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Re-renders every placed instance of this provider. When none are placed, the id array is
         * empty and nothing is updated.
         */
        fun updateAll(context: Context, appWidgetManager: AppWidgetManager) {
            val componentName = ComponentName(context, WorshipTracker4x2WidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            if (appWidgetIds.isNotEmpty()) {
                for (appWidgetId in appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }
}
