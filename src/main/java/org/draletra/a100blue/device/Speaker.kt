/*
 * Wraps one TextToSpeech engine whose init callback sets the ready flag and fills the language
 * list, and say, setLanguage and release all act on that engine until release clears it.
 */
package org.draletra.a100blue.device

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Text-to-speech wrapper. Speaks short phrases in the selected voice
 * language (e.g. "fr-FR"). Speaking is skipped until the engine reports
 * successful initialization.
 */
class Speaker(context: Context) {
    private var engine: TextToSpeech? = null
    private var ready = false
    var availableLanguages: List<Locale> = emptyList()
        private set

    init {
        engine = TextToSpeech(context.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                availableLanguages = try {
                    // Sorted by display name, and a null list from the engine becomes empty.
                    engine?.availableLanguages?.sortedBy { it.displayName }.orEmpty()
                } catch (_: Throwable) {
                    emptyList()
                }
            }
        }
    }

    fun setLanguage(tag: String) {
        // Blank tags are skipped, so the current language stays unchanged.
        if (tag.isBlank()) return
        try {
            engine?.language = Locale.forLanguageTag(tag)
        } catch (_: Throwable) {
        }
    }

    fun say(text: String) {
        if (!ready) return
        // QUEUE_FLUSH drops any phrase still queued or playing, so only the newest text is heard.
        engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "draletra")
    }

    fun release() {
        engine?.stop()
        engine?.shutdown()
        engine = null
        ready = false
    }
}
