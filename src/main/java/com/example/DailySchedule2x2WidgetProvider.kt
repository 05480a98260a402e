/*
 * Renders the 2x2 prayer-schedule widget. Each update reads the timings, the next and active
 * prayer, and the city from WidgetDataHelper. It writes them into RemoteViews inflated from the
 * 2x2 layout, highlights the active prayer's row and hands the result to AppWidgetManager. The
 * system's onUpdate and the companion updateAll both go through the same updateAppWidget, so a
 * change there affects both refresh paths.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

/**
 * Standard 2x2 widget.
 */
class DailySchedule2x2WidgetProvider : AppWidgetProvider() {

    /**
     * The system supplies the ids that are due for refresh, and each one is rendered on its own
     * with freshly read data.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.appwidget_daily_schedule_2x2)

            val timings = WidgetDataHelper.getPrayerTimings(context)
            val next = WidgetDataHelper.calculateNextPrayer(context)
            val city = WidgetDataHelper.getCityName(context)

            views.setTextViewText(R.id.txt_city, city.uppercase())
            
            // Name and countdown share one text view, so a name "Akşam" with remaining "01:23" is
            // shown as "Akşam 01:23".
            val compactCountdown = "${next.nextVakitName} ${next.remainingFormatted}"
            views.setTextViewText(R.id.txt_countdown, compactCountdown)

            views.setTextViewText(R.id.time_imsak, timings.imsak)
            views.setTextViewText(R.id.time_gunes, timings.gunes)
            views.setTextViewText(R.id.time_ogle, timings.ogle)
            views.setTextViewText(R.id.time_ikindi, timings.ikindi)
            views.setTextViewText(R.id.time_aksam, timings.aksam)
            views.setTextViewText(R.id.time_yatsi, timings.yatsi)

            val activeName = next.activeVakitName
            val whiteColor = android.graphics.Color.parseColor("#FFFFFFFF")
            val dimWhite = android.graphics.Color.parseColor("#E6FFFFFF")

            // Each key is matched against activeVakitName to choose which row to highlight; each
            // value holds that row's container, label and time view ids.
            val mapping = mapOf(
                "İmsak" to Triple(R.id.row_imsak, R.id.lbl_imsak, R.id.time_imsak),
                "Güneş" to Triple(R.id.row_gunes, R.id.lbl_gunes, R.id.time_gunes),
                "Öğle" to Triple(R.id.row_ogle, R.id.lbl_ogle, R.id.time_ogle),
                "İkindi" to Triple(R.id.row_ikindi, R.id.lbl_ikindi, R.id.time_ikindi),
                "Akşam" to Triple(R.id.row_aksam, R.id.lbl_aksam, R.id.time_aksam),
                "Yatsı" to Triple(R.id.row_yatsi, R.id.lbl_yatsi, R.id.time_yatsi)
            )

            for ((name, ids) in mapping) {
                val (rowId, lblId, timeId) = ids
                // Case is ignored, but letters such as ü versus u must match exactly, so a name
                // like "Gunes" would highlight no row.
                if (name.equals(activeName, ignoreCase = true)) {
                    views.setInt(rowId, "setBackgroundResource", R.drawable.widget_bg_gold_badge)
                    views.setTextColor(lblId, android.graphics.Color.parseColor("#FF0C1F15"))
                    views.setTextColor(timeId, android.graphics.Color.parseColor("#FF0C1F15"))
                } else {
                    // Every row gets an explicit background and colours on each pass, so a
                    // previously active row loses its highlight; resource 0 clears the background.
                    views.setInt(rowId, "setBackgroundResource", 0)
                    views.setTextColor(lblId, dimWhite)
                    views.setTextColor(timeId, whiteColor)
                }
            }

            // A tap anywhere on the widget fires this intent; the 4x1 and 4x2 providers pass 103
            // and 104 instead of 105.
            val pendingIntent = WidgetActionReceiver.getOpenAppPendingIntent(context, "namaz", 105)
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Re-renders every placed instance of this provider, for example after new data has been
         * synced; it does nothing when no instance is placed.
         */
        fun updateAll(context: Context, appWidgetManager: AppWidgetManager) {
            val thisWidget = ComponentName(context, DailySchedule2x2WidgetProvider::class.java)
            val ids = appWidgetManager.getAppWidgetIds(thisWidget)
            for (id in ids) {
                updateAppWidget(context, appWidgetManager, id)
            }
        }
    }
}
