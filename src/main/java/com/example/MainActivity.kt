/*
 * Hosts the app's WebView page and connects it to native Android services: alarms and
 * notifications, backup files, sharing, compass heading, text-to-speech and app exit. Each nested
 * bridge class holds a reference to an Activity and forwards calls from page script to Activity
 * methods or platform services, usually by posting the work onto the UI thread. Results travel
 * back to the page in one of two ways: return values, or evaluateJavascript calls that first check
 * whether the named page function exists. Several flows span two steps and keep state in Activity
 * fields between them: file chooser, geolocation permission, backup save and restore, and the
 * pending TTS text. The compass path runs from onSensorChanged through processHeading.
 * processHeading smooths the heading, stores it for the bridge to read and pushes throttled
 * updates to the page.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import java.util.Locale

class MainActivity : ComponentActivity(), SensorEventListener {

    /**
     * Set by the Compose screen through onWebViewCreated, so it stays null until that callback
     * runs. Every JS call below goes through ?. and silently does nothing while the field is null
     * or after onDestroy clears it.
     */
    private var webView: WebView? = null
    /**
     * Holds the WebView's pending file-chooser request until fileChooserLauncher returns. The
     * launcher answers it exactly once and then clears it.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    
    /**
     * Origin and callback of the geolocation request waiting on the runtime permission dialog.
     * Both are set together in onCreate's geolocation lambda and cleared together in
     * requestPermissionLauncher's result.
     */
    private var pendingGeolocationOrigin: String? = null
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null

    /**
     * Shared by the geolocation flow and the notification request in onCreate. On a
     * notification-only result the pending callback is null, so neither invoke branch does
     * anything.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val hasFineLocation = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val hasCoarseLocation = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        
        // Either precision counts as a grant. For example, fine denied and coarse granted still
        // allows the origin, with retain set to true.
        val granted = hasFineLocation || hasCoarseLocation
        if (granted && pendingGeolocationCallback != null && pendingGeolocationOrigin != null) {
            pendingGeolocationCallback?.invoke(pendingGeolocationOrigin, true, true)
        } else {
            pendingGeolocationCallback?.invoke(pendingGeolocationOrigin, false, false)
        }
        
        // Clearing both fields means a later result from this same launcher cannot answer an old
        // origin a second time.
        pendingGeolocationCallback = null
        pendingGeolocationOrigin = null
    }

    /**
     * Reads the page name from the navigate_to_page extra and asks the page to show it, but only
     * if showPage is defined. A null intent, a missing extra or an empty string does nothing.
     * JSONObject.quote wraps the value in double quotes and escapes it, so a name like a"b reaches
     * JS as the literal "a\"b".
     */
    fun handleWidgetNavigation(navIntent: Intent?) {
        val targetPage = navIntent?.getStringExtra("navigate_to_page")
        if (!targetPage.isNullOrEmpty()) {
            // Quote the page name so it is passed to the page as a plain JS string
            val quotedPage = org.json.JSONObject.quote(targetPage)
            // Posting runs the script on the WebView's thread after work already queued. If the
            // WebView is not created yet, the navigation is dropped.
            webView?.post {
                webView?.evaluateJavascript("if(typeof showPage==='function'){ showPage($quotedPage); }", null)
            }
        }
    }

    /**
     * Runs when the Activity receives a new intent while already running, so navigation extras in
     * that intent are applied to the current page without recreating it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent ile Activity'nin anlik intent'ini guncelle
        setIntent(intent)
        handleWidgetNavigation(intent)
    }


    /**
     * Turns the picker result into the Uri array the WebView expects. A cancel or an empty result
     * still answers with null, which ends the pending request rather than leaving it open.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        var results: Array<Uri>? = null
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            if (data != null) {
                // A single picked file arrives in data. Multiple selections arrive only in
                // clipData, so clipData is checked only when data is null.
                val uri = data.data
                if (uri != null) {
                    results = arrayOf(uri)
                } else {
                    val clips = data.clipData
                    if (clips != null) {
                        results = Array(clips.itemCount) { i ->
                            clips.getItemAt(i).uri
                        }
                    }
                }
            }
        }
        fileUploadCallback?.onReceiveValue(results)
        fileUploadCallback = null
    }

    /**
     * Used only on API 33 and above, where posting notifications needs a runtime grant. The result
     * is forwarded to the page unchanged.
     */
    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        notifyNotificationPermissionResult(isGranted)
    }

    /**
     * Callable from the JS bridge thread. It hops to the UI thread before launching the permission
     * request or reading the notification state.
     */
    fun requestNotificationPermissionFromJs() {
        runOnUiThread {
            // Below API 33 there is no permission dialog to show. The page is told whether
            // notifications are currently enabled for the app.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                val managerCompat = androidx.core.app.NotificationManagerCompat.from(this)
                val enabled = managerCompat.areNotificationsEnabled()
                notifyNotificationPermissionResult(enabled)
            }
        }
    }

    /**
     * Kotlin interpolates the Boolean as the bare literal true or false, so the page function
     * receives a JS boolean, not a string.
     */
    fun notifyNotificationPermissionResult(isGranted: Boolean) {
        webView?.post {
            webView?.evaluateJavascript("if(typeof onNativeNotificationPermission==='function') onNativeNotificationPermission($isGranted);", null)
        }
    }

    /**
     * Methods page script calls for prayer alarms and the ezan sound. Calls that touch audio or
     * the service are moved to the UI thread; queries answer directly on the calling thread.
     */
    class AndroidAlarmBridge(private val activity: MainActivity) {
        @android.webkit.JavascriptInterface
        fun isNativeAlarmSupported(): Boolean {
            return true
        }

        @android.webkit.JavascriptInterface
        fun hasNotificationPermission(): Boolean {
            return androidx.core.app.NotificationManagerCompat.from(activity).areNotificationsEnabled()
        }

        @android.webkit.JavascriptInterface
        fun requestNotificationPermission() {
            activity.requestNotificationPermissionFromJs()
        }

        /**
         * Hands the page's alarms JSON to PrayerAlarmReceiver.saveAndScheduleAlarms and returns
         * its Boolean to the page unchanged.
         */
        @android.webkit.JavascriptInterface
        fun syncAlarms(alarmsJson: String): Boolean {
            return PrayerAlarmReceiver.saveAndScheduleAlarms(activity, alarmsJson)
        }

        /**
         * Stops PrayerForegroundService first and then PrayerAudioManager, both on the UI thread
         * and in that order.
         */
        @android.webkit.JavascriptInterface
        fun stopEzan() {
            activity.runOnUiThread {
                PrayerForegroundService.stopService(activity)
                PrayerAudioManager.stopEzan()
            }
        }

        @android.webkit.JavascriptInterface
        fun isEzanPlaying(): Boolean {
            return PrayerAudioManager.isPlaying()
        }

        /**
         * A null vakit becomes "ogle" and a volume of zero or below becomes 0.8f. For example,
         * (null, 0f) plays "ogle" at 0.8, while ("aksam", 0.5f) keeps 0.5. No sound choice is
         * passed, so soundChoice goes to playEzan as null.
         */
        @android.webkit.JavascriptInterface
        fun playEzanManual(vakit: String?, volume: Float) {
            val v = vakit ?: "ogle"
            val vol = if (volume <= 0f) 0.8f else volume
            activity.runOnUiThread {
                PrayerAudioManager.playEzan(activity, v, null, vol)
            }
        }

        /**
         * Same defaults as the two-argument overload, plus a sound choice that may be null and is
         * passed through as is.
         */
        @android.webkit.JavascriptInterface
        fun playEzanManual(vakit: String?, soundChoice: String?, volume: Float) {
            val v = vakit ?: "ogle"
            val vol = if (volume <= 0f) 0.8f else volume
            activity.runOnUiThread {
                PrayerAudioManager.playEzan(activity, v, soundChoice, vol)
            }
        }
    }

    /**
     * Second half of saveBackupWithPicker: writes pendingBackupJson as UTF-8 into the document the
     * user just created, then reports to the page through toast if that function exists. A
     * cancelled picker or a missing Uri ends silently.
     */
    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) {
                try {
                    contentResolver.openOutputStream(uri)?.use { outputStream ->
                        outputStream.write(pendingBackupJson.toByteArray(Charsets.UTF_8))
                    }
                    webView?.post {
                        webView?.evaluateJavascript("if(typeof toast==='function') toast('✅ Yedek seçilen konuma kaydedildi!');", null)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("Backup", "Error saving backup to URI", e)
                    webView?.post {
                        // Single quotes are removed because the message is placed inside a
                        // single-quoted JS string. A null message becomes an empty suffix.
                        val msg = e.message?.replace("'", "") ?: ""
                        webView?.evaluateJavascript("if(typeof toast==='function') toast('❌ Yedek kaydedilemedi: $msg');", null)
                    }
                }
            }
        }
    }

    /**
     * Second half of pickAndRestoreBackup: reads the whole chosen file as UTF-8 text and hands it
     * to the page's processBackupJson. A null or empty read sends nothing; a read exception is
     * logged and shown as a toast.
     */
    private val openDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) {
                try {
                    val jsonString = contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                        reader.readText()
                    }
                    if (!jsonString.isNullOrEmpty()) {
                        // quote turns the file text into one escaped JS string literal, so
                        // newlines and quotes in the backup do not break the evaluated script.
                        val escapedJson = org.json.JSONObject.quote(jsonString)
                        webView?.post {
                            webView?.evaluateJavascript("if(typeof processBackupJson==='function') processBackupJson($escapedJson);", null)
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("Backup", "Error reading backup file", e)
                    webView?.post {
                        val msg = e.message?.replace("'", "") ?: ""
                        webView?.evaluateJavascript("if(typeof toast==='function') toast('❌ Yedek dosyası okunamadı: $msg');", null)
                    }
                }
            }
        }
    }

    /**
     * Carries the JSON from saveBackupWithPicker to createDocumentLauncher across the picker round
     * trip. Each call overwrites it, and the field keeps its value after the write.
     */
    private var pendingBackupJson: String = ""

    /**
     * Writes the backup synchronously on the caller's thread and returns a status string instead
     * of throwing. The string is "SUCCESS:" plus a location, or "ERROR:" plus a reason. Any
     * exception, including one from the file system, lands in the catch and becomes "ERROR:" with
     * its message.
     */
    fun saveBackupToDownloads(jsonContent: String, filename: String): String {
        try {
            // Appends the extension only when it is missing: "backup" becomes "backup.json", while
            // "backup.json" stays as is.
            val cleanFilename = if (filename.endsWith(".json")) filename else "$filename.json"
            
            // Before Android Q the code writes a File directly into the public Downloads
            // directory, creating the directory if needed. From Q on it inserts a MediaStore
            // Downloads row with RELATIVE_PATH set to Downloads and writes through the returned
            // Uri.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                if (!downloadsDir.exists()) downloadsDir.mkdirs()
                val file = java.io.File(downloadsDir, cleanFilename)
                file.writeText(jsonContent, Charsets.UTF_8)
                return "SUCCESS:${file.absolutePath}"
            } else {
                val values = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, cleanFilename)
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/json")
                    put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS)
                }
                val uri = contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    contentResolver.openOutputStream(uri)?.use { outputStream ->
                        outputStream.write(jsonContent.toByteArray(Charsets.UTF_8))
                    }
                    // Reports the relative location rather than an absolute path, because the
                    // MediaStore branch has only a content Uri.
                    return "SUCCESS:Download/$cleanFilename"
                }
                return "ERROR:Uri creation failed"
            }
        } catch (e: Exception) {
            android.util.Log.e("Backup", "Error saving to downloads", e)
            return "ERROR:${e.message}"
        }
    }

    /**
     * Stores the JSON first and then launches the create-document picker with the cleaned file
     * name as the suggested title. The stored content must be in place before the result arrives,
     * because createDocumentLauncher reads it.
     */
    fun saveBackupWithPicker(jsonContent: String, filename: String) {
        runOnUiThread {
            pendingBackupJson = jsonContent
            val cleanFilename = if (filename.endsWith(".json")) filename else "$filename.json"
            val intent = android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(android.content.Intent.CATEGORY_OPENABLE)
                type = "application/json"
                putExtra(android.content.Intent.EXTRA_TITLE, cleanFilename)
            }
            createDocumentLauncher.launch(intent)
        }
    }

    fun pickAndRestoreBackup() {
        runOnUiThread {
            val intent = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(android.content.Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(android.content.Intent.EXTRA_MIME_TYPES, arrayOf("application/json", "text/plain", "*/*"))
            }
            openDocumentLauncher.launch(intent)
        }
    }

    /**
     * Page-facing wrapper whose calls all go straight to the matching MainActivity backup methods.
     */
    class AndroidBackupBridge(private val activity: MainActivity) {
        @android.webkit.JavascriptInterface
        fun isNativeStorageSupported(): Boolean {
            return true
        }

        /**
         * The only synchronous backup call: the page gets the SUCCESS or ERROR string back as the
         * return value, and the file I/O runs on the bridge thread.
         */
        @android.webkit.JavascriptInterface
        fun saveToDownloads(jsonContent: String, filename: String): String {
            return activity.saveBackupToDownloads(jsonContent, filename)
        }

        @android.webkit.JavascriptInterface
        fun saveWithPicker(jsonContent: String, filename: String) {
            activity.saveBackupWithPicker(jsonContent, filename)
        }

        @android.webkit.JavascriptInterface
        fun pickAndRestoreBackup() {
            activity.pickAndRestoreBackup()
        }
    }

    class AndroidShareBridge(private val activity: Activity) {
        /**
         * Opens the system chooser for plain text. A null title falls back to a default subject
         * and chooser title, and null text becomes empty. Any failure to start the chooser is
         * printed and otherwise ignored.
         */
        @android.webkit.JavascriptInterface
        fun share(title: String?, text: String?) {
            activity.runOnUiThread {
                try {
                    val safeText = text ?: ""
                    val sendIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(android.content.Intent.EXTRA_SUBJECT, title ?: "Kuran-ı Kerim 26")
                        putExtra(android.content.Intent.EXTRA_TEXT, safeText)
                    }
                    val shareIntent = android.content.Intent.createChooser(sendIntent, title ?: "Paylaş")
                    // The flag is added because the class takes a plain Activity reference, and
                    // the same intent path is reused from the other share methods.
                    shareIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(shareIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @android.webkit.JavascriptInterface
        fun shareText(title: String?, text: String?) {
            share(title, text)
        }

        /**
         * Tries targets in order until one starts: the listed packages by explicit ACTION_SEND,
         * then the app's URI scheme, then an https link, and finally the generic share sheet.
         * startActivity throws when nothing can handle an intent, and each catch just moves on to
         * the next step.
         */
        @android.webkit.JavascriptInterface
        fun shareWhatsApp(text: String?) {
            activity.runOnUiThread {
                val safeText = text ?: ""
                var success = false
                // Try direct WhatsApp package intents
                val packageNames = listOf("com.whatsapp", "com.whatsapp.w4b")
                // The loop breaks on the first package that accepts the intent, so the second
                // package is tried only if the first is not installed or refuses.
                for (pkg in packageNames) {
                    try {
                        val sendIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            setPackage(pkg)
                            putExtra(android.content.Intent.EXTRA_TEXT, safeText)
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(sendIntent)
                        success = true
                        break
                    } catch (e: Exception) {
                        // Continue to next package
                    }
                }
                
                if (!success) {
                    // Try native deep link schemes
                    try {
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                            // Uri.encode percent-escapes the text so spaces, & and ? stay inside
                            // the text parameter.
                            data = android.net.Uri.parse("whatsapp://send?text=" + android.net.Uri.encode(safeText))
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(intent)
                        success = true
                    } catch (e: Exception) {
                        // Ignore
                    }
                }

                if (!success) {
                    // Try web api.whatsapp.com URL
                    try {
                        val intent = android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse("https://api.whatsapp.com/send?text=" + android.net.Uri.encode(safeText))
                        ).apply {
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(intent)
                        success = true
                    } catch (e: Exception) {
                        // Ignore
                    }
                }

                // Calling share here posts through runOnUiThread again. Since this code is already
                // on the UI thread, that runs the share immediately.
                if (!success) {
                    // Final fallback: System Share Sheet
                    share("WhatsApp ile Paylaş", safeText)
                }
            }
        }

        @android.webkit.JavascriptInterface
        fun shareTelegram(text: String?) {
            activity.runOnUiThread {
                val safeText = text ?: ""
                var success = false
                // Try direct Telegram clients
                val packageNames = listOf("org.telegram.messenger", "org.thunderdog.challegram")
                for (pkg in packageNames) {
                    try {
                        val sendIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            setPackage(pkg)
                            putExtra(android.content.Intent.EXTRA_TEXT, safeText)
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(sendIntent)
                        success = true
                        break
                    } catch (e: Exception) {
                        // Continue
                    }
                }

                if (!success) {
                    // Try tg:// deep link
                    try {
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                            data = android.net.Uri.parse("tg://msg?text=" + android.net.Uri.encode(safeText))
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(intent)
                        success = true
                    } catch (e: Exception) {
                        // Ignore
                    }
                }

                if (!success) {
                    // Fallback to web t.me intent
                    try {
                        val intent = android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse("https://t.me/share/url?url=&text=" + android.net.Uri.encode(safeText))
                        ).apply {
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(intent)
                        success = true
                    } catch (e: Exception) {
                        // Ignore
                    }
                }

                if (!success) {
                    // Final fallback: System Share Sheet
                    share("Telegram ile Paylaş", safeText)
                }
            }
        }

        /**
         * Returns false only for null input. Otherwise it returns true as soon as the copy is
         * queued, before it runs, so a failure inside the posted block is not reported to the
         * page.
         */
        @android.webkit.JavascriptInterface
        fun copyToClipboard(text: String?): Boolean {
            if (text == null) return false
            activity.runOnUiThread {
                try {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                    val clip = android.content.ClipData.newPlainText("Kuran", text)
                    clipboard?.setPrimaryClip(clip)
                    android.widget.Toast.makeText(activity, "📋 Kopyalandı", android.widget.Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return true
        }

        /**
         * Hands any non-empty URL to whichever app handles ACTION_VIEW for it. A URL with no
         * handler only prints the exception.
         */
        @android.webkit.JavascriptInterface
        fun openUrl(url: String?) {
            if (url.isNullOrEmpty()) return
            activity.runOnUiThread {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * An empty or null URL uses the built-in default. The download is enqueued with
         * DownloadManager into public Downloads under a fixed file name, and a completion
         * notification is shown. If building or enqueueing fails, the URL is opened with
         * ACTION_VIEW instead.
         */
        @android.webkit.JavascriptInterface
        fun downloadApk(url: String?) {
            val targetUrl = if (url.isNullOrEmpty()) {
                "https://files.example/sample-kurani-kerim-26.apk"
            } else {
                url
            }
            activity.runOnUiThread {
                try {
                    val request = android.app.DownloadManager.Request(Uri.parse(targetUrl)).apply {
                        setTitle("Kuran-ı Kerim 26 APK")
                        setDescription("Kuran-ı Kerim 26 indiriliyor...")
                        setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "sample-kurani-kerim-26.apk")
                        setMimeType("application/vnd.android.package-archive")
                    }
                    val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                    downloadManager.enqueue(request)
                    android.widget.Toast.makeText(activity, "📥 Kuran-ı Kerim 26 APK indirilmeye başladı...", android.widget.Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    // Fallback to opening the URL with a regular ACTION_VIEW intent
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(intent)
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
            }
        }
    }

    // --- Device Compass Native Sensor Bridge ---
    private var sensorManager: SensorManager? = null
    /**
     * Only the rotation vector sensor is looked up first. The accelerometer and magnetometer are
     * looked up only when it is missing, so at most one heading source is registered.
     */
    private var rotationVectorSensor: Sensor? = null
    private var accelerometerSensor: Sensor? = null
    private var magnetometerSensor: Sensor? = null
    /**
     * Smoothed heading in degrees, from 0 up to but not including 360. It is public so
     * AndroidCompassBridge can return it on request.
     */
    var currentHeading = 0f
    /**
     * Running value that processHeading blends each new raw reading into. It starts at 0, so the
     * first readings move away from north gradually.
     */
    private var smoothedHeading = 0f
    var hasCompassSensor = false
    /**
     * Become true once each sensor has delivered a reading. Until both are true, the fallback path
     * cannot compute a heading.
     */
    private var hasAccelerometer = false
    private var hasMagnetometer = false
    /**
     * Reused buffers, so each sensor event writes into the same arrays instead of allocating new
     * ones.
     */
    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    /**
     * Time of the last heading sent to the page, used for the 35 ms throttle in processHeading.
     */
    private var lastHeadingSentTime = 0L

    /**
     * Lets the page poll the same values that are pushed to onAndroidHeading. isAvailable reflects
     * only which sensors exist, not whether a reading has arrived yet.
     */
    class AndroidCompassBridge(private val activity: MainActivity) {
        @android.webkit.JavascriptInterface
        fun getHeading(): Float {
            return activity.currentHeading
        }
        @android.webkit.JavascriptInterface
        fun isAvailable(): Boolean {
            return activity.hasCompassSensor
        }
    }

    /**
     * exitApp asks first through the same dialog the back key uses, while closeAppDirectly
     * finishes the task's activities at once.
     */
    class AndroidAppBridge(private val activity: MainActivity) {
        @android.webkit.JavascriptInterface
        fun exitApp() {
            activity.showExitConfirmationDialog()
        }

        @android.webkit.JavascriptInterface
        fun closeAppDirectly() {
            activity.runOnUiThread {
                @Suppress("DEPRECATION")
                activity.finishAffinity()
            }
        }
    }

    /**
     * Wraps one TextToSpeech engine for the page. The engine starts asynchronously, so text sent
     * before onInit is stored and spoken once the engine is ready. The WebView is fetched through
     * webViewProvider each time it is needed, because MainActivity creates the bridge before its
     * WebView exists.
     */
    class AndroidTTSBridge(
        private val activity: Activity,
        private val webViewProvider: () -> WebView?
    ) : TextToSpeech.OnInitListener {
        private var tts: TextToSpeech? = null
        private var isReady = false
        /**
         * Holds only the latest text sent before the engine is ready. An earlier pending text is
         * overwritten, not queued.
         */
        private var pendingText: String? = null
        private var pendingLang: String? = null

        /**
         * The engine is built on the UI thread, and this object is the init listener, so onInit
         * later completes setup.
         */
        init {
            activity.runOnUiThread {
                try {
                    tts = TextToSpeech(activity, this)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Chooses a default language with the fallback chain tr-TR, then tr, then the device
         * default. It installs the progress listener and then marks the engine ready. A
         * non-SUCCESS status leaves isReady false, so every later speak only stores pending text
         * and returns false.
         */
        override fun onInit(status: Int) {
            if (status == TextToSpeech.SUCCESS) {
                try {
                    tts?.let { engine ->
                        // Set preferred language
                        val trLocale = Locale("tr", "TR")
                        val result = engine.isLanguageAvailable(trLocale)
                        // The three listed results mean the language is usable at some level.
                        // LANG_AVAILABLE is the lowest of them, which is why the fallback check
                        // uses >= for the plain tr locale.
                        when (result) {
                            TextToSpeech.LANG_AVAILABLE, TextToSpeech.LANG_COUNTRY_AVAILABLE, TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE -> {
                                engine.language = trLocale
                            }
                            else -> {
                                val trLang = Locale("tr")
                                val resultLang = engine.isLanguageAvailable(trLang)
                                if (resultLang >= TextToSpeech.LANG_AVAILABLE) {
                                    engine.language = trLang
                                } else {
                                    engine.language = Locale.getDefault()
                                }
                            }
                        }
                        
                        // Each callback hops to the UI thread and forwards the utterance id to a
                        // window function, if the page defined one. Both onError overloads report
                        // the same page event.
                        engine.setOnUtteranceProgressListener(object : android.speech.tts.UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) {
                                activity.runOnUiThread {
                                    webViewProvider()?.evaluateJavascript("if(window.onAndroidTTSStart) window.onAndroidTTSStart('$utteranceId');", null)
                                }
                            }
                            override fun onDone(utteranceId: String?) {
                                activity.runOnUiThread {
                                    webViewProvider()?.evaluateJavascript("if(window.onAndroidTTSEnd) window.onAndroidTTSEnd('$utteranceId');", null)
                                }
                            }
                            @Deprecated("Deprecated in Java")
                            override fun onError(utteranceId: String?) {
                                activity.runOnUiThread {
                                    webViewProvider()?.evaluateJavascript("if(window.onAndroidTTSError) window.onAndroidTTSError('$utteranceId');", null)
                                }
                            }
                            override fun onError(utteranceId: String?, errorCode: Int) {
                                activity.runOnUiThread {
                                    webViewProvider()?.evaluateJavascript("if(window.onAndroidTTSError) window.onAndroidTTSError('$utteranceId');", null)
                                }
                            }
                        })
                        // Under the same lock as speak, so text that the page queues meanwhile
                        // is either seen here or finds the engine ready.
                        synchronized(this) {
                            // isReady must be set before the pending text is replayed, otherwise
                            // speak would just store the text again.
                            isReady = true
                            // Play pending text if exists
                            pendingText?.let { text ->
                                val lang = pendingLang
                                pendingText = null
                                pendingLang = null
                                // speak takes the same lock again, which works because JVM
                                // monitors are reentrant, so calling it inside this block does not
                                // deadlock.
                                speak(text, lang)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Returns false for null or blank text, and also when the engine is not ready; in that
         * case the trimmed text is kept for onInit. It returns true only when the engine accepted
         * the utterance.
         */
        @android.webkit.JavascriptInterface
        fun speak(text: String?, lang: String?): Boolean {
            if (text == null || text.trim().isEmpty()) return false
            val cleanText = text.trim()
            // The return false inside this lambda leaves speak itself, since synchronized is
            // inline. The engine reference is then used outside the lock, so speaking does not
            // hold the monitor.
            val engine = synchronized(this) {
                val current = tts
                if (!isReady || current == null) {
                    pendingText = cleanText
                    pendingLang = lang
                    return false
                }
                current
            }
            try {
                // Matches case-insensitively: "AR" or "ar" selects Arabic. Anything else,
                // including null, selects tr-TR, with the same fallback chain as onInit when the
                // locale is unavailable.
                val targetLocale = when (lang?.lowercase()) {
                    "ar" -> Locale("ar")
                    "tr" -> Locale("tr", "TR")
                    else -> Locale("tr", "TR")
                }
                val result = engine.isLanguageAvailable(targetLocale)
                when (result) {
                    TextToSpeech.LANG_AVAILABLE, TextToSpeech.LANG_COUNTRY_AVAILABLE, TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE -> {
                        engine.language = targetLocale
                    }
                    else -> {
                        val trLang = Locale("tr")
                        val resultLang = engine.isLanguageAvailable(trLang)
                        if (resultLang >= TextToSpeech.LANG_AVAILABLE) {
                            engine.language = trLang
                        } else {
                            engine.language = Locale.getDefault()
                        }
                    }
                }
                
                engine.setSpeechRate(0.85f)
                val params = android.os.Bundle()
                params.putString(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "DUA_TTS")
                // QUEUE_FLUSH cuts off anything still speaking. The fixed id "DUA_TTS" is the
                // value the progress callbacks pass to the page.
                val speakResult = engine.speak(cleanText, android.speech.tts.TextToSpeech.QUEUE_FLUSH, params, "DUA_TTS")
                return speakResult == android.speech.tts.TextToSpeech.SUCCESS
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        /**
         * Clears pending text as well, so text queued before the engine was ready will not start
         * playing after a stop.
         */
        @android.webkit.JavascriptInterface
        fun stop() {
            try {
                pendingText = null
                pendingLang = null
                tts?.stop()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @android.webkit.JavascriptInterface
        fun isAvailable(): Boolean {
            return isReady
        }

        /**
         * Called from MainActivity.onDestroy. After it runs, isAvailable is false and speak only
         * stores pending text, because tts is null.
         */
        fun shutdown() {
            try {
                tts?.stop()
                tts?.shutdown()
            } catch (_: Exception) {}
            tts = null
            isReady = false
        }
    }

    /**
     * Kept so onDestroy can shut the engine down. It stays null if the constructor throws.
     */
    var ttsBridge: AndroidTTSBridge? = null

    /**
     * Sets up the window and requests the notification permission when needed. It then picks the
     * compass sensors, creates the TTS bridge and installs back handling, and only at the end
     * builds the Compose UI, which supplies the WebView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars. With both light-appearance flags off, the bar
        // icons stay light.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        window.apply {
            WindowCompat.getInsetsController(this, decorView).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
        
        // Uses requestPermissionLauncher, so this result goes through the geolocation handler,
        // where the null pending callback makes it a no-op apart from clearing fields.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            }
        }

        // Initialize Compass sensors
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        rotationVectorSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        
        if (rotationVectorSensor == null) {
            accelerometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            magnetometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        }
        
        // True when either heading path is possible: the rotation vector alone, or both the
        // accelerometer and the magnetometer.
        hasCompassSensor = rotationVectorSensor != null || (accelerometerSensor != null && magnetometerSensor != null)

        // Initialize Native TTS Engine
        try {
            // The lambda reads the webView field each time it is called, so it sees the WebView
            // assigned later by onWebViewCreated.
            ttsBridge = AndroidTTSBridge(this) { webView }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // An always-enabled callback, so every system back gesture goes to handleBackAction first
        // instead of finishing the Activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackAction()
            }
        })
        
        // The callbacks passed into the screen fill the fields the launchers consume. The
        // geolocation callback stores the origin and callback before launching the permission
        // request; the file chooser callback stores the ValueCallback before launching the picker.
        setContent {
            QuranAppScreen(
                this@MainActivity,
                onWebViewCreated = { wv -> webView = wv },
                onGeolocationPermissionRequired = { origin, callback ->
                    pendingGeolocationOrigin = origin
                    pendingGeolocationCallback = callback
                    requestPermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                },
                onFileChooserRequest = { callback, intent ->
                    fileUploadCallback = callback
                    fileChooserLauncher.launch(intent)
                }
            )
        }
    }

    /**
     * Back handling runs in three stages: the page's handleAppBack first, then WebView history,
     * then the exit dialog. With no WebView, it goes straight to the dialog.
     */
    fun handleBackAction() {
        val wv = webView
        if (wv == null) {
            showExitConfirmationDialog()
            return
        }

        wv.post {
            // The result is the JSON form of the returned value: a boolean true arrives as true, a
            // string "true" as "\"true\"", and both count as handled. false, undefined or any
            // other value falls through.
            wv.evaluateJavascript("(function(){ if(typeof window.handleAppBack==='function'){ return window.handleAppBack(); } return false; })()") { result ->
                val handledByJS = (result != null && (result.trim() == "true" || result.trim() == "\"true\""))
                if (!handledByJS) {
                    runOnUiThread {
                        if (wv.canGoBack()) {
                            wv.goBack()
                        } else {
                            showExitConfirmationDialog()
                        }
                    }
                }
            }
        }
    }

    /**
     * Wrapped in runOnUiThread because it is also reached from AndroidAppBridge on the bridge
     * thread. Confirming calls finishAffinity, which finishes this Activity and those below it in
     * the same task.
     */
    fun showExitConfirmationDialog() {
        runOnUiThread {
            val builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            builder.setTitle("🕌 Kuran-ı Kerim 26")
            builder.setMessage("Uygulamadan çıkmak istiyor musunuz?")
            
            builder.setPositiveButton("Evet, Çıkış") { _, _ ->
                @Suppress("DEPRECATION")
                finishAffinity()
            }
            
            builder.setNegativeButton("Vazgeç") { dialog, _ ->
                dialog.dismiss()
            }
            
            builder.setCancelable(true)
            val alert = builder.create()
            alert.show()
            // Gives the confirm button initial focus so key navigation starts on it. The safe call
            // covers a missing button.
            alert.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
        }
    }

    /**
     * Back and media keys are consumed by returning true; every other key goes to the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                handleBackAction()
                return true
            }
            // Play, pause and play-pause all map to the same toggle. togglePlayPause is tried
            // first, then toggleAudio.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                webView?.post {
                    webView?.evaluateJavascript("if(typeof togglePlayPause==='function'){ togglePlayPause(); }else if(typeof toggleAudio==='function'){ toggleAudio(); }", null)
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Unregistering stops sensor events while the Activity is in the background, so no headings
     * are computed or pushed then.
     */
    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
        webView?.onPause()
    }

    /**
     * Registers whichever sensors were found in onCreate, in pair with the unregister in onPause.
     * Null sensors are skipped.
     */
    override fun onResume() {
        super.onResume()
        webView?.onResume()
        rotationVectorSensor?.let { sensor ->
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        accelerometerSensor?.let { sensor ->
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
        magnetometerSensor?.let { sensor ->
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    /**
     * Releases resources in order: sensors, then the TTS engine, then the WebView. super.onDestroy
     * runs last.
     */
    override fun onDestroy() {
        sensorManager?.unregisterListener(this)
        try {
            ttsBridge?.shutdown()
            ttsBridge = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Both paths end in azimuth in degrees passed to processHeading. The rotation vector gives it
     * from one event, while the fallback must combine the latest accelerometer and magnetometer
     * readings.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            val remapMatrix = FloatArray(9)
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapMatrix)
            SensorManager.getOrientation(rotationMatrix, orientationAngles)
            // getOrientation gives azimuth in radians from -π to π. After conversion, negative
            // values are shifted up, so -90 becomes 270.
            var azimuthInDegrees = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
            if (azimuthInDegrees < 0f) azimuthInDegrees += 360f
            processHeading(azimuthInDegrees)
        } else if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.size)
            hasAccelerometer = true
            updateOrientationFromSensors()
        } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.size)
            hasMagnetometer = true
            updateOrientationFromSensors()
        }
    }

    private fun updateOrientationFromSensors() {
        if (hasAccelerometer && hasMagnetometer) {
            // getRotationMatrix returns false when it cannot build a matrix from the two readings,
            // and that event then produces no heading.
            val success = SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading)
            if (success) {
                SensorManager.getOrientation(rotationMatrix, orientationAngles)
                var azimuthInDegrees = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                if (azimuthInDegrees < 0f) azimuthInDegrees += 360f
                processHeading(azimuthInDegrees)
            }
        }
    }

    /**
     * Low-pass filters the heading along the shortest arc, stores it for the bridge, and pushes it
     * to the page at most once every 35 ms, rounded to one decimal.
     */
    private fun processHeading(rawHeading: Float) {
        var diff = rawHeading - smoothedHeading
        // Folds the difference into the range -180 to 180 so smoothing never goes the long way
        // round. For example, smoothed 350 and raw 10 give -340, which becomes +20.
        while (diff < -180f) diff += 360f
        while (diff > 180f) diff -= 360f
        val smoothingFactor = 0.35f
        // Moves 35 percent of the way and wraps the result. Continuing the example: (350 + 0.35 ×
        // 20 + 360) % 360 = 357. Adding 360 first keeps the modulo input positive when the step
        // crosses below zero.
        smoothedHeading = (smoothedHeading + smoothingFactor * diff + 360f) % 360f
        currentHeading = smoothedHeading
        
        val now = System.currentTimeMillis()
        // Throttle heading updates sent to the WebView
        if (now - lastHeadingSentTime >= 35) {
            lastHeadingSentTime = now
            // Math.round gives an Int and dividing by 10f gives one decimal place, so 123.456
            // becomes 1235 / 10 = 123.5.
            val roundedHeading = (Math.round(currentHeading * 10f)) / 10f
            webView?.post {
                webView?.evaluateJavascript("if(typeof window.onAndroidHeading === 'function'){ window.onAndroidHeading($roundedHeading); }", null)
            }
        }
    }
}
