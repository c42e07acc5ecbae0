/*
 * Speaks one text at a time: each call shuts down the previous engine and creates a new one. Once
 * the new engine initialises, it sets the language and a progress listener, then queues the text
 * and reports the outcome through done.
 */
package com.evletra.docscanner

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** Reads text aloud with the system's TextToSpeech. */
object Speech {
    /**
     * Shared by all calls: each speak replaces it, and stop only interrupts what it is saying.
     */
    private var tts: TextToSpeech? = null

    /** [done] gets true once the text is spoken, false on error. */
    fun speak(context: Context, text: String, locale: String, done: (Boolean) -> Unit) {
        tts?.shutdown()
        tts = TextToSpeech(context.applicationContext) { status ->
            val engine = tts
            if (status != TextToSpeech.SUCCESS || engine == null) return@TextToSpeech done(false)
            engine.language = Locale.forLanguageTag(locale)
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) = done(true)
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = done(false)
            })
            // QUEUE_FLUSH drops anything still queued, and done gets false if the text could not
            // be queued.
            if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "snapdoc") != TextToSpeech.SUCCESS) done(false)
        }
    }

    fun stop() { tts?.stop() }
}
