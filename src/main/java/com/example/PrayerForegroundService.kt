/*
 * Runs ezan playback as a foreground service. The companion's startService packs vakit, title,
 * volume and sound choice into extras. onStartCommand unpacks them, posts an ongoing high-priority
 * notification, enters the foreground and hands playback to PrayerAudioManager. When playback
 * ends, the completion callback calls stopSelf. However the service is stopped, onDestroy stops
 * the ezan.
 */
package com.example

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Plays the ezan in the foreground with an ongoing notification that has a stop action; stops
 * itself when playback completes, and stops the ezan when it is stopped.
 */
class PrayerForegroundService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 2601
        private const val EXTRA_VAKIT = "vakit"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_VOLUME = "volume"
        private const val EXTRA_SETTING_VAL = "settingVal"

        /**
         * Uses startForegroundService, so onStartCommand must reach startForeground promptly on
         * Android O and later, or the system ends the app.
         */
        fun startService(context: Context, vakit: String, title: String, volume: Float, settingVal: String) {
            val intent = Intent(context, PrayerForegroundService::class.java).apply {
                putExtra(EXTRA_VAKIT, vakit)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_VOLUME, volume)
                putExtra(EXTRA_SETTING_VAL, settingVal)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, PrayerForegroundService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A null intent or missing extras fall back to the sabah vakit, the app name as title, volume
     * 0.8 and no sound choice; settingVal is passed on as null in that case.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val vakit = intent?.getStringExtra(EXTRA_VAKIT) ?: "sabah"
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: getString(R.string.app_name)
        val volume = intent?.getFloatExtra(EXTRA_VOLUME, 0.8f) ?: 0.8f
        val settingVal = intent?.getStringExtra(EXTRA_SETTING_VAL)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O; creating a channel that already exists
        // leaves it in place, so repeating this on every start does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                PrayerAlarmReceiver.CHANNEL_ID,
                "Ezan ve Namaz Vakitleri",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        val mainIntent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val mainPendingIntent = PendingIntent.getActivity(
            this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The stop button broadcasts ACTION_STOP_EZAN to PrayerAlarmReceiver; AlarmsTest shows
        // that broadcast ends playback and stops this service.
        val stopIntent = Intent(this, PrayerAlarmReceiver::class.java).setAction(PrayerAlarmReceiver.ACTION_STOP_EZAN)
        val stopPendingIntent = PendingIntent.getBroadcast(
            this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, PrayerAlarmReceiver.CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText("Kuran-ı Kerim 26 — Namaz vakti")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentIntent(mainPendingIntent)
            .addAction(0, "Ezanı Durdur", stopPendingIntent)
            .build()

        // The overload taking a foreground service type exists only from Android Q, so the media
        // playback type is given only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // The trailing lambda runs once playback completes; AlarmsTest idles two seconds past a
        // one-second clip and sees isStoppedBySelf, so the service ends with the ezan.
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        PrayerAudioManager.playEzan(this, vakit, settingVal, volume) { stopSelf() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stops playback before the service goes away, whether it ended through stopSelf or
        // through the companion's stopService.
        PrayerAudioManager.stopEzan()
        super.onDestroy()
    }
}
