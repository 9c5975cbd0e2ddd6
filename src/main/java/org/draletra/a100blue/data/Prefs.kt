package org.draletra.a100blue.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Thin wrapper over [SharedPreferences] for the app's settings.
 */
class Prefs(context: Context) {

    /**
     * All setters use apply(), which writes asynchronously and reports no failure.
     */
    private val sp = context.getSharedPreferences("draletra", Context.MODE_PRIVATE)

    /** Sample size, kept within 1..99. */
    var sampleSize: Int
        get() = sp.getInt(KEY_SAMPLE_SIZE, 1).coerceIn(1, 99)
        set(v) = sp.edit().putInt(KEY_SAMPLE_SIZE, v.coerceIn(1, 99)).apply()

    /** Whether the result is spoken aloud. */
    var speakEnabled: Boolean
        get() = sp.getBoolean(KEY_SPEAK, false)
        set(v) = sp.edit().putBoolean(KEY_SPEAK, v).apply()

    /** Speech language; empty when unset. */
    var speechLanguage: String
        get() = sp.getString(KEY_SPEECH_LANG, "") ?: ""
        set(v) = sp.edit().putString(KEY_SPEECH_LANG, v).apply()

    /** Whether location is recorded with each reading. */
    var trackLocation: Boolean
        get() = sp.getBoolean(KEY_TRACK_LOCATION, false)
        set(v) = sp.edit().putBoolean(KEY_TRACK_LOCATION, v).apply()

    /**
     * These strings are the stored keys. Renaming one makes previously saved values unreadable
     * under it.
     */
    private companion object {
        const val KEY_SAMPLE_SIZE = "sample_size"
        const val KEY_SPEAK = "speak"
        const val KEY_SPEECH_LANG = "speech_lang"
        const val KEY_TRACK_LOCATION = "track_location"
    }
}
