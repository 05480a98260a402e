/*
 * Renders the single-row 4x1 prayer widget. Each update pulls the timings, the next and active
 * prayer, the city and the dates from WidgetDataHelper. It writes them into RemoteViews from the
 * 4x1 layout, marks the active prayer's box with the gold badge, and pushes the views for each
 * widget id. onUpdate handles the ids the system asks for, and updateAll re-renders every placed
 * instance through the same method.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

/**
 * Long horizontal 4x1 widget
 */
class DailySchedule4x1WidgetProvider : AppWidgetProvider() {

    /**
     * Each id the system passes is rendered separately, and every call reads WidgetDataHelper
     * again.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.appwidget_daily_schedule_4x1)

            val timings = WidgetDataHelper.getPrayerTimings(context)
            val next = WidgetDataHelper.calculateNextPrayer(context)
            val city = WidgetDataHelper.getCityName(context)
            val dates = WidgetDataHelper.getDates(context)

            // The city is prefixed with a pin emoji rather than uppercased as in the 2x2 widget.
            views.setTextViewText(R.id.txt_city, "📍 $city")
            // Only the first element of the date pair is shown here; the 4x2 widget shows both.
            views.setTextViewText(R.id.txt_date, dates.first)
            // The badge text comes from the helper's formatter instead of being built inline as in
            // the 2x2 widget.
            views.setTextViewText(R.id.txt_next_badge, WidgetDataHelper.getNextPrayerCountdownLabel(next))

            views.setTextViewText(R.id.time_imsak, timings.imsak)
            views.setTextViewText(R.id.time_gunes, timings.gunes)
            views.setTextViewText(R.id.time_ogle, timings.ogle)
            views.setTextViewText(R.id.time_ikindi, timings.ikindi)
            views.setTextViewText(R.id.time_aksam, timings.aksam)
            views.setTextViewText(R.id.time_yatsi, timings.yatsi)

            val activeName = next.activeVakitName
            val whiteColor = android.graphics.Color.parseColor("#FFFFFFFF")
            // The inactive label alpha 0xCC is dimmer than the 0xE6 used by the 2x2 widget.
            val dimWhite = android.graphics.Color.parseColor("#CCFFFFFF")

            val mapping = mapOf(
                "İmsak" to Triple(R.id.box_imsak, R.id.lbl_imsak, R.id.time_imsak),
                "Güneş" to Triple(R.id.box_gunes, R.id.lbl_gunes, R.id.time_gunes),
                "Öğle" to Triple(R.id.box_ogle, R.id.lbl_ogle, R.id.time_ogle),
                "İkindi" to Triple(R.id.box_ikindi, R.id.lbl_ikindi, R.id.time_ikindi),
                "Akşam" to Triple(R.id.box_aksam, R.id.lbl_aksam, R.id.time_aksam),
                "Yatsı" to Triple(R.id.box_yatsi, R.id.lbl_yatsi, R.id.time_yatsi)
            )

            for ((name, ids) in mapping) {
                val (boxId, lblId, timeId) = ids
                // A box is highlighted only when its key equals activeVakitName apart from case;
                // if no key matches, all six boxes stay in the plain style.
                if (name.equals(activeName, ignoreCase = true)) {
                    views.setInt(boxId, "setBackgroundResource", R.drawable.widget_bg_gold_badge)
                    views.setTextColor(lblId, android.graphics.Color.parseColor("#FF0C1F15"))
                    views.setTextColor(timeId, android.graphics.Color.parseColor("#FF0C1F15"))
                } else {
                    // Background resource 0 removes the badge, which resets a box that was active
                    // on an earlier render.
                    views.setInt(boxId, "setBackgroundResource", 0)
                    views.setTextColor(lblId, dimWhite)
                    views.setTextColor(timeId, whiteColor)
                }
            }

            // Tapping the widget root sends this intent with 103, while the 2x2 and 4x2 providers
            // use 105 and 104.
            val pendingIntent = WidgetActionReceiver.getOpenAppPendingIntent(context, "namaz", 103)
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Looks up every placed 4x1 instance by component name and re-renders each one; an empty
         * id array means nothing is done.
         */
        fun updateAll(context: Context, appWidgetManager: AppWidgetManager) {
            val thisWidget = ComponentName(context, DailySchedule4x1WidgetProvider::class.java)
            val ids = appWidgetManager.getAppWidgetIds(thisWidget)
            for (id in ids) {
                updateAppWidget(context, appWidgetManager, id)
            }
        }
    }
}
