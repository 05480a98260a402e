/*
 * Hosts the whole app in one WebView built inside Compose. The factory enables JavaScript and DOM
 * storage, registers the native bridges, routes geolocation prompts and file chooser requests back
 * to the caller, hands out the WebView, and then loads the bundled index.html. The bridges are
 * added before the load because an added interface only becomes visible to pages loaded after it.
 */
package com.example

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The app's one screen: a full-window WebView showing the bundled web front end, with every
 * native bridge of [MainActivity] registered under its class name less "Bridge".
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
fun QuranAppScreen(
    activity: MainActivity,
    onWebViewCreated: (WebView) -> Unit,
    onGeolocationPermissionRequired: (String, GeolocationPermissions.Callback) -> Unit,
    onFileChooserRequest: (ValueCallback<Array<Uri>>, Intent) -> Unit
) {
    // The factory runs when the view is first created, so this setup happens once per WebView.
    AndroidView(factory = { context ->
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            // Turns on localStorage and sessionStorage for the page.
            settings.domStorageEnabled = true

            addJavascriptInterface(AndroidWidgetBridge(activity), "AndroidWidget")
            addJavascriptInterface(MainActivity.AndroidAlarmBridge(activity), "AndroidAlarm")
            addJavascriptInterface(MainActivity.AndroidBackupBridge(activity), "AndroidBackup")
            addJavascriptInterface(MainActivity.AndroidShareBridge(activity), "AndroidShare")
            addJavascriptInterface(MainActivity.AndroidCompassBridge(activity), "AndroidCompass")
            addJavascriptInterface(MainActivity.AndroidAppBridge(activity), "AndroidApp")
            // The speech bridge is registered only when the activity has one, so the page can find
            // AndroidTTS missing.
            activity.ttsBridge?.let { addJavascriptInterface(it, "AndroidTTS") }

            webChromeClient = object : WebChromeClient() {
                override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                    onGeolocationPermissionRequired(origin, callback)
                }

                // Returning true takes ownership of filePathCallback: the caller must answer it,
                // with the chosen Uris or null, or the page's file input gets no result;
                // BridgesTest shows a picked photo arriving.
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {
                    onFileChooserRequest(filePathCallback, fileChooserParams.createIntent())
                    return true
                }
            }

            webViewClient = object : WebViewClient() {
                // Belongs to this client instance, so it starts false again only when a new
                // WebView is built.
                private var launchIntentHandled = false

                override fun onPageFinished(view: WebView, url: String?) {
                    // A widget tap on a cold start: the launch intent's page is shown once the
                    // page can take it; later taps arrive through onNewIntent.
                    if (!launchIntentHandled) {
                        launchIntentHandled = true
                        activity.handleWidgetNavigation(activity.intent)
                    }
                }
            }

            // The caller receives the WebView before the first load starts, so it already holds it
            // when onPageFinished runs.
            onWebViewCreated(this)
            loadUrl("file:///android_asset/index.html")
        }
    })
}
