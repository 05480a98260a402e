/*
 * Renders the 4x2 prayer widget with a clock, a Turkish next-prayer title and countdown, and the
 * day's six times. Each update reads timings, the next and active prayer, the city and the dates
 * from WidgetDataHelper. It formats them into RemoteViews from the 4x2 layout and gives the active
 * prayer's box the gold badge. It then pushes the views for the given id. onUpdate and updateAll
 * both render through updateAppWidget.
 */
package com.example

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 4x2 widget with clock, next prayer countdown and the day's prayer times.
 */
class DailySchedule4x2WidgetProvider : AppWidgetProvider() {

    /**
     * Renders each requested id in turn, re-reading all data for every widget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.appwidget_daily_schedule_4x2)

            val timings = WidgetDataHelper.getPrayerTimings(context)
            val next = WidgetDataHelper.calculateNextPrayer(context)
            val city = WidgetDataHelper.getCityName(context)
            val dates = WidgetDataHelper.getDates(context)

            // The clock is a text snapshot taken when this method runs, so it only advances when
            // the widget is rendered again.
            val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            views.setTextViewText(R.id.txt_clock, timeStr)
            views.setTextViewText(R.id.txt_city, "📍 $city")
            // Both date strings are joined with a middle dot, e.g. "A" and "B" become "A · B".
            views.setTextViewText(R.id.txt_date, "${dates.first} · ${dates.second}")

            // Turkish dative suffix for the next prayer name
            val nextNameLower = next.nextVakitName.lowercase(Locale("tr"))
            // Lowercasing with the Turkish locale turns "İmsak" into "imsak", so the key matches;
            // e.g. "Öğle" becomes "öğle" and the title reads "Öğle'ye". Any unlisted name falls
            // back to "'e".
            val suffix = when (nextNameLower) {
                "imsak" -> "'a"
                "güneş", "gunes" -> "'e"
                "öğle", "ogle" -> "'ye"
                "ikindi" -> "'ye"
                "akşam", "aksam" -> "'a"
                "yatsı", "yatsi" -> "'ya"
                else -> "'e"
            }
            views.setTextViewText(R.id.txt_next_vakit_title, "${next.nextVakitName}$suffix")
            // The countdown always has "kaldı" appended after the helper's formatted remaining
            // time.
            views.setTextViewText(R.id.txt_countdown, "${next.remainingFormatted} kaldı")

            views.setTextViewText(R.id.time_imsak, timings.imsak)
            views.setTextViewText(R.id.time_gunes, timings.gunes)
            views.setTextViewText(R.id.time_ogle, timings.ogle)
            views.setTextViewText(R.id.time_ikindi, timings.ikindi)
            views.setTextViewText(R.id.time_aksam, timings.aksam)
            views.setTextViewText(R.id.time_yatsi, timings.yatsi)

            val activeName = next.activeVakitName
            // This dark colour is used for both the label and the time inside the active gold box.
            val goldNameColor = android.graphics.Color.parseColor("#FF0C1F15")
            val whiteColor = android.graphics.Color.parseColor("#FFFFFFFF")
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
                // Only a name equal to activeVakitName apart from case gets the badge; ü, ş, ğ and
                // ı must match exactly.
                if (name.equals(activeName, ignoreCase = true)) {
                    views.setInt(boxId, "setBackgroundResource", R.drawable.widget_bg_gold_badge)
                    views.setTextColor(lblId, goldNameColor)
                    views.setTextColor(timeId, goldNameColor)
                } else {
                    // Inactive boxes are reset to no background and white text on every render, so
                    // a stale highlight does not survive.
                    views.setInt(boxId, "setBackgroundResource", 0)
                    views.setTextColor(lblId, dimWhite)
                    views.setTextColor(timeId, whiteColor)
                }
            }

            // The tap intent for this widget uses 104, distinct from the 103 and 105 used by the
            // other two providers.
            val pendingIntent = WidgetActionReceiver.getOpenAppPendingIntent(context, "namaz", 104)
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Re-renders every placed instance of this provider found by component name; with none
         * placed the loop does not run.
         */
        fun updateAll(context: Context, appWidgetManager: AppWidgetManager) {
            val thisWidget = ComponentName(context, DailySchedule4x2WidgetProvider::class.java)
            val ids = appWidgetManager.getAppWidgetIds(thisWidget)
            for (id in ids) {
                updateAppWidget(context, appWidgetManager, id)
            }
        }
    }
}
