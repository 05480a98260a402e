/*
 * Exposes two JavaScript-callable methods that pass web-side widget data and refresh requests to
 * WidgetDataHelper. Any Exception is logged and swallowed, so it never reaches the WebView's
 * JavaScript caller.
 */
package com.example

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface

/**
 * WebView bridge for Android widgets.
 */
class AndroidWidgetBridge(private val context: Context) {

    companion object {
        private const val TAG = "AndroidWidgetBridge"
    }

    @JavascriptInterface
    fun syncWidgetData(jsonStr: String?) {
        // Null or empty payloads return before logging or syncing, so the helper only ever
        // receives a non-empty string.
        if (jsonStr.isNullOrEmpty()) return
        try {
            Log.d(TAG, "syncWidgetData called: $jsonStr")
            WidgetDataHelper.syncFromWeb(context, jsonStr)
        } catch (e: Exception) {
            Log.e(TAG, "Error in syncWidgetData", e)
        }
    }

    @JavascriptInterface
    fun updateAllWidgets() {
        try {
            WidgetDataHelper.updateAllWidgets(context)
        } catch (e: Exception) {
            Log.e(TAG, "Error in updateAllWidgets", e)
        }
    }
}
