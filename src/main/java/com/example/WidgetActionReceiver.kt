package com.example

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Every widget tap goes through here: opening the app on a page, sharing the daily verse, the
 * dhikr +1 button, the five prayer check toggles, and the timed refresh of all widgets.
 */
class WidgetActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_UPDATE_ALL = "com.example.ACTION_WIDGET_UPDATE_ALL"
        const val ACTION_DHIKR_PLUS = "com.example.ACTION_WIDGET_DHIKR_PLUS"
        const val ACTION_TOGGLE_PRAYER = "com.example.ACTION_WIDGET_TOGGLE_PRAYER"
        const val EXTRA_PRAYER_INDEX = "prayer_index"

        /**
         * FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent; FLAG_IMMUTABLE
         * keeps the sender from changing them.
         */
        private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        /** Opens MainActivity on [page]; the request code keeps each widget's intent apart. */
        fun getOpenAppPendingIntent(context: Context, page: String, requestCode: Int): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                // With SINGLE_TOP an open MainActivity receives the tap through onNewIntent
                // instead of a new instance.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("navigate_to_page", page)
            }
            return PendingIntent.getActivity(context, requestCode, intent, FLAGS)
        }

        /** Opens the share sheet with today's verse: Arabic, translation and source. */
        fun getShareVersePendingIntent(context: Context): PendingIntent {
            // The verse is read when the PendingIntent is built, not at the tap. The shared text
            // stays the same until the widget is built again.
            val (ar, tr, source) = WidgetDataHelper.getDailyVerse(context)
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "$ar\n\n$tr\n\n— $source")
            }
            val chooser = Intent.createChooser(sendIntent, "Ayeti Paylaş").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Fixed code 111; with FLAG_UPDATE_CURRENT each rebuild replaces the verse text of the
            // previous one.
            return PendingIntent.getActivity(context, 111, chooser, FLAGS)
        }

        fun getDhikrPlusPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, WidgetActionReceiver::class.java).setAction(ACTION_DHIKR_PLUS)
            return PendingIntent.getBroadcast(context, 112, intent, FLAGS)
        }

        /** Each index has its own request code, so the five buttons do not replace one another. */
        fun getPrayerTogglePendingIntent(context: Context, index: Int): PendingIntent {
            val intent = Intent(context, WidgetActionReceiver::class.java).apply {
                action = ACTION_TOGGLE_PRAYER
                putExtra(EXTRA_PRAYER_INDEX, index)
            }
            // Indices 0 to 4 use request codes 120 to 124.
            return PendingIntent.getBroadcast(context, 120 + index, intent, FLAGS)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        when (intent?.action) {
            ACTION_UPDATE_ALL -> WidgetDataHelper.updateAllWidgets(context)
            ACTION_DHIKR_PLUS -> WidgetDataHelper.incrementDhikr(context)
            // A missing index arrives as -1 and is passed on unchanged.
            ACTION_TOGGLE_PRAYER -> WidgetDataHelper.togglePrayerCheck(context, intent.getIntExtra(EXTRA_PRAYER_INDEX, -1))
        }
    }
}
