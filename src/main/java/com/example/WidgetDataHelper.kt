/*
 * Keeps the data shown by the home-screen widgets in one private SharedPreferences file and turns
 * it into ready-to-display values. JSON passed to syncFromWeb is split into separate keys, and the
 * getters read those keys back, each substituting a built-in default when a key is absent. Every
 * action that changes state (syncing, counting dhikr, ticking a prayer) writes preferences first
 * and then calls updateAllWidgets, which asks each listed provider to redraw and re-arms a
 * 15-minute refresh alarm. calculateNextPrayer builds on getPrayerTimings, and
 * getNextPrayerCountdownLabel formats its result.
 */
package com.example

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object WidgetDataHelper {

    private const val TAG = "WidgetDataHelper"
    /**
     * The same file also holds the "alarms_data" entry that getPrayerTimings falls back to, so
     * renaming it affects both the widget keys and that fallback.
     */
    const val PREFS_NAME = "prayer_alarm_prefs"

    // SharedPreferences Keys
    const val KEY_TIMINGS_JSON = "widget_timings_json"
    /**
     * Apart from the two prayer-check keys below, each of these keys is filled by syncFromWeb from
     * a JSON field of similar name; the dhikr count is also rewritten by incrementDhikr.
     */
    const val KEY_CITY_NAME = "widget_city_name"
    const val KEY_GREGORIAN_DATE = "widget_gregorian_date"
    const val KEY_HIJRI_DATE = "widget_hijri_date"
    const val KEY_VERSE_AR = "widget_verse_ar"
    const val KEY_VERSE_TR = "widget_verse_tr"
    const val KEY_VERSE_SRC = "widget_verse_src"
    const val KEY_DHIKR_NAME = "widget_dhikr_name"
    const val KEY_DHIKR_COUNT = "widget_dhikr_count"
    const val KEY_DHIKR_TARGET = "widget_dhikr_target"
    /**
     * These two keys are never set by syncFromWeb; only getPrayerCheckFlags and togglePrayerCheck
     * manage them, storing five flags as a comma-separated "0"/"1" string stamped with the day it
     * belongs to.
     */
    const val KEY_PRAYERS_CHECKED = "widget_prayers_checked"
    const val KEY_PRAYER_CHECK_DATE = "widget_prayer_check_date"
    const val KEY_QIBLA_ANGLE = "widget_qibla_angle"
    const val KEY_QIBLA_DIST = "widget_qibla_dist"

    /**
     * Ten fallback entries, each ordered as Arabic text, Turkish translation, source, matching the
     * Triple that getDailyVerse returns; one is picked by day of year whenever no synced
     * translation is stored.
     */
    private val DEFAULT_VERSES = listOf(
        Triple(
            "فَاذْكُرُونِي أَذْكُرْكُمْ وَاشْكُرُوا لِي وَلَا تَكْفُرُونِ",
            "Beni anın ki ben de sizi anayım. Bana şükredin; nankörlük etmeyin.",
            "Bakara Suresi, 152"
        ),
        Triple(
            "فَإِنَّ مَعَ الْعُسْرِ يُسْرًا ۝ إِنَّ مَعَ الْعُسْرِ يُسْرًا",
            "Şüphesiz zorlukla beraber bir kolaylık vardır. Gerçekten güçlükle beraber bir kolaylık vardır.",
            "İnşirah Suresi, 5-6"
        ),
        Triple(
            "أَلَا بِذِكْرِ اللَّهِ تَطْمَئِنُّ الْقُلُوبُ",
            "Bilesiniz ki, kalpler ancak Allah'ı anmakla huzur bulur.",
            "Ra'd Suresi, 28"
        ),
        Triple(
            "وَلَا تَهِنُوا وَلَا تَحْزَنُوا وَأَنْتُمُ الْأَعْلَوْنَ إِنْ كُنْتُمْ مُؤْمِنِينَ",
            "Gevşemeyin, üzülmeyin; eğer gerçekten inanıyorsanız en üstün sizsiniz.",
            "Âl-i İmrân Suresi, 139"
        ),
        Triple(
            "وَمَنْ يَتَوَكَّلْ عَلَى اللَّهِ فَهُوَ حَسْبُهُ",
            "Kim Allah'a tevekkül ederse, O kendisine yeter.",
            "Talâk Suresi, 3"
        ),
        Triple(
            "لَئِنْ شَكَرْتُمْ لَأَزِيدَنَّكُمْ",
            "Eğer şükrederseniz, elbette size nimetimi artırırım.",
            "İbrâhîm Suresi, 7"
        ),
        Triple(
            "وَلَلْآخِرَةُ خَيْرٌ لَكَ مِنَ الْأُولَىٰ",
            "Elbette senin için son olan, ilk olandan daha hayırlıdır.",
            "Duhâ Suresi, 4"
        ),
        Triple(
            "الدُّعَاءُ مُخُّ الْعِبَادَةِ",
            "Dua, ibadetin özüdür.",
            "Tirmizî, Daavât 1"
        ),
        Triple(
            "خَيْرُكُمْ مَنْ تَعَلَّمَ الْقُرْآنَ وَعَلَّمَهُ",
            "Sizin en hayırlınız, Kur'an'ı öğrenen ve öğreteninizdir.",
            "Buhârî, Fedâilü'l-Kur'ân 21"
        ),
        Triple(
            "مَنْ لَا يَرْحَمُ لَا يُرْحَمُ",
            "Merhamet etmeyene merhamet olunmaz.",
            "Buhârî, Edeb 18"
        )
    )

    /**
     * Every read and write in this object goes through this one MODE_PRIVATE file, so widgets and
     * the sync path share state only through it.
     */
    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // ── Data Sync from Website ───────────────────────────────────────────────
    fun syncFromWeb(context: Context, jsonStr: String) {
        // Malformed input, such as invalid JSON or a "timings" value that is not an object, throws
        // before apply, so the whole batch of edits is dropped and stored values stay as they
        // were. getString accepts numbers and stores their text, while getInt accepts numeric
        // strings but throws on other text.
        try {
            val obj = JSONObject(jsonStr)
            val prefs = getPrefs(context).edit()

            // Keys absent from the JSON keep their stored values; nothing is ever removed here.
            if (obj.has("timings")) prefs.putString(KEY_TIMINGS_JSON, obj.getJSONObject("timings").toString())
            if (obj.has("city")) prefs.putString(KEY_CITY_NAME, obj.getString("city"))
            if (obj.has("gregorianDate")) prefs.putString(KEY_GREGORIAN_DATE, obj.getString("gregorianDate"))
            if (obj.has("hijriDate")) prefs.putString(KEY_HIJRI_DATE, obj.getString("hijriDate"))
            if (obj.has("verseAr")) prefs.putString(KEY_VERSE_AR, obj.getString("verseAr"))
            if (obj.has("verseTr")) prefs.putString(KEY_VERSE_TR, obj.getString("verseTr"))
            if (obj.has("verseSrc")) prefs.putString(KEY_VERSE_SRC, obj.getString("verseSrc"))
            if (obj.has("dhikrName")) prefs.putString(KEY_DHIKR_NAME, obj.getString("dhikrName"))
            if (obj.has("dhikrCount")) prefs.putInt(KEY_DHIKR_COUNT, obj.getInt("dhikrCount"))
            if (obj.has("dhikrTarget")) prefs.putInt(KEY_DHIKR_TARGET, obj.getInt("dhikrTarget"))
            if (obj.has("qiblaAngle")) prefs.putString(KEY_QIBLA_ANGLE, obj.getString("qiblaAngle"))
            if (obj.has("qiblaDist")) prefs.putString(KEY_QIBLA_DIST, obj.getString("qiblaDist"))

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the widget refresh called next already sees the new values.
            prefs.apply()

            // Update all registered widgets
            updateAllWidgets(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error syncing widget data from web", e)
        }
    }

    // ── Getters ──────────────────────────────────────────────────────────────
    fun getCityName(context: Context): String {
        // An empty stored city counts as missing and falls back, unlike the date strings in
        // getDates, where an empty string is returned as stored.
        val city = getPrefs(context).getString(KEY_CITY_NAME, null)
        return if (!city.isNullOrEmpty()) city else "Berlin"
    }

    fun getDates(context: Context): Pair<String, String> {
        val prefs = getPrefs(context)
        val sdf = SimpleDateFormat("d MMMM yyyy", Locale("tr"))
        // Without a synced value the Gregorian date is today's date with Turkish month names; the
        // Hijri fallback is a fixed literal that does not follow the current day.
        val gregorian = prefs.getString(KEY_GREGORIAN_DATE, null) ?: sdf.format(Date())
        val hijri = prefs.getString(KEY_HIJRI_DATE, null) ?: "23 Rebiülahir 1448"
        return Pair(gregorian, hijri)
    }

    /**
     * Holds six times as "HH:mm" text after cleanTime, in daily order; calculateNextPrayer relies
     * on them being ascending within one day.
     */
    data class PrayerTimings(
        val imsak: String,
        val gunes: String,
        val ogle: String,
        val ikindi: String,
        val aksam: String,
        val yatsi: String
    )

    fun getPrayerTimings(context: Context): PrayerTimings {
        val prefs = getPrefs(context)
        /**
         * Lookup order: the widget timings saved by syncFromWeb, then the "timings" object inside
         * the stored alarm JSON, then the hard-coded defaults at the end.
         */
        var jsonStr = prefs.getString(KEY_TIMINGS_JSON, null)

        // Fall back to the timings stored with the alarm data
        if (jsonStr.isNullOrEmpty()) {
            val alarmJson = prefs.getString("alarms_data", null)
            if (!alarmJson.isNullOrEmpty()) {
                try {
                    // A broken alarm JSON is ignored silently and leaves jsonStr empty, so the
                    // defaults below are used.
                    val rootObj = JSONObject(alarmJson)
                    val timingsObj = rootObj.optJSONObject("timings")
                    if (timingsObj != null) {
                        jsonStr = timingsObj.toString()
                    }
                } catch (e: Exception) {
                    // continue with fallback
                }
            }
        }

        if (!jsonStr.isNullOrEmpty()) {
            try {
                val timings = JSONObject(jsonStr)
                // optString without a fallback yields "" for a missing key, which ifEmpty turns
                // into the Fajr value; an Imsak key that is present but empty also falls through.
                // The other keys use their default only when absent, so sources can mix: an object
                // holding only Dhuhr gives the synced noon time and defaults for the other five.
                val imsak = timings.optString("Imsak").ifEmpty { timings.optString("Fajr", "05:18") }
                val gunes = timings.optString("Sunrise", "07:12")
                val ogle = timings.optString("Dhuhr", "13:00")
                val ikindi = timings.optString("Asr", "16:03")
                val aksam = timings.optString("Maghrib", "18:38")
                val yatsi = timings.optString("Isha", "20:19")

                return PrayerTimings(
                    imsak = cleanTime(imsak),
                    gunes = cleanTime(gunes),
                    ogle = cleanTime(ogle),
                    ikindi = cleanTime(ikindi),
                    aksam = cleanTime(aksam),
                    yatsi = cleanTime(yatsi)
                )
            } catch (e: Exception) {
                // Errors are logged and the method falls through to the full set of defaults
                // rather than keeping any partly read values.
                Log.e(TAG, "Error parsing timings json", e)
            }
        }

        // Default fallbacks
        return PrayerTimings(
            imsak = "05:18",
            gunes = "07:12",
            ogle = "13:00",
            ikindi = "16:03",
            aksam = "18:38",
            yatsi = "20:19"
        )
    }

    /**
     * Keeps only the text before the first space; a value without spaces is returned unchanged,
     * and "" stays "".
     */
    private fun cleanTime(raw: String): String {
        // e.g. "05:18 (CEST)" -> "05:18"
        return raw.split(" ")[0].trim()
    }

    // ── Next Prayer Calculation ─────────────────────────────────────────────────
    data class NextPrayerInfo(
        val activeVakitName: String,
        val nextVakitName: String,
        val nextVakitTime: String,
        val remainingFormatted: String,
        val totalMinutesRemaining: Int
    )

    fun calculateNextPrayer(context: Context): NextPrayerInfo {
        val timings = getPrayerTimings(context)
        val now = Calendar.getInstance()
        /**
         * Seconds are dropped, so the countdown is in whole minutes and 13:00:59 counts the same
         * as 13:00:00.
         */
        val nowMins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        /**
         * Text without a colon, such as "" or "13", maps to 0 (midnight), and a non-numeric part
         * counts as 0, so "ab:30" becomes 30.
         */
        fun parseMinutes(timeStr: String): Int {
            val parts = timeStr.split(":")
            if (parts.size >= 2) {
                val h = parts[0].toIntOrNull() ?: 0
                val m = parts[1].toIntOrNull() ?: 0
                return h * 60 + m
            }
            return 0
        }

        val imsakMins = parseMinutes(timings.imsak)
        val gunesMins = parseMinutes(timings.gunes)
        val ogleMins = parseMinutes(timings.ogle)
        val ikindiMins = parseMinutes(timings.ikindi)
        val aksamMins = parseMinutes(timings.aksam)
        val yatsiMins = parseMinutes(timings.yatsi)

        /**
         * The strict comparisons mean that at the exact minute of a time the following one is
         * already reported. Example with defaults at 14:30 (870): 870 is not below 318, 432 or 780
         * but is below 963, so the active name is Öğle, the next İkindi, diff 93, shown as
         * "01:33".
         */
        if (nowMins < imsakMins) {
            val diff = imsakMins - nowMins
            return NextPrayerInfo("Yatsı", "İmsak", timings.imsak, formatMinutes(diff), diff)
        } else if (nowMins < gunesMins) {
            val diff = gunesMins - nowMins
            return NextPrayerInfo("İmsak", "Güneş", timings.gunes, formatMinutes(diff), diff)
        } else if (nowMins < ogleMins) {
            val diff = ogleMins - nowMins
            return NextPrayerInfo("Güneş", "Öğle", timings.ogle, formatMinutes(diff), diff)
        } else if (nowMins < ikindiMins) {
            val diff = ikindiMins - nowMins
            return NextPrayerInfo("Öğle", "İkindi", timings.ikindi, formatMinutes(diff), diff)
        } else if (nowMins < aksamMins) {
            val diff = aksamMins - nowMins
            return NextPrayerInfo("İkindi", "Akşam", timings.aksam, formatMinutes(diff), diff)
        } else if (nowMins < yatsiMins) {
            val diff = yatsiMins - nowMins
            return NextPrayerInfo("Akşam", "Yatsı", timings.yatsi, formatMinutes(diff), diff)
        } else {
            // Next is Imsak of tomorrow
            val diff = (1440 - nowMins) + imsakMins
            // After the last time the wait wraps past midnight using today's İmsak: at 22:00
            // (1320) with İmsak 05:18 (318), diff = (1440 - 1320) + 318 = 438, formatted "07:18".
            return NextPrayerInfo("Yatsı", "İmsak", timings.imsak, formatMinutes(diff), diff)
        }
    }

    /**
     * Splits minutes into hours and remainder, each padded to two digits, e.g. 438 gives "07:18";
     * for valid times of day diff stays under 1440, so hours stay at most 23.
     */
    private fun formatMinutes(diff: Int): String {
        val h = diff / 60
        val m = diff % 60
        return String.format(Locale.getDefault(), "%02d:%02d", h, m)
    }

    /**
     * Chooses the apostrophe suffix per prayer name before "kaldı"; e.g. nextVakitName "Öğle" with
     * "01:33" gives "Öğle'ye 01:33 kaldı". ASCII spellings are matched too, and unknown names get
     * 'e.
     */
    fun getNextPrayerCountdownLabel(info: NextPrayerInfo): String {
        val nextName = info.nextVakitName
        // Turkish locale so that "İ" lowercases to a plain "i"
        return when (nextName.lowercase(Locale("tr"))) {
            "imsak" -> "$nextName'a ${info.remainingFormatted} kaldı"
            "güneş", "gunes" -> "$nextName'e ${info.remainingFormatted} kaldı"
            "öğle", "ogle" -> "$nextName'ye ${info.remainingFormatted} kaldı"
            "ikindi" -> "$nextName'ye ${info.remainingFormatted} kaldı"
            "akşam", "aksam" -> "$nextName'a ${info.remainingFormatted} kaldı"
            "yatsı", "yatsi" -> "$nextName'ya ${info.remainingFormatted} kaldı"
            else -> "$nextName'e ${info.remainingFormatted} kaldı"
        }
    }

    // ── Daily Verse ────────────────────────────────────────────────────────────
    fun getDailyVerse(context: Context): Triple<String, String, String> {
        val prefs = getPrefs(context)
        val savedTr = prefs.getString(KEY_VERSE_TR, null)
        // A synced translation alone decides the source: Arabic text and source come from their
        // keys even if empty, so a partial sync can show a translation without the Arabic line.
        if (!savedTr.isNullOrEmpty()) {
            val ar = prefs.getString(KEY_VERSE_AR, "") ?: ""
            val src = prefs.getString(KEY_VERSE_SRC, "") ?: ""
            return Triple(ar, savedTr, src)
        }

        // DAY_OF_YEAR starts at 1, so index 0 appears on days 10, 20 and so on; e.g. day 152 gives
        // 152 % 10 = 2, the third entry. The choice changes at local midnight and cycles every ten
        // days.
        val dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val index = dayOfYear % DEFAULT_VERSES.size
        return DEFAULT_VERSES[index]
    }

    // ── Dhikr Counter ───────────────────────────────────────────────────────────
    fun getDhikrData(context: Context): Triple<String, Int, Int> {
        val prefs = getPrefs(context)
        // Defaults are name "SubhanAllah", count 0 and target 33, so a fresh install shows 0 of
        // 33.
        val name = prefs.getString(KEY_DHIKR_NAME, "SubhanAllah") ?: "SubhanAllah"
        val count = prefs.getInt(KEY_DHIKR_COUNT, 0)
        val target = prefs.getInt(KEY_DHIKR_TARGET, 33)
        return Triple(name, count, target)
    }

    fun incrementDhikr(context: Context): Int {
        val prefs = getPrefs(context)
        // Counts run 1..target and then wrap: with target 33 a stored 33 becomes 34, which exceeds
        // the target and is reset to 1. A target of 0 or below makes every tap return 1.
        var count = prefs.getInt(KEY_DHIKR_COUNT, 0) + 1
        val target = prefs.getInt(KEY_DHIKR_TARGET, 33)

        if (count > target) {
            count = 1 // start over once the target is passed
        }

        prefs.edit().putInt(KEY_DHIKR_COUNT, count).apply()
        // The write comes before the refresh, and apply has already updated memory, so the redrawn
        // widgets show the new count.
        updateAllWidgets(context)
        return count
    }

    // ── Prayer Checkbox Tracker ──────────────────────────────────────────────────
    fun getPrayerCheckFlags(context: Context): BooleanArray {
        val prefs = getPrefs(context)
        // Locale.US keeps the stamp in ASCII digits regardless of device locale, so the string
        // comparison below is stable.
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val savedDate = prefs.getString(KEY_PRAYER_CHECK_DATE, "")

        // Reading has a side effect: the first call on a new day rewrites both keys and resets all
        // five flags, even when the caller only displays them.
        if (savedDate != todayStr) {
            // Auto clear flags on a new day
            prefs.edit()
                .putString(KEY_PRAYER_CHECK_DATE, todayStr)
                .putString(KEY_PRAYERS_CHECKED, "0,0,0,0,0")
                .apply()
            return booleanArrayOf(false, false, false, false, false)
        }

        val raw = prefs.getString(KEY_PRAYERS_CHECKED, "0,0,0,0,0") ?: "0,0,0,0,0"
        // Entries other than exactly "1" after trimming count as unchecked; a shorter list leaves
        // the remaining flags false and extra entries are ignored.
        val parts = raw.split(",")
        val out = BooleanArray(5)
        for (i in 0 until Math.min(5, parts.size)) {
            out[i] = parts[i].trim() == "1"
        }
        return out
    }

    fun togglePrayerCheck(context: Context, index: Int) {
        // Out-of-range indexes return without changing anything or refreshing widgets.
        if (index !in 0..4) return
        // Reading through getPrayerCheckFlags first applies the daily reset, so a toggle on a new
        // day starts from all-unchecked with the date stamp already current, and only the CSV
        // needs writing. E.g. "1,0,0,0,0" with index 2 becomes "1,0,1,0,0".
        val flags = getPrayerCheckFlags(context)
        flags[index] = !flags[index]
        val csv = flags.joinToString(",") { if (it) "1" else "0" }
        getPrefs(context).edit().putString(KEY_PRAYERS_CHECKED, csv).apply()
        updateAllWidgets(context)
    }

    // ── Qibla Info ─────────────────────────────────────────────────────────────
    fun getQiblaInfo(context: Context): Pair<String, String> {
        val prefs = getPrefs(context)
        // Both values are display strings kept as synced; nothing here computes a direction or
        // distance.
        val angle = prefs.getString(KEY_QIBLA_ANGLE, "136° GD") ?: "136° GD"
        val dist = prefs.getString(KEY_QIBLA_DIST, "Mekke: ~4.120 km") ?: "Mekke: ~4.120 km"
        return Pair(angle, dist)
    }

    // ── Updating & Alarms ──────────────────────────────────────────────────────
    fun updateAllWidgets(context: Context) {
        // Every provider receives the same AppWidgetManager; if any call throws, the remaining
        // providers and the alarm scheduling are skipped and the error is only logged.
        try {
            val awm = AppWidgetManager.getInstance(context)

            NextPrayer1x1WidgetProvider.updateAll(context, awm)
            NextPrayer2x2WidgetProvider.updateAll(context, awm)
            DailySchedule4x1WidgetProvider.updateAll(context, awm)
            DailySchedule4x2WidgetProvider.updateAll(context, awm)
            DailySchedule2x2WidgetProvider.updateAll(context, awm)
            DailyVerse4x2WidgetProvider.updateAll(context, awm)
            DailyVerse4x1WidgetProvider.updateAll(context, awm)
            QiblaWidgetProvider.updateAll(context, awm)
            WorshipTracker2x2WidgetProvider.updateAll(context, awm)
            WorshipTracker4x2WidgetProvider.updateAll(context, awm)

            scheduleNextWidgetUpdate(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widgets", e)
        }
    }

    fun scheduleNextWidgetUpdate(context: Context) {
        try {
            // Without an AlarmManager scheduling is skipped silently.
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, WidgetActionReceiver::class.java).apply {
                action = "com.example.ACTION_WIDGET_UPDATE_ALL"
            }
            // The fixed request code 901 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
            // each call, and AlarmManager.set cancels an earlier alarm for that PendingIntent, so
            // repeated refreshes push the next one 15 minutes out instead of stacking alarms.
            val pending = PendingIntent.getBroadcast(
                context,
                901,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Alarm delay: 15 minutes (15 * 60 * 1000 ms)
            val triggerTime = SystemClock.elapsedRealtime() + 15 * 60 * 1000L
            // ELAPSED_REALTIME counts from boot and does not wake the device, so a deadline passed
            // during sleep fires on the next wake; set is inexact on newer Android versions, so 15
            // minutes is a lower bound.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerTime, pending)
        } catch (e: Exception) {
            Log.w(TAG, "Could not schedule widget alarm", e)
        }
    }
}
