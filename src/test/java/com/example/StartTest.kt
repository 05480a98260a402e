/*
 * Checks, under Robolectric, how MainActivity sets up its WebView on launch and how a page name in
 * the starting intent, or in a later one, reaches the page as a showPage call. Both tests go
 * through startApp, which also fires onPageFinished. As a result, any JavaScript the activity runs
 * after loading shows up as the shadow's last evaluated script.
 */
package com.example

import android.Manifest
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsBundledPageWithEveryBridge() {
        val activity = startApp().get()
        val webView = webViewOf(activity)
        val shadow = shadowOf(webView)
        assertEquals("file:///android_asset/index.html", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(shadow.getJavascriptInterface("AndroidWidget") is AndroidWidgetBridge)
        assertTrue(shadow.getJavascriptInterface("AndroidAlarm") is MainActivity.AndroidAlarmBridge)
        assertTrue(shadow.getJavascriptInterface("AndroidBackup") is MainActivity.AndroidBackupBridge)
        assertTrue(shadow.getJavascriptInterface("AndroidShare") is MainActivity.AndroidShareBridge)
        assertTrue(shadow.getJavascriptInterface("AndroidCompass") is MainActivity.AndroidCompassBridge)
        assertTrue(shadow.getJavascriptInterface("AndroidApp") is MainActivity.AndroidAppBridge)
        // AndroidTTS is compared by identity, not type, so the page must be wired to the very
        // bridge object the activity keeps in ttsBridge.
        assertTrue(shadow.getJavascriptInterface("AndroidTTS") === activity.ttsBridge)
        // Only the most recent permission request is read, so POST_NOTIFICATIONS must be asked for
        // in that one request.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(asked.contains(Manifest.permission.POST_NOTIFICATIONS))
        // A plain launch sends the page nowhere
        assertNull(shadow.lastEvaluatedJavascript)
    }

    @Test
    fun widgetTapShowsItsPageOnColdStartAndWhenOpen() {
        val controller = startApp("kible")
        // The whole script is compared, including the typeof guard around showPage, so any change
        // to its wording breaks this check.
        assertEquals("if(typeof showPage==='function'){ showPage(\"kible\"); }", lastJs(controller.get()))

        // newIntent models a widget tap while the activity is already running, and only the
        // showPage fragment is asserted on this path.
        controller.newIntent(Intent(context, MainActivity::class.java).putExtra("navigate_to_page", "tesbi"))
        assertTrue(lastJs(controller.get())!!.contains("showPage(\"tesbi\")"))
    }
}
