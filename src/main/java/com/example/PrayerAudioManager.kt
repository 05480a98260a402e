package com.example

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.PowerManager
import android.util.Log
import org.json.JSONObject

/**
 * Utility object to control playback of local adhan (ezan) MP3 files from AssetManager.
 * ezan.mp3 is the default, and Alafasy Dua is chosen if configured.
 */
object PrayerAudioManager {
    private const val TAG = "PrayerAudioManager"
    /**
     * Single shared player and wake lock; only one ezan plays at a time and a new call stops the
     * previous one.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null

    private var isPlaying: Boolean = false

    fun isPlaying(): Boolean = isPlaying

    /**
     * Plays the ezan audio from assets.
     * @param context Application or Service context.
     * @param vakit Namaz vakit ID (e.g. "sabah", "ogle", "ikindi", "aksam", "yatsi").
     * @param soundChoice Choice of ezan: "2" (Sabah ezanı), "3" (Alafasy Dua), anything else the default ezan.
     *                    When null, the choice is read from the saved settings.
     * @param volume Audio player volume (0.0 - 1.0).
     * @param onComplete Callback invoked when playback completes.
     */
    fun playEzan(
        context: Context,
        vakit: String,
        soundChoice: String? = null,
        volume: Float = 0.8f,
        onComplete: (() -> Unit)? = null
    ) {
        // Stopping first releases any earlier player and wake lock before they are reassigned.
        stopEzan()
        try {
            // Acquire PowerManager WakeLock to keep CPU running during playback
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KuranKerim:PrayerAudioWakeLock")
            // The timeout bounds the lock even if completion or stopEzan is never called.
            wakeLock?.acquire(5 * 60 * 1000L) // Hold lock for max 5 minutes

            // Choose ezan based on selection, defaulting to ezan.mp3
            val effectiveChoice = soundChoice ?: try {
                val prefs = context.getSharedPreferences("prayer_alarm_prefs", Context.MODE_PRIVATE)
                val dataStr = prefs.getString("alarms_data", null)
                if (dataStr != null) {
                    val root = JSONObject(dataStr)
                    val settings = root.optJSONObject("settings")
                    if (settings != null) {
                        // Null here lets the sabah default and the plain default below apply when
                        // no choice is saved.
                        settings.optString(vakit, null)
                    } else null
                } else null
            } catch (e: Exception) { null }

            val candidates = mutableListOf<String>()
            
            // If it's "3" or if the choice contains alafasy/dua, try Alafasy first.
            if (effectiveChoice == "3" || effectiveChoice?.contains("alafasy", ignoreCase = true) == true || effectiveChoice?.contains("dua", ignoreCase = true) == true) {
                // Each name is tried with single and double spaces and under both asset roots;
                // ezan.mp3 is the last resort.
                candidates.add("audio/Alafasy EZAN - EZAN DUASI.mp3")
                candidates.add("audio/Alafasy  EZAN - EZAN DUASI.mp3")
                candidates.add("public/audio/Alafasy EZAN - EZAN DUASI.mp3")
                candidates.add("public/audio/Alafasy  EZAN - EZAN DUASI.mp3")
                candidates.add("audio/ezan.mp3")
            } else if (effectiveChoice == "2" || (effectiveChoice == null && vakit.equals("sabah", ignoreCase = true))) {
                // Sabah Ezanı
                candidates.add("audio/Ezan SABAH.mp3")
                candidates.add("audio/Ezan  SABAH.mp3")
                candidates.add("public/audio/Ezan SABAH.mp3")
                candidates.add("public/audio/Ezan  SABAH.mp3")
                candidates.add("audio/ezan.mp3") // fallback
            } else {
                // Varsayılan (ezan.mp3)
                candidates.add("audio/ezan.mp3")
                candidates.add("public/audio/ezan.mp3")
            }

            // Assets must be stored uncompressed for openFd to succeed; a compressed file throws
            // and the next candidate is tried.
            var afd: AssetFileDescriptor? = null
            var chosenPath: String? = null

            // Try each candidate and open first one that exists
            for (path in candidates) {
                try {
                    afd = context.assets.openFd(path)
                    chosenPath = path
                    break
                } catch (e: Exception) {
                    // File doesn't exist or couldn't open, try next candidate
                }
            }

            // Every early exit still releases the wake lock and calls onComplete so callers like
            // the foreground service can finish.
            if (afd == null) {
                Log.e(TAG, "Could not open any ezan audio asset for $vakit, candidates: $candidates")
                releaseWakeLock()
                onComplete?.invoke()
                return
            }

            // Initialize and prepare MediaPlayer
            val player = MediaPlayer()
            // Published at once so that stopEzan in the catch below releases it when a later step
            // throws.
            mediaPlayer = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_ALARM) // Use ALARM stream so volume isn't controlled by media
                    .build()
            )

            // The data source keeps its own descriptor, so ours is closed right after, also when
            // setDataSource throws.
            afd.use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }

            // Map volume 0..1 to (vol, vol) format, clamped to 0.05..1.0
            val coercedVol = volume.coerceIn(0.05f, 1.0f)
            player.setVolume(coercedVol, coercedVol)

            player.setOnCompletionListener {
                Log.d(TAG, "Ezan playback completed for $vakit ($chosenPath)")
                // stopEzan releases this player from inside its own callback and then clears the
                // shared reference.
                stopEzan()
                onComplete?.invoke()
            }

            player.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "MediaPlayer error: $what, extra: $extra")
                stopEzan()
                onComplete?.invoke()
                // Returning true marks the error handled so the completion listener is not also
                // invoked.
                true
            }

            // prepare() is synchronous and blocks the caller until the file is ready.
            player.prepare()
            player.start()
            isPlaying = true
            Log.d(TAG, "Ezan playback started: $chosenPath for $vakit (choice: $effectiveChoice) at volume $volume")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to play ezan", e)
            stopEzan()
            onComplete?.invoke()
        }
    }

    /**
     * Overload that reads the sound choice from the saved settings.
     */
    fun playEzan(context: Context, vakit: String, volume: Float, onComplete: (() -> Unit)?) {
        playEzan(context, vakit, null, volume, onComplete)
    }

    fun stopEzan() {
        try {
            val mp = mediaPlayer
            if (mp != null) {
                // isPlaying itself can throw on a released player, which the catch absorbs while
                // finally still clears state.
                if (mp.isPlaying) {
                    mp.stop()
                }
                mp.reset()
                mp.release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping MediaPlayer", e)
        } finally {
            mediaPlayer = null
            isPlaying = false
            releaseWakeLock()
        }
    }

    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error releasing wakeLock", e)
        } finally {
            wakeLock = null
        }
    }
}
