/*
 * Keeps five daily prayer-time alarms in step with a JSON configuration held in SharedPreferences,
 * and reacts when they fire. saveAndScheduleAlarms stores the JSON and calls rescheduleAll, which
 * parses it and, for each vakit, calls either scheduleVakitAlarm or cancelAlarm. Both derive the
 * same request code, so each of the five vakits has one pending broadcast. When an alarm fires,
 * onReceive starts PrayerForegroundService with audio or posts a plain notification, then
 * schedules the next day's alarm from the intent's extras. Boot and package-replace broadcasts
 * rerun rescheduleAll, and the stop action halts the service and PrayerAudioManager.
 */
package com.example

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Calendar
import org.json.JSONObject

/**
 * Receives scheduled namaz vakti alarms (AlarmManager triggers), BOOT_COMPLETED,
 * MY_PACKAGE_REPLACED (app update), and the stop-ezan action.
 * Manages rescheduling of exact alarms.
 */
class PrayerAlarmReceiver : BroadcastReceiver() {

    companion object {
        const val TAG = "PrayerAlarmReceiver"
        /**
         * Every alarm intent built here uses this action, and onReceive dispatches on it.
         */
        const val ACTION_PRAYER_ALARM = "com.example.ACTION_PRAYER_ALARM"
        const val ACTION_STOP_EZAN = "com.example.ACTION_STOP_EZAN"
        const val CHANNEL_ID = "prayer_alarm_channel"
        
        /**
         * PrayerAudioManager reads these same preference and key strings as literals, so a rename
         * must change both places.
         */
        const val PREFS_NAME = "prayer_alarm_prefs"
        const val KEY_ALARMS_DATA = "alarms_data"

        /**
         * Keys must match the vakit keys used in rescheduleAll; a key missing here falls back to
         * the capitalized raw key in onReceive.
         */
        private val VAKIT_NAMES = mapOf(
            "sabah" to "🌅 Sabah Namazı",
            "ogle" to "☀️ Öğle Namazı",
            "ikindi" to "🌤️ İkindi Namazı",
            "aksam" to "🌆 Akşam Namazı",
            "yatsi" to "🌙 Yatsı Namazı"
        )

        /**
         * Fixed, distinct request codes let the five alarms coexist, because PendingIntents with
         * the same action and component but different request codes are separate.
         */
        private val VAKIT_REQUEST_CODES = mapOf(
            "sabah" to 101,
            "ogle" to 102,
            "ikindi" to 103,
            "aksam" to 104,
            "yatsi" to 105
        )

        /**
         * Stores configuration and alarms parsed from client in JSON format.
         * 
         * JSON schema:
         * {
         *   "timings": { "Fajr": "04:52", "Imsak": "04:37", "Dhuhr": "13:12", "Asr": "16:53", "Maghrib": "19:28", "Isha": "21:00" },
         *   "settings": { "sabah": "1", "ogle": "2", "ikindi": "1", "aksam": "1", "yatsi": "1", "notif_sabah": 0 },
         *   "volume": 0.8
         * }
         */
        fun saveAndScheduleAlarms(context: Context, jsonStr: String): Boolean {
            try {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // apply writes to disk later, but the in-memory value changes at once, so
                // rescheduleAll below already reads the new JSON.
                prefs.edit().putString(KEY_ALARMS_DATA, jsonStr).apply()
                
                // Reschedule instantly
                rescheduleAll(context)
                // rescheduleAll logs and absorbs its own parse errors, so false comes only from
                // failures while reading or editing preferences.
                return true
            } catch (e: Exception) {
                Log.e(TAG, "Error saving and scheduling alarms", e)
                return false
            }
        }

        fun rescheduleAll(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // With nothing saved, the method returns without touching any existing alarms.
            val dataStr = prefs.getString(KEY_ALARMS_DATA, null) ?: return
            try {
                val root = JSONObject(dataStr)
                // A missing timings object also returns early, so earlier alarms are left in
                // place, not cancelled.
                val timings = root.optJSONObject("timings") ?: return
                val settings = root.optJSONObject("settings") ?: JSONObject()
                // optDouble returns 0.8 when the key is absent or not numeric.
                val volume = root.optDouble("volume", 0.8).toFloat()

                val vakitKeys = listOf("sabah", "ogle", "ikindi", "aksam", "yatsi")

                for (vakit in vakitKeys) {
                    // A missing setting counts as "1" (the ezan); "0" is the silent option, which
                    // is still scheduled and posts a plain notification when it fires. A numeric 0
                    // stored as JSON number is silent too, since optString yields "0".
                    val settingVal = settings.optString(vakit, "1")
                    // The offset is in minutes before the vakit, for example notif_ogle 10 with
                    // Dhuhr 13:12 gives 13:02.
                    val offsetMin = settings.optInt("notif_$vakit", 0)

                    // Get time string from timings
                    val timeStr: String = when(vakit) {
                        "sabah" -> timings.optString("Fajr").takeIf { it.isNotEmpty() } ?: timings.optString("Imsak")
                        "ogle" -> timings.optString("Dhuhr")
                        "ikindi" -> timings.optString("Asr")
                        "aksam" -> timings.optString("Maghrib")
                        "yatsi" -> timings.optString("Isha")
                        else -> ""
                    }

                    // Timeless vakits are cancelled so a stale alarm from an earlier
                    // configuration cannot fire.
                    if (timeStr.isNotEmpty()) {
                        scheduleVakitAlarm(context, vakit, timeStr, offsetMin, volume, settingVal)
                    } else {
                        cancelAlarm(context, vakit)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in rescheduleAll", e)
            }
        }

        /**
         * Computes the next occurrence of the vakit minus the offset and registers it. The extras
         * carry every input, so onReceive can chain the following day without reading preferences.
         */
        fun scheduleVakitAlarm(
            context: Context,
            vakit: String,
            timeStr: String,
            offsetMin: Int,
            volume: Float,
            settingVal: String
        ) {
            // timeStr format: "HH:mm", optionally followed by a parenthesized suffix
            val cleanTime = timeStr.replace(Regex("\\(.*\\)"), "").trim()
            // The regex removes everything from the first "(" to the last ")", so "04:52 (EET)"
            // becomes "04:52". Only the first two fields are used, so any seconds are ignored.
            val parts = cleanTime.split(":")
            // Malformed times return silently, and any alarm already registered for this vakit
            // stays as it was.
            if (parts.size < 2) return
            val hour = parts[0].toIntOrNull() ?: return
            val minute = parts[1].toIntOrNull() ?: return

            val now = Calendar.getInstance()
            // Starts from today's date. Subtracting the offset can cross midnight: 00:05 with
            // offset 10 becomes yesterday 23:55, and the check below moves it to today 23:55.
            val alarmTime = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // Subtract offset
                add(Calendar.MINUTE, -offsetMin)
            }

            // If time is in past today, schedule for tomorrow
            if (alarmTime.before(now)) {
                // For example, at 14:00 a 13:12 Dhuhr is set for 13:12 tomorrow. When the alarm
                // has just fired, the same time is already past, so this also produces the next
                // day.
                alarmTime.add(Calendar.DAY_OF_YEAR, 1)
            }

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, PrayerAlarmReceiver::class.java).apply {
                action = ACTION_PRAYER_ALARM
                putExtra("vakit", vakit)
                putExtra("timeStr", timeStr)
                putExtra("offsetMin", offsetMin)
                putExtra("volume", volume)
                putExtra("settingVal", settingVal)
            }

            // The fallback is only reached for keys outside the map and gives a value from 1 to
            // 199.
            val reqCode = VAKIT_REQUEST_CODES[vakit] ?: (vakit.hashCode() % 100 + 100)
            // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with this
            // code, so rescheduling replaces the vakit's alarm rather than adding one. The
            // mutability flag is required on Android 12 and later.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                reqCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Fall back to an inexact alarm if the exact alarm permission is missing
            try {
                // setAlarmClock fires exactly, even in Doze. The same broadcast is also passed as
                // the alarm-clock show intent.
                val alarmClockInfo = AlarmManager.AlarmClockInfo(alarmTime.timeInMillis, pendingIntent)
                alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
                Log.d(TAG, "Scheduled alarm for $vakit at ${alarmTime.time} (offset $offsetMin min)")
            } catch (e: SecurityException) {
                Log.w(TAG, "Exact alarm permission missing, falling back to inexact", e)
                // On Android 12 and later, SecurityException signals that exact-alarm permission
                // is missing. RTC_WAKEUP still wakes the device, but the system may defer
                // delivery.
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.timeInMillis, pendingIntent)
            }
        }

