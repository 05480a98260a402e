package com.example

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.TimeZone

val context: Context get() = RuntimeEnvironment.getApplication()

/** Starts MainActivity as the launcher does (with a widget's page extra when given) and lets the page load. */
fun startApp(page: String? = null): ActivityController<MainActivity> {
    val intent = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
    if (page != null) intent.putExtra("navigate_to_page", page)
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val webView = webViewOf(controller.get())
    // The engine's part: the bundled page has finished loading
    shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
    // Lets posted work, such as evaluateJavascript, run before the test reads results.
    ShadowLooper.idleMainLooper()
    return controller
}

fun webViewOf(activity: MainActivity): WebView = findView(activity.window.decorView, WebView::class.java)!!

fun <T : View> findView(view: View, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    // Depth-first, so the first matching descendant wins.
    if (view is ViewGroup) for (i in 0 until view.childCount) findView(view.getChildAt(i), type)?.let { return it }
    return null
}

fun lastJs(activity: MainActivity): String? {
    ShadowLooper.idleMainLooper()
    return shadowOf(webViewOf(activity)).lastEvaluatedJavascript
}

/** Moves the local clock to hh:mm by choosing the default time zone; returns the zone it replaced. */
fun setClock(hour: Int, minute: Int): TimeZone {
    val old = TimeZone.getDefault()
    // Near a minute boundary, the UTC minute could change before the caller reads the clock.
    // Waiting 6 s starts a fresh minute with about 55 s of margin.
    if (Calendar.getInstance().get(Calendar.SECOND) >= 55) Thread.sleep(6000)
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    // Minutes from UTC to the wanted time. For 03:00 at 22:30 UTC: 180 - 1350 = -1170, plus 1440
    // gives 270, so GMT+04:30.
    var offset = hour * 60 + minute - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE))
    // Folds the offset into ±12 h so the zone ID stays in range.
    if (offset > 720) offset -= 1440
    if (offset < -720) offset += 1440
    val sign = if (offset < 0) "-" else "+"
    val abs = Math.abs(offset)
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", sign, abs / 60, abs % 60)))
    return old
}
