/*
 * Robolectric tests that drive each native bridge of MainActivity the way the page would, through
 * the object the WebView holds under its JavaScript name. They check the effects: the JavaScript
 * sent back (read through lastJs), activities started for results, content written or read, sensor
 * headings and speech. Permission dialogs and document pickers are answered by feeding results
 * back through receiveResult. Back and key handling are checked against the page's answers to
 * handleAppBack.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    private val app get() = shadowOf(context as android.app.Application)

    /**
     * Looks up the object the WebView holds under name; callers cast it to the bridge class they
     * expect.
     */
    private fun bridge(activity: MainActivity, name: String): Any = shadowOf(webViewOf(activity)).getJavascriptInterface(name)

    /** The system's permission dialog answers the latest request. */
    private fun answerPermissions(activity: MainActivity, granted: Boolean) {
        // Permissions are requested as an activity result, so the answer goes back through
        // receiveResult on the started intent, carrying the asked names and a result for each;
        // every permission gets the same answer.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { result }))
        // Runs the posted callbacks so the activity has acted on the answer before the test
        // checks.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun notificationPermissionFromThePage() {
        val activity = startApp().get()
        answerPermissions(activity, false) // the launch's own request
        val alarm = bridge(activity, "AndroidAlarm") as MainActivity.AndroidAlarmBridge
        // The bridge follows the notification manager's enabled state in both directions.
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertFalse(alarm.hasNotificationPermission())
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        assertTrue(alarm.hasNotificationPermission())

        alarm.requestNotificationPermission()
        // The request asks for POST_NOTIFICATIONS and nothing else.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(activity, false)
        // The outcome reaches the page through an optional global function, called only if the
        // page defines it.
        assertEquals("if(typeof onNativeNotificationPermission==='function') onNativeNotificationPermission(false);", lastJs(activity))
        alarm.requestNotificationPermission()
        answerPermissions(activity, true)
        assertTrue(lastJs(activity)!!.endsWith("onNativeNotificationPermission(true);"))
    }

    @Test
    fun backupSavesToDownloadsAndPickerAndRestoresAChosenFile() {
        val activity = startApp().get()
        val backup = bridge(activity, "AndroidBackup") as MainActivity.AndroidBackupBridge
        val resolver = shadowOf(activity.contentResolver)
        val downloads = ByteArrayOutputStream()
        // The first row inserted into Downloads gets id 1, so the bridge's writes to the returned
        // Uri land in this stream.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), downloads)
        // ".json" is appended to the given name, and the result is the relative path prefixed with
        // "SUCCESS:".
        assertEquals("SUCCESS:Download/yedek.json", backup.saveToDownloads("""{"a":1}""", "yedek"))
        assertEquals("""{"a":1}""", downloads.toString("UTF-8"))
        // The inserted row carries the file name, the JSON MIME type and the Download folder.
        val values = resolver.insertStatements.last().contentValues
        assertEquals("yedek.json", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("application/json", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        // Opens the create-document picker titled with the name; the JSON is written only after a
        // location comes back.
        backup.saveWithPicker("""{"b":2}""", "yedek.json")
        val create = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        assertEquals("yedek.json", create.getStringExtra(Intent.EXTRA_TITLE))
        val chosen = Uri.parse("content://docs/yedek.json")
        val picked = ByteArrayOutputStream()
        resolver.registerOutputStream(chosen, picked)
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals("""{"b":2}""", picked.toString("UTF-8"))
        // After writing, the page gets a confirmation message through JavaScript.
        assertTrue(lastJs(activity)!!.contains("Yedek seçilen konuma kaydedildi"))

        backup.pickAndRestoreBackup()
        val open = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        // The apostrophe shows the content reaching processBackupJson as a double-quoted
        // JavaScript string: inner double quotes are escaped and single quotes are left as they
        // are.
        resolver.registerInputStream(chosen, ByteArrayInputStream("""{"c":"it's"}""".toByteArray()))
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals("""if(typeof processBackupJson==='function') processBackupJson("{\"c\":\"it's\"}");""", lastJs(activity))

        // No stream is registered for this Uri, so reading fails and the page gets an error
        // message instead of processBackupJson.
        backup.pickAndRestoreBackup()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://docs/unreadable.json")))
        assertTrue(lastJs(activity)!!.contains("Yedek dosyası okunamadı"))
    }

    @Test
    fun sharingSendsTextToAppsOrFallsBackAndCopiesOpensAndDownloads() {
        val activity = startApp().get()
        val share = bridge(activity, "AndroidShare") as MainActivity.AndroidShareBridge
        // Drains the activities started during launch, so the next call returns what share
        // started.
        while (app.nextStartedActivity != null) continue
        share.share("Ayet", "Metin")
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND whose text is the second argument.
        assertEquals("Metin", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        val pm = shadowOf(context.packageManager)
        // From here startActivity fails for intents that no registered activity handles, which
        // lets the test steer each fallback.
        app.checkActivities(true)
        val whatsApp = ComponentName("com.whatsapp", "com.whatsapp.Share")
        pm.addActivityIfNotPresent(whatsApp)
        pm.addIntentFilterForActivity(whatsApp, IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // With an app in com.whatsapp answering text/plain sends, the intent is aimed at that
        // package.
        share.shareWhatsApp("Selam")
        assertEquals("com.whatsapp", app.nextStartedActivity.`package`)

        // No Telegram app and no tg:// handler: the web link, then with no browser the share sheet
        val browser = ComponentName("com.browser", "com.browser.Main")
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        share.shareTelegram("Selam")
        // The web link carries an empty url parameter and the text.
        assertEquals("https://t.me/share/url?url=&text=Selam", app.nextStartedActivity.dataString)
        pm.removeActivity(browser)
        val sheet = ComponentName("android", "android.Chooser")
        pm.addActivityIfNotPresent(sheet)
        pm.addIntentFilterForActivity(sheet, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // With the browser gone the link cannot open either, so the plain share sheet is used,
        // titled for Telegram.
        share.shareTelegram("Selam")
        val fallback = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, fallback.action)
        assertEquals("Telegram ile Paylaş", fallback.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // Turns the activity check back off for the calls below.
        app.checkActivities(false)

        assertTrue(share.copyToClipboard("Kopya"))
        assertEquals("Kopya", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        share.openUrl("https://example.org/a")
        assertEquals(Intent.ACTION_VIEW, app.nextStartedActivity.action)
        // An empty URL starts nothing.
        share.openUrl("")
        assertNull(app.nextStartedActivity)
        // The download is queued once with DownloadManager, and a toast says it has started.
        share.downloadApk("https://files.example/app.apk")
        val queued = context.getSystemService(DownloadManager::class.java)!!.query(DownloadManager.Query())
        assertTrue(queued.moveToFirst())
        assertEquals("https://files.example/app.apk", queued.getString(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))
        assertEquals(1, queued.count)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("indirilmeye başladı"))
    }

    @Test
    fun compassSendsHeadingFromRotationVectorOrAccelerometerAndMagnetometer() {
        // With no compass sensors registered, the bridge reports the compass as unavailable.
        assertFalse((bridge(startApp().get(), "AndroidCompass") as MainActivity.AndroidCompassBridge).isAvailable())

        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // The activity is started again after the sensors exist, so its bridge finds them.
        val activity = startApp().get()
        val compass = bridge(activity, "AndroidCompass") as MainActivity.AndroidCompassBridge
        assertTrue(compass.isAvailable())
        val manager = context.getSystemService(SensorManager::class.java)!!
        fun send(type: Int, vararg values: Float) =
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(type), values).build())
        // Gravity straight down the z axis means the device lies flat; the magnetic field has a
        // horizontal part along x.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -40f)
        // East is 270° from the device's top; a third of the way there from north, smoothed
        assertEquals(328.5f, compass.getHeading(), 0.1f)
        // The same heading reaches the page through window.onAndroidHeading with one decimal.
        assertTrue(lastJs(activity)!!.contains("window.onAndroidHeading(328.5)"))
    }

    @Test
    fun rotationVectorMovesTheHeading() {
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        // Only the rotation vector sensor is present, and that alone makes the compass available.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val activity = startApp().get()
        val compass = bridge(activity, "AndroidCompass") as MainActivity.AndroidCompassBridge
        assertTrue(compass.isAvailable())
        // Turned 90° about the vertical axis
        val sensor = context.getSystemService(SensorManager::class.java)!!.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // The quaternion x, y, z, w = 0, 0, sin 45°, cos 45° is a 90° turn about z; the expected
        // heading matches the accelerometer case.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, 0.7071f, 0.7071f)).build())
        assertEquals(328.5f, compass.getHeading(), 0.1f)
        assertTrue(lastJs(activity)!!.contains("onAndroidHeading(328.5)"))
    }

    @Test
    fun textToSpeechSpeaksOnceReadyInTheAskedLanguage() {
        // Arabic is declared available so the engine can switch to it.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale("ar"))
        val activity = startApp().get()
        val tts = bridge(activity, "AndroidTTS") as MainActivity.AndroidTTSBridge
        // The engine the activity created, used below to play its init and progress callbacks.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Text made only of whitespace is refused.
        assertFalse(tts.speak("   ", "tr"))
        // text given before the engine is ready is spoken once it is
        assertFalse(tts.isAvailable())
        assertFalse(tts.speak("Bismillah", "tr"))
        // Once init succeeds, the text given before it is spoken.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts.isAvailable())
        assertEquals("Bismillah", engine.lastSpokenText)
        assertTrue(tts.speak("بسم الله", "ar"))
        assertEquals("بسم الله", engine.lastSpokenText)
        // The language code passed with the text sets the engine's language.
        assertEquals("ar", engine.currentLanguage.language)
        // the engine reports the utterance done to the page
        assertEquals("if(window.onAndroidTTSEnd) window.onAndroidTTSEnd('DUA_TTS');", lastJs(activity))
        engine.utteranceProgressListener.onStart("DUA_TTS")
        assertEquals("if(window.onAndroidTTSStart) window.onAndroidTTSStart('DUA_TTS');", lastJs(activity))
        // stop halts the engine.
        tts.stop()
        assertTrue(engine.isStopped)
    }

    @Test
    fun backAsksThePageThenGoesBackThenOffersExit() {
        val activity = startApp().get()
        val web = shadowOf(webViewOf(activity))
        // Each press makes the activity ask the page through window.handleAppBack(); the test then
        // answers as evaluateJavascript would, with the result as a JSON value.
        fun back(pageAnswer: String) {
            activity.onBackPressedDispatcher.onBackPressed()
            ShadowLooper.idleMainLooper()
            assertTrue(web.lastEvaluatedJavascript.contains("window.handleAppBack()"))
            web.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
            ShadowLooper.idleMainLooper()
        }
        // "true" means the page handled back itself: no history step and no dialog.
        back("true")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        web.setCanGoBack(true)
        // With history present and the page not handling back, the WebView goes back exactly once.
        back("false")
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        // A quoted "false" counts as false; with no history left the exit dialog shows, and its
        // positive button finishes the activity.
        back("\"false\"")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keysAndAppBridgeExit() {
        val activity = startApp().get()
        // The media play/pause key is consumed and forwarded to the page's togglePlayPause.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        assertTrue(lastJs(activity)!!.startsWith("if(typeof togglePlayPause==='function'){ togglePlayPause(); }"))
        // The back key takes the same handleAppBack path as the back dispatcher.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(lastJs(activity)!!.contains("handleAppBack"))

        val appBridge = bridge(activity, "AndroidApp") as MainActivity.AndroidAppBridge
        // exitApp only shows the confirm dialog, and the activity keeps running.
        appBridge.exitApp()
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertFalse(activity.isFinishing)
        // closeAppDirectly finishes the activity at once, with no dialog.
        appBridge.closeAppDirectly()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageGeolocationPromptAndFileChooser() {
        val activity = startApp().get()
        val webView = webViewOf(activity)
        val chrome = shadowOf(webView).webChromeClient
        answerPermissions(activity, true) // the launch's own request
        var answer: Pair<Boolean, Boolean>? = null
        // A page prompt makes the activity ask for fine location; the callback records allow and
        // retain.
        chrome.onGeolocationPermissionsShowPrompt("file://", GeolocationPermissions.Callback { _, allow, retain -> answer = allow to retain })
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        answerPermissions(activity, true)
        // Granting gives allow and retain as true; denying gives false for both.
        assertEquals(true to true, answer)
        chrome.onGeolocationPermissionsShowPrompt("file://", GeolocationPermissions.Callback { _, allow, retain -> answer = allow to retain })
        answerPermissions(activity, false)
        assertEquals(false to false, answer)

        var files: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            // createIntent supplies the intent the activity starts for the chooser.
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // true means the activity took the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { files = it }, params))
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        val photo = Uri.parse("content://media/photo/1")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(photo))
        // The picked Uri comes back as a one-element array.
        assertEquals(listOf(photo), files!!.toList())
    }
}
