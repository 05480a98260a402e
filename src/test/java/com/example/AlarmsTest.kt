/*
 * Robolectric tests of prayer alarms end to end. The page's AndroidAlarm bridge or
 * saveAndScheduleAlarms stores the JSON and sets one alarm per vakit. Boot and package-replaced
 * broadcasts rebuild the alarms from the stored copy. A fired alarm either starts
 * PrayerForegroundService or posts a plain notification, and sets the next day's alarm. The page
 * and the stop broadcast end the ezan. Every MediaPlayer reports a one-second clip, so idling the
 * looper past it ends playback.
 */
package com.example

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    /**
     * Restored in restore() after each test, so the default zone a test leaves behind does not
     * carry over.
     */
    private val savedZone: TimeZone = TimeZone.getDefault()
    private val alarmManager get() = context.getSystemService(AlarmManager::class.java)!!
    private val alarms get() = shadowOf(alarmManager)
    private val app get() = shadowOf(context as android.app.Application)

    /**
     * Values used below: notif_sabah 15 puts sabah at 04:37, and ikindi with choice "0" and offset
     * 10 at 16:43. Ogle, aksam and yatsi have no offset and fire at their listed times. The sound
     * choices are "2" for ogle, "3" for aksam and "1" for yatsi.
     */
    private val json = """{"timings":{"Imsak":"04:30","Fajr":"04:52","Dhuhr":"13:12","Asr":"16:53","Maghrib":"19:28","Isha":"21:00"},
        "settings":{"sabah":"1","ogle":"2","ikindi":"0","aksam":"3","yatsi":"1","notif_sabah":15,"notif_ikindi":10},"volume":0.5}"""

    /**
     * A 1000 ms duration for every player, so idling two seconds after playback starts reaches
     * completion.
     */
    @Before
    fun mediaThatPlaysForOneSecond() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    @After
    fun restore() {
        // Stops any ezan a test left playing, so it does not show up as isPlaying in the next
        // test.
        PrayerAudioManager.stopEzan()
        TimeZone.setDefault(savedZone)
    }

    /** Scheduled prayer alarms by vakit. */
    private fun prayerAlarms() = alarms.scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == PrayerAlarmReceiver.ACTION_PRAYER_ALARM }
        .associateBy { shadowOf(it.operation).savedIntent.getStringExtra("vakit")!! }

    /**
     * Today at hour:minute with zero seconds and milliseconds in the default zone, moved by days;
     * at(13, 12, 1) is tomorrow at 13:12.
     */
    private fun at(hour: Int, minute: Int, days: Int = 0): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        add(Calendar.DAY_OF_YEAR, days)
    }.timeInMillis

    /**
     * Takes the newest "Ezan playback started: <path> for ..." log line and returns the text
     * between "started: " and " for ", or null when nothing has played.
     */
    private fun lastPlayed(): String? = ShadowLog.getLogsForTag("PrayerAudioManager")
        .lastOrNull { it.msg.startsWith("Ezan playback started") }?.msg?.substringAfter("started: ")?.substringBefore(" for ")

    @Test
    fun pageSyncSchedulesOneAlarmClockPerVakit() {
        // At noon sabah has passed, while ogle, aksam and yatsi are still ahead today.
        setClock(12, 0)
        val bridge = shadowOf(webViewOf(startApp().get())).getJavascriptInterface("AndroidAlarm") as MainActivity.AndroidAlarmBridge
        assertTrue(bridge.syncAlarms(json))
        val scheduled = prayerAlarms()
        assertEquals(setOf("sabah", "ogle", "ikindi", "aksam", "yatsi"), scheduled.keys)
        // Fajr before Imsak, less its 15-minute offset, tomorrow since it has passed
        assertEquals(at(4, 37, 1), scheduled.getValue("sabah").triggerAtMs)
        assertEquals(at(13, 12), scheduled.getValue("ogle").triggerAtMs)
        assertEquals(at(21, 0), scheduled.getValue("yatsi").triggerAtMs)
        // Aksam is checked through its AlarmClockInfo, the alarm-clock form that the test name
        // expects for every vakit.
        assertEquals(at(19, 28), scheduled.getValue("aksam").alarmClockInfo!!.triggerTime)
    }

    @Test
    fun bootAndUpdateRescheduleFromStoredData() {
        PrayerAlarmReceiver.saveAndScheduleAlarms(context, json)
        // Clears every scheduled alarm, so the counts below can only come from the receiver
        // rebuilding them out of stored data.
        for (alarm in alarms.scheduledAlarms) alarmManager.cancel(alarm.operation!!)
        assertTrue(prayerAlarms().isEmpty())
        // setPackage keeps the broadcast inside this app; idling the main looper runs the receiver
        // before the count is checked.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        ShadowLooper.idleMainLooper()
        assertEquals(5, prayerAlarms().size)
        for (alarm in alarms.scheduledAlarms) alarmManager.cancel(alarm.operation!!)
        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.packageName))
        ShadowLooper.idleMainLooper()
        assertEquals(5, prayerAlarms().size)
    }

    @Test
    fun aVakitWithoutTimeLosesItsAlarmAndMissingTimingsLeaveAlarmsAlone() {
        PrayerAlarmReceiver.saveAndScheduleAlarms(context, json)
        assertEquals(5, prayerAlarms().size)
        // Dropping Asr leaves ikindi without a time, and its existing alarm is cancelled rather
        // than kept.
        PrayerAlarmReceiver.saveAndScheduleAlarms(context, json.replace("\"Asr\":\"16:53\",", ""))
        assertNull(prayerAlarms()["ikindi"])
        // JSON with settings but no timings leaves the four remaining alarms as they are.
        PrayerAlarmReceiver.saveAndScheduleAlarms(context, """{"settings":{"sabah":"0"}}""")
        assertEquals(4, prayerAlarms().size)
    }

    @Test
    fun firedAlarmPlaysEzanInForegroundServiceAndSetsTomorrowsAlarm() {
        setClock(12, 0)
        PrayerAlarmReceiver.saveAndScheduleAlarms(context, json)
        // Firing at 13:13, after ogle's 13:12, makes the rescheduled alarm land on tomorrow.
        setClock(13, 13)
        alarms.fireAlarm(prayerAlarms().getValue("ogle"))
        ShadowLooper.idleMainLooper()
        val started = app.nextStartedService
        assertEquals(PrayerForegroundService::class.java.name, started.component!!.className)
        assertEquals(at(13, 12, 1), prayerAlarms().getValue("ogle").triggerAtMs)

        // Builds the service from the very intent the receiver started, so it reads the extras the
        // alarm passed.
        val service = Robolectric.buildService(PrayerForegroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("🕌 ☀️ Öğle Namazı Vakti Geldi", notification.extras.getString("android.title"))
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(PrayerAlarmReceiver.ACTION_STOP_EZAN, shadowOf(notification.actions.single().actionIntent).savedIntent.action)
        // sound choice "2" is the sabah ezan
        assertEquals("audio/Ezan SABAH.mp3", lastPlayed())
        assertTrue(PrayerAudioManager.isPlaying())

        // Past the one-second clip, completion stops playback and the callback stops the service
        // itself.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(PrayerAudioManager.isPlaying())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun silentSettingIsScheduledAndPostsAPlainNotification() {
        setClock(12, 0)
        PrayerAlarmReceiver.saveAndScheduleAlarms(context, json)
        // 16:44 is after ikindi's 16:43 alarm time, so its next alarm is tomorrow at 16:43.
        setClock(16, 44)
        alarms.fireAlarm(prayerAlarms().getValue("ikindi"))
        ShadowLooper.idleMainLooper()
        // Choice "0" starts no service and posts only the plain notification.
        assertNull(app.nextStartedService)
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("🕌 🌤️ İkindi Namazı (10 dk önce)", posted.extras.getString("android.title"))
        assertEquals(at(16, 43, 1), prayerAlarms().getValue("ikindi").triggerAtMs)
    }

    @Test
    fun pageAndNotificationControlTheEzan() {
        val bridge = shadowOf(webViewOf(startApp().get())).getJavascriptInterface("AndroidAlarm") as MainActivity.AndroidAlarmBridge
        // The explicit choice "3" selects the Alafasy file whatever is saved.
        bridge.playEzanManual("sabah", "3", 0.5f)
        assertEquals("audio/Alafasy EZAN - EZAN DUASI.mp3", lastPlayed())
        assertTrue(bridge.isEzanPlaying())
        bridge.stopEzan()
        ShadowLooper.idleMainLooper()
        assertFalse(bridge.isEzanPlaying())
        // Stopping from the page also stops the foreground service.
        assertEquals(PrayerForegroundService::class.java.name, app.nextStoppedService.component!!.className)

        // The short form reads the saved choice: none for sabah gives the sabah ezan, "3" for aksam Alafasy
        bridge.playEzanManual("sabah", 0f)
        assertEquals("audio/Ezan SABAH.mp3", lastPlayed())
        PrayerAlarmReceiver.saveAndScheduleAlarms(context, json)
        bridge.playEzanManual("aksam", 0.7f)
        assertEquals("audio/Alafasy EZAN - EZAN DUASI.mp3", lastPlayed())
        // Choice "1" gives the plain ezan file.
        bridge.playEzanManual("ogle", "1", 0.7f)
        assertEquals("audio/ezan.mp3", lastPlayed())

        // The same explicit broadcast that the notification's stop button sends to
        // PrayerAlarmReceiver.
        context.sendBroadcast(Intent(PrayerAlarmReceiver.ACTION_STOP_EZAN).setClass(context, PrayerAlarmReceiver::class.java))
        ShadowLooper.idleMainLooper()
        assertFalse(bridge.isEzanPlaying())
        assertEquals(PrayerForegroundService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
