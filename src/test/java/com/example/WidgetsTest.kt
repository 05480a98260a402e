/*
 * Drives the home-screen widget providers through Robolectric's AppWidgetManager shadow. place()
 * creates and renders a widget, and view() and text() read the rendered views back by id. Data
 * reaches widgets through AndroidWidgetBridge.syncWidgetData, the same call the page makes. Each
 * test asserts the redraw that follows, as well as click intents, button-driven state changes and
 * the scheduled refresh alarm. Tests that depend on the next prayer first move the clock with
 * setClock and keep the old zone in savedZone for restoreClock.
 */
package com.example

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * The shadow behind this manager holds every widget placed during the test and renders the
     * views that getViewFor returns.
     */
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * Null unless a test moved the clock, so restoreClock resets the zone only when setClock was
     * called.
     */
    private var savedZone: TimeZone? = null

    @After
    fun restoreClock() { savedZone?.let { TimeZone.setDefault(it) } }

    /**
     * createWidget returns the new id, and placing runs the provider, so the view already shows
     * stored data right after placing.
     */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int = shadowOf(manager).createWidget(provider, layout)
    private fun view(widgetId: Int): View = shadowOf(manager).getViewFor(widgetId)
    /**
     * The !! throws when the layout has no such id, which exposes a wrong layout and id pairing at
     * once.
     */
    private fun text(widgetId: Int, id: Int) = view(widgetId).findViewById<TextView>(id)!!.text.toString()

    /**
     * Both Imsak and Fajr are present, and the expected 05:00 values show that Imsak is the one
     * displayed.
     */
    private val timings = """{"Imsak":"05:00","Fajr":"05:10","Sunrise":"06:30","Dhuhr":"12:30","Asr":"15:45","Maghrib":"18:10","Isha":"19:40"}"""

    @Test
    fun syncFromPageRedrawsEveryPlacedWidget() {
        // Places one widget for each provider, each with its own layout, and keeps the resulting
        // id under the provider class.
        val ids = mapOf(
            NextPrayer1x1WidgetProvider::class.java to R.layout.appwidget_next_prayer_1x1,
            NextPrayer2x2WidgetProvider::class.java to R.layout.appwidget_next_prayer_2x2,
            DailySchedule2x2WidgetProvider::class.java to R.layout.appwidget_daily_schedule_2x2,
            DailySchedule4x1WidgetProvider::class.java to R.layout.appwidget_daily_schedule_4x1,
            DailySchedule4x2WidgetProvider::class.java to R.layout.appwidget_daily_schedule_4x2,
            DailyVerse4x1WidgetProvider::class.java to R.layout.appwidget_daily_verse_4x1,
            DailyVerse4x2WidgetProvider::class.java to R.layout.appwidget_daily_verse_4x2,
            QiblaWidgetProvider::class.java to R.layout.appwidget_qibla_2x2,
            WorshipTracker2x2WidgetProvider::class.java to R.layout.appwidget_worship_tracker_2x2,
            WorshipTracker4x2WidgetProvider::class.java to R.layout.appwidget_worship_tracker_4x2
        ).mapValues { (provider, layout) -> place(provider, layout) }
        // Before any sync the 1x1 shows Berlin, so seeing Konya later proves that the sync redrew
        // it.
        assertEquals("Berlin", text(ids.getValue(NextPrayer1x1WidgetProvider::class.java), R.id.txt_city))

        val activity = startApp().get()
        // The bridge is taken from the WebView rather than built here, so this covers the instance
        // the page actually calls.
        val bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("AndroidWidget") as AndroidWidgetBridge
        bridge.syncWidgetData("""{"timings":$timings,"city":"Konya","verseTr":"Meal","verseAr":"آية","verseSrc":"Bakara, 1",
            "qiblaAngle":"150°","dhikrName":"Elhamdülillah","dhikrCount":7}""")

        assertEquals("Konya", text(ids.getValue(NextPrayer1x1WidgetProvider::class.java), R.id.txt_city))
        assertEquals("Konya", text(ids.getValue(NextPrayer2x2WidgetProvider::class.java), R.id.txt_city))
        // One stored city is formatted per layout: plain in the next-prayer widgets, upper-cased
        // in the 2x2 schedule and prefixed with a pin in the 4x1.
        assertEquals("KONYA", text(ids.getValue(DailySchedule2x2WidgetProvider::class.java), R.id.txt_city))
        assertEquals("📍 Konya", text(ids.getValue(DailySchedule4x1WidgetProvider::class.java), R.id.txt_city))
        assertEquals("12:30", text(ids.getValue(DailySchedule4x2WidgetProvider::class.java), R.id.time_ogle))
        assertEquals("Meal", text(ids.getValue(DailyVerse4x1WidgetProvider::class.java), R.id.txt_meal))
        assertEquals("— Bakara, 1", text(ids.getValue(DailyVerse4x2WidgetProvider::class.java), R.id.txt_source))
        assertEquals("150°", text(ids.getValue(QiblaWidgetProvider::class.java), R.id.txt_angle))
        assertEquals("Elhamdülillah", text(ids.getValue(WorshipTracker2x2WidgetProvider::class.java), R.id.txt_dhikr_name))
        assertEquals("7", text(ids.getValue(WorshipTracker4x2WidgetProvider::class.java), R.id.txt_dhikr_count))

        // updateAllWidgets() redraws from what is stored and schedules the 15-minute refresh
        WidgetDataHelper.getPrefs(context).edit().putString(WidgetDataHelper.KEY_CITY_NAME, "Bursa").commit()
        bridge.updateAllWidgets()
        assertEquals("Bursa", text(ids.getValue(NextPrayer1x1WidgetProvider::class.java), R.id.txt_city))
        // single() fails if none or several alarms carry the update-all action, so the refresh
        // must be scheduled exactly once.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == "com.example.ACTION_WIDGET_UPDATE_ALL" }
        // An ELAPSED_REALTIME alarm counts from boot time rather than wall-clock time and does not
        // wake the device.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
    }

    /**
     * A fresh bridge on the application context needs no activity, and its sync still redraws the
     * widgets already placed, as the qibla test relies on.
     */
    private fun sync(json: String) = AndroidWidgetBridge(context).syncWidgetData(json)

    @Test
    fun nextPrayerWidgetsShowNameTimeCountdownCityDayAndClock() {
        // İmsak is at 05:00, so the countdown from 03:00 is 05:00 − 03:00 = 02:00.
        savedZone = setClock(3, 0)
        sync("""{"timings":$timings,"city":"Konya"}""")
        val small = place(NextPrayer1x1WidgetProvider::class.java, R.layout.appwidget_next_prayer_1x1)
        assertEquals("İmsak", text(small, R.id.txt_vakit_name))
        assertEquals("05:00", text(small, R.id.txt_vakit_time))
        assertEquals("02:00", text(small, R.id.txt_countdown))
        assertEquals("Konya", text(small, R.id.txt_city))
        val big = place(NextPrayer2x2WidgetProvider::class.java, R.layout.appwidget_next_prayer_2x2)
        // The trailing space after the name is part of the expected 2x2 text.
        assertEquals("İmsak ", text(big, R.id.txt_vakit_target))
        assertEquals("Kalan: 02:00", text(big, R.id.txt_countdown))
        // txt_clock shows the shifted local time, which confirms that widgets read the default
        // zone.
        assertEquals("03:00", text(big, R.id.txt_clock))
        // Only the shape of the line is checked: a Turkish weekday, a comma, a day number and the
        // rest. The real date changes from run to run.
        assertTrue(text(big, R.id.txt_day).matches(Regex("(Pazartesi|Salı|Çarşamba|Perşembe|Cuma|Cumartesi|Pazar), \\d+ .+")))
    }

    @Test
    fun scheduleWidgetsShowSixTimesAndHighlightTheActiveVakit() {
        // At 13:00, Öğle (12:30) is active and İkindi (15:45) is next.
        savedZone = setClock(13, 0)
        sync("""{"timings":$timings}""")
        // The three schedule layouts use different container ids: rows in the 2x2 and boxes in the
        // 4x1 and 4x2.
        for ((provider, layout, container) in listOf(
            Triple(DailySchedule2x2WidgetProvider::class.java, R.layout.appwidget_daily_schedule_2x2, R.id.row_ogle),
            Triple(DailySchedule4x1WidgetProvider::class.java, R.layout.appwidget_daily_schedule_4x1, R.id.box_ogle),
            Triple(DailySchedule4x2WidgetProvider::class.java, R.layout.appwidget_daily_schedule_4x2, R.id.box_ogle))) {
            val id = place(provider, layout)
            assertEquals(listOf("05:00", "06:30", "12:30", "15:45", "18:10", "19:40"),
                listOf(R.id.time_imsak, R.id.time_gunes, R.id.time_ogle, R.id.time_ikindi, R.id.time_aksam, R.id.time_yatsi).map { text(id, it) })
            // Only the active vakit's container gets a background, and the İkindi container
            // checked below must have none.
            assertNotNull(view(id).findViewById<View>(container)!!.background)
            // The active label takes its own text color, while other times, such as İkindi's, stay
            // white.
            assertEquals(0xFF0C1F15.toInt(), view(id).findViewById<TextView>(R.id.lbl_ogle)!!.currentTextColor)
            assertEquals(0xFFFFFFFF.toInt(), view(id).findViewById<TextView>(R.id.time_ikindi)!!.currentTextColor)
            // The inactive container id follows the same row or box naming as the active one.
            val other = if (container == R.id.row_ogle) R.id.row_ikindi else R.id.box_ikindi
            assertNull(view(id).findViewById<View>(other)!!.background)
        }
        // A fresh 4x1 is placed just to read its badge: 15:45 − 13:00 = 02:45 until İkindi.
        val wide = place(DailySchedule4x1WidgetProvider::class.java, R.layout.appwidget_daily_schedule_4x1)
        assertEquals("İkindi'ye 02:45 kaldı", text(wide, R.id.txt_next_badge))
    }

    @Test
    fun fourByTwoScheduleTitleUsesTurkishSuffixBeforeImsak() {
        savedZone = setClock(3, 0)
        sync("""{"timings":$timings}""")
        val id = place(DailySchedule4x2WidgetProvider::class.java, R.layout.appwidget_daily_schedule_4x2)
        // Before İmsak the 4x2 title takes the 'a suffix, and the remaining time moves to a
        // separate view that ends in kaldı.
        assertEquals("İmsak'a", text(id, R.id.txt_next_vakit_title))
        assertEquals("02:00 kaldı", text(id, R.id.txt_countdown))
    }

    @Test
    fun verseWidgetsShowTheVerseAndShareButtonSharesIt() {
        sync("""{"verseAr":"آية","verseTr":"Meal","verseSrc":"Bakara, 1"}""")
        val wide = place(DailyVerse4x1WidgetProvider::class.java, R.layout.appwidget_daily_verse_4x1)
        assertEquals("Meal", text(wide, R.id.txt_meal))
        assertEquals("Bakara, 1", text(wide, R.id.txt_source))
        val big = place(DailyVerse4x2WidgetProvider::class.java, R.layout.appwidget_daily_verse_4x2)
        assertEquals("آية", text(big, R.id.txt_arabic))

        // Clicking share starts a chooser that wraps the send intent. The shared text joins the
        // Arabic, the meaning and the dash-prefixed source with blank lines.
        view(big).findViewById<View>(R.id.btn_share)!!.performClick()
        val chooser = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("آية\n\nMeal\n\n— Bakara, 1", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun qiblaWidgetShowsSyncedAngleAndDistance() {
        // Before any sync the qibla widget already shows an angle, 136° GD, which the sync below
        // replaces.
        val id = place(QiblaWidgetProvider::class.java, R.layout.appwidget_qibla_2x2)
        assertEquals("136° GD", text(id, R.id.txt_angle))
        sync("""{"qiblaAngle":"151° GD","qiblaDist":"Mekke: ~2.950 km"}""")
        assertEquals("151° GD", text(id, R.id.txt_angle))
        assertEquals("Mekke: ~2.950 km", text(id, R.id.txt_distance))
        // The image must have a drawable assigned after the redraw.
        assertNotNull(view(id).findViewById<ImageView>(R.id.img_kaaba)!!.drawable)

        // A tap anywhere on the widget opens MainActivity with the kible page extra, the same
        // extra StartTest turns into a showPage call.
        view(id).performClick()
        val open = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("kible", open.getStringExtra("navigate_to_page"))
    }

    @Test
    fun trackerButtonsCountDhikrAndToggleChecks() {
        // Both tracker sizes read this same stored dhikr name, count and target.
        sync("""{"dhikrName":"SubhanAllah","dhikrCount":0,"dhikrTarget":33}""")
        val small = place(WorshipTracker2x2WidgetProvider::class.java, R.layout.appwidget_worship_tracker_2x2)
        val big = place(WorshipTracker4x2WidgetProvider::class.java, R.layout.appwidget_worship_tracker_4x2)
        assertEquals("Hedef: 33", text(small, R.id.txt_dhikr_target))
        assertEquals("0/5 Kılındı", text(big, R.id.txt_streak))

        // performClick fires the button's pending intent, and idling the main looper lets its
        // handling and the redraw finish before the checks.
        view(small).findViewById<View>(R.id.btn_dhikr_plus)!!.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, WidgetDataHelper.getDhikrData(context).second)
        assertEquals("1", text(small, R.id.txt_dhikr_count))
        // One tap updates both tracker widgets, not only the one that was tapped.
        assertEquals("1", text(big, R.id.txt_dhikr_count))

        // createdFromResId shows which drawable resource the icon was set from, so the checked and
        // unchecked states can be told apart.
        val unchecked = shadowOf(view(big).findViewById<ImageView>(R.id.ic_check_ikindi)!!.drawable).createdFromResId
        assertEquals(R.drawable.ic_widget_uncheck, unchecked)
        view(big).findViewById<View>(R.id.btn_prayer_ikindi)!!.performClick()
        ShadowLooper.idleMainLooper()
        // İkindi is index 2 of the five flags, so only that position turns true and the streak
        // reads 1/5.
        assertTrue(WidgetDataHelper.getPrayerCheckFlags(context).contentEquals(booleanArrayOf(false, false, true, false, false)))
        assertEquals("1/5 Kılındı", text(big, R.id.txt_streak))
        assertEquals(R.drawable.ic_widget_check, shadowOf(view(big).findViewById<ImageView>(R.id.ic_check_ikindi)!!.drawable).createdFromResId)
    }

    @Test
    fun timedRefreshAlarmAndOnUpdateRedrawWidgets() {
        val id = place(NextPrayer1x1WidgetProvider::class.java, R.layout.appwidget_next_prayer_1x1)
        WidgetDataHelper.getPrefs(context).edit().putString(WidgetDataHelper.KEY_CITY_NAME, "İzmir").commit()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // This is the only alarm scheduled, so single() picks it. Firing it runs the update
        // handling, which redraws from the İzmir preference.
        WidgetDataHelper.scheduleNextWidgetUpdate(context)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        ShadowLooper.idleMainLooper()
        assertEquals("İzmir", text(id, R.id.txt_city))
        // the refresh set the next one
        assertEquals(1, alarms.scheduledAlarms.size)

        WidgetDataHelper.getPrefs(context).edit().putString(WidgetDataHelper.KEY_CITY_NAME, "Van").commit()
        // Calling onUpdate directly, as the system does for its own updates, must also redraw from
        // storage and show Van.
        shadowOf(manager).getAppWidgetProviderFor(id).onUpdate(context, manager, intArrayOf(id))
        assertEquals("Van", text(id, R.id.txt_city))
    }
}
