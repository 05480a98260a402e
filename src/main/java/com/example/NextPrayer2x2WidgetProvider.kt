/*
 * Renders the 2x2 next-prayer widget, which adds the current weekday and date in Turkish and a
 * clock to the 1x1 widget's prayer data. updateAppWidget builds one RemoteViews from fresh
 * WidgetDataHelper values and a single Date, then pushes it. updateAll repeats this for every
 * placed instance.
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

class NextPrayer2x2WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.appwidget_next_prayer_2x2)

            val info = WidgetDataHelper.calculateNextPrayer(context)
            val cityName = WidgetDataHelper.getCityName(context)

            // The date always uses Turkish names whatever the device locale, while the clock
            // follows the default locale. "HH" gives a 24-hour value such as 14:05.
            val dateFormat = SimpleDateFormat("EEEE, d MMM", Locale("tr"))
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            // One Date feeds both the day and the clock so they agree. The shown time stays fixed
            // until the next update.
            val now = Date()

            // If the formatted day starts with a lowercase letter, that letter is title-cased with
            // Turkish rules, where 'i' becomes dotted 'İ' rather than 'I'. For example,
            // "pazartesi" becomes "Pazartesi".
            views.setTextViewText(
                R.id.txt_day,
                dateFormat.format(now).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale("tr")) else it.toString() }
            )
            views.setTextViewText(R.id.txt_clock, timeFormat.format(now))
            views.setTextViewText(R.id.txt_vakit_target, "${info.nextVakitName} ")
            views.setTextViewText(R.id.txt_target_time, info.nextVakitTime)
            views.setTextViewText(R.id.txt_countdown, "Kalan: ${info.remainingFormatted}")
            views.setTextViewText(R.id.txt_city, cityName)

            // Click action
            val intent = WidgetActionReceiver.getOpenAppPendingIntent(context, "namaz", 102)
            views.setOnClickPendingIntent(R.id.widget_root, intent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        fun updateAll(context: Context, appWidgetManager: AppWidgetManager) {
            val thisWidget = ComponentName(context, NextPrayer2x2WidgetProvider::class.java)
            val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            if (allWidgetIds.isNotEmpty()) {
                for (appWidgetId in allWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }
}
