/*
 * Speaks text with one shared text-to-speech engine, made on first use from the application
 * context.
 */
package com.ixrinia.student.v2.ui.service

import android.content.Context
import android.speech.tts.TextToSpeech

/** Speaks a message aloud with the system's text-to-speech. */
object VoiceSpeaker {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: String? = null

    fun speak(context: Context, text: String) {
        val engine = tts
        if (engine == null) {
            // Until the engine reports ready only the latest text waits in pending; QUEUE_FLUSH
            // cuts off anything still being spoken.
            pending = text
            tts = TextToSpeech(context.applicationContext) { status ->
                ready = status == TextToSpeech.SUCCESS
                pending?.let { if (ready) tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, it) }
                pending = null
            }
        } else if (ready) {
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
        } else {
            pending = text
        }
    }
}
