package com.example

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not part of the test run): opens MainActivity as the home screen
 * does, on the page that -Dpage names as a widget tap would, and prints what came up.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        // An empty -Dpage is treated the same as no page.
        val page = System.getProperty("page")?.takeIf { it.isNotEmpty() }
        val controller = startApp(page)
        val activity = controller.get()
        val webView = shadowOf(webViewOf(activity))
        println("Started ${activity.javaClass.name} (${activity.title})")
        println("Page loaded: ${webView.lastLoadedUrl}")
        // AndroidTTS may be missing from the output, since it is registered only when ttsBridge
        // exists.
        val bridges = listOf("AndroidWidget", "AndroidAlarm", "AndroidBackup", "AndroidShare", "AndroidCompass", "AndroidApp", "AndroidTTS")
        println("Bridges registered: " + bridges.filter { webView.getJavascriptInterface(it) != null })
        println("JavaScript sent on start: ${webView.lastEvaluatedJavascript}")
        if (page != null) {
            // A second intent to the running activity acts like a widget tap while the app is
            // open.
            controller.newIntent(Intent(context, MainActivity::class.java).putExtra("navigate_to_page", page))
            println("JavaScript sent by a widget tap while open: ${lastJs(activity)}")
        }
    }
}
