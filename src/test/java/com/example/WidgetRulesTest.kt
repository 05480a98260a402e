/*
 * Exercises WidgetDataHelper's rules directly, with no widget placed. It covers next-prayer
 * selection against the local clock, timings falling back to stored alarm data, dhikr counting,
 * daily prayer-check flags and the merging of partial syncs. The clock is moved by swapping the
 * default time zone through setClock, so savedZone is captured when the test instance is built and
 * restored after each test. Data enters either through syncFromWeb, as the page sends it, or by
 * writing shared preferences directly.
 */
package com.example

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    private val savedZone: TimeZone = TimeZone.getDefault()

    @After
    fun restoreClock() = TimeZone.setDefault(savedZone)

    private fun sync(json: String) = WidgetDataHelper.syncFromWeb(context, json)

    @Test
    fun nextPrayerFollowsTheClockAndWrapsToImsakAfterYatsi() {
        // Imsak carries a trailing zone label, and the expected values show it is still read as
        // 05:00.
        sync("""{"timings":{"Imsak":"05:00 (CET)","Sunrise":"06:30","Dhuhr":"12:30","Asr":"15:45","Maghrib":"18:10","Isha":"19:40"}}""")
        // Each case pairs an hh:mm clock with the active name, next name, next time and remaining
        // time. At 03:00 Yatsı from the previous evening is still active and 05:00 is two hours
        // away. At 21:00 the next İmsak is tomorrow, and 05:00 + 24:00 − 21:00 gives 08:00.
        for ((clock, expected) in listOf(
            (3 to 0) to listOf("Yatsı", "İmsak", "05:00", "02:00"),
            (6 to 0) to listOf("İmsak", "Güneş", "06:30", "00:30"),
            (12 to 0) to listOf("Güneş", "Öğle", "12:30", "00:30"),
            (19 to 0) to listOf("Akşam", "Yatsı", "19:40", "00:40"),
            (21 to 0) to listOf("Yatsı", "İmsak", "05:00", "08:00"))) {
            setClock(clock.first, clock.second)
            val info = WidgetDataHelper.calculateNextPrayer(context)
            assertEquals(expected, listOf(info.activeVakitName, info.nextVakitName, info.nextVakitTime, info.remainingFormatted))
        }
    }

    @Test
    fun timingsFallBackToAlarmDataWithFajrForMissingImsak() {
        // Nothing is synced here, so getPrayerTimings has to read the alarm receiver's stored
        // JSON, where Fajr supplies the missing Imsak.
        context.getSharedPreferences(PrayerAlarmReceiver.PREFS_NAME, 0).edit()
            .putString(PrayerAlarmReceiver.KEY_ALARMS_DATA, """{"timings":{"Fajr":"04:52","Dhuhr":"13:12"}}""").commit()
        val timings = WidgetDataHelper.getPrayerTimings(context)
        assertEquals("04:52", timings.imsak)
        assertEquals("13:12", timings.ogle)
        // Sunrise is absent from the alarm data, yet gunes still comes back as 07:12.
        assertEquals("07:12", timings.gunes)
    }

    @Test
    fun dhikrStartsOverOncePastTheTarget() {
        sync("""{"dhikrCount":2,"dhikrTarget":3}""")
        // With count 2 and target 3, the first increment reaches the target and returns 3. The
        // next one passes it and restarts at 1, not 0.
        assertEquals(3, WidgetDataHelper.incrementDhikr(context))
        assertEquals(1, WidgetDataHelper.incrementDhikr(context))
    }

    @Test
    fun prayerChecksResetOnANewDayAndIgnoreBadIndexes() {
        // A check date long past makes the five saved flags stale, so reading them must report all
        // of them unchecked.
        WidgetDataHelper.getPrefs(context).edit()
            .putString(WidgetDataHelper.KEY_PRAYER_CHECK_DATE, "2000-01-01")
            .putString(WidgetDataHelper.KEY_PRAYERS_CHECKED, "1,1,1,1,1").commit()
        assertTrue(WidgetDataHelper.getPrayerCheckFlags(context).none { it })
        WidgetDataHelper.togglePrayerCheck(context, 0)
        // Index 5 lies past the five flags and leaves the stored string unchanged, as the next
        // assertion shows.
        WidgetDataHelper.togglePrayerCheck(context, 5)
        assertEquals("1,0,0,0,0", WidgetDataHelper.getPrefs(context).getString(WidgetDataHelper.KEY_PRAYERS_CHECKED, null))
        // A second toggle on index 0 clears it, so toggling flips a flag rather than only setting
        // it.
        WidgetDataHelper.togglePrayerCheck(context, 0)
        assertTrue(WidgetDataHelper.getPrayerCheckFlags(context).none { it })
    }

    @Test
    fun partialSyncKeepsEarlierValuesAndABadPayloadSavesNothing() {
        // The two syncs carry disjoint keys, and the second must not wipe the city or verse
        // written by the first.
        sync("""{"city":"Konya","verseTr":"Meal"}""")
        sync("""{"qiblaAngle":"150°"}""")
        assertEquals("Konya", WidgetDataHelper.getCityName(context))
        assertEquals("Meal", WidgetDataHelper.getDailyVerse(context).second)
        // dhikrCount is not a number here. The checks show that even the valid city in the same
        // payload is not saved, while the earlier qibla angle survives.
        sync("""{"city":"Ankara","dhikrCount":"many"}""")
        assertEquals("Konya", WidgetDataHelper.getCityName(context))
        assertEquals("150°", WidgetDataHelper.getQiblaInfo(context).first)
    }
}