        fun cancelAlarm(context: Context, vakit: String) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, PrayerAlarmReceiver::class.java).apply {
                // Extras are not part of PendingIntent matching, so this bare intent finds the
                // alarm that scheduleVakitAlarm created with the same action and request code.
                action = ACTION_PRAYER_ALARM
            }
            val reqCode = VAKIT_REQUEST_CODES[vakit] ?: (vakit.hashCode() % 100 + 100)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                reqCode,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            // FLAG_NO_CREATE returns null when no such PendingIntent exists, so an unscheduled
            // vakit is a no-op.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                // Cancelling the PendingIntent too means a later NO_CREATE lookup will not find a
                // stale one.
                pendingIntent.cancel()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val action = intent.action ?: return

        Log.d(TAG, "onReceive: action = $action")

        // 1. Stop Ezan
        if (action == ACTION_STOP_EZAN) {
            PrayerForegroundService.stopService(context)
            PrayerAudioManager.stopEzan()
            return
        }

        // 2. BOOT_COMPLETED or MY_PACKAGE_REPLACED => Reschedule alarms
        if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // AlarmManager alarms do not survive a reboot, so they are rebuilt from the saved
            // JSON.
            rescheduleAll(context)
            return
        }

        // 3. Prayer Alarm Trigger
        if (action == ACTION_PRAYER_ALARM) {
            // Defaults mirror those of rescheduleAll when an extra is absent.
            val vakit = intent.getStringExtra("vakit") ?: "sabah"
            val offsetMin = intent.getIntExtra("offsetMin", 0)
            val volume = intent.getFloatExtra("volume", 0.8f)
            val settingVal = intent.getStringExtra("settingVal") ?: "1"

            val vakitLabel = VAKIT_NAMES[vakit] ?: vakit.replaceFirstChar { it.uppercase() }
            // Only a positive offset gets the "dk önce" form; zero or negative offsets show "Vakti
            // Geldi".
            val title = if (offsetMin > 0) {
                "🕌 $vakitLabel ($offsetMin dk önce)"
            } else {
                "🕌 $vakitLabel Vakti Geldi"
            }

            // If setting value is "0" (Silent), we do not play ezan, just show notification.
            // Otherwise, start Foreground service with audio.
            val playAudio = settingVal != "0"
            
            // Every value other than "0", including "2" and "3", goes to the service, which
            // receives settingVal as the sound choice.
            if (playAudio) {
                PrayerForegroundService.startService(
                    context,
                    vakit,
                    title,
                    volume,
                    settingVal
                )
            } else {
                showStandardNotification(context, title, "Kuran-ı Kerim 26 — Namaz vakti")
            }

            // Schedule the next day alarm for this vakit
            val timeStr = intent.getStringExtra("timeStr") ?: ""
            // Without a time string the daily chain stops until rescheduleAll runs again.
            if (timeStr.isNotEmpty()) {
                scheduleVakitAlarm(context, vakit, timeStr, offsetMin, volume, settingVal)
            }
        }
    }

    private fun showStandardNotification(context: Context, title: String, message: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on; re-creating an existing channel ID does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Ezan ve Namaz Vakitleri",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        val mainIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // All plain notifications share request code 0, so they reuse one content PendingIntent.
        val mainPendingIntent = PendingIntent.getActivity(
            context,
            0,
            mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = androidx.core.app.NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(mainPendingIntent)
            .build()

        // The millisecond clock truncated to Int gives successive notifications different ids in
        // practice, so they stack instead of replacing each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
