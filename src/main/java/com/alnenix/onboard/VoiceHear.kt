/*
 * Captures 16 kHz mono microphone audio on a background thread, appending each block read to the
 * pcm file while feeding it to a recognizer for the prompter's current line. start opens the
 * microphone and launches the thread. stop clears the running flag, stops the recorder and waits
 * up to 3 s for the thread, which releases the recorder and closes the file itself. The loop
 * rebuilds the recognizer whenever prompter.index changes. After 6 s of loud audio with no words,
 * it switches from a per-line grammar to free recognition. Each new hypothesis is posted to the
 * prompter on the main thread.
 */
package com.alnenix.onboard

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sqrt
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

class VoiceHear(
    private val model: Model,
    private val prompter: DeclarationPrompter,
    private val pcm: File,
) {
    private var audio: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Volatile because stop writes it on the caller's thread while the loop thread reads it.
     */
    @Volatile private var running = false
    private val main = Handler(Looper.getMainLooper())
    private val lines = prompter.lines
    /**
     * Once false it never returns to true, so every later recognizer for this instance listens
     * without a grammar.
     */
    private var grammarOk = true

    @SuppressLint("MissingPermission")
    fun start(): String {
        // Returns an error message for the user, or an empty string once the thread has started.
        val rec = openMic() ?: return "The microphone could not be opened. Close other apps using it and try again."
        audio = rec
        running = true
        thread = Thread({
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(pcm)
                val recognizer = listen(rec, out)
                runCatching { recognizer.close() }
            } catch (e: Exception) {
                Log.e(TAG, "voice loop: ${e.message}", e)
            } finally {
                runCatching { rec.stop() }
                rec.release()
                // The file is flushed and closed last, after the recorder is released.
                runCatching { out?.flush(); out?.close() }
            }
        }, "OnboardVoice").also { it.start() }
        return ""
    }

    fun stop() {
        running = false
        runCatching { audio?.stop() }
        // Waits at most 3 s; the references are cleared even if the thread is still running.
        thread?.join(3000)
        thread = null
        audio = null
    }

    private fun listen(rec: AudioRecord, out: FileOutputStream): Recognizer {
        rec.startRecording()
        Log.i(TAG, "mic recording")
        var recognizer = openRecognizer(useGrammar = true, line = 0)
        var useGrammar = true
        val buf = ShortArray(2048)
        var lastLine = 0
        var partial = ""
        var lineLoudMs = 0L
        var lastSpeech = 0L
        var maxRms = 0.0
        var phraseHeard = false

        // The recognizer is closed here when the loop fails; after a normal return the caller
        // closes it.
        try {
            while (running) {
                val n = rec.read(buf, 0, buf.size)
                if (n <= 0) {
                    // A zero or error read ends the loop only after stop has cleared running;
                    // otherwise the read is retried.
                    if (!running) break
                    continue
                }
                writePcm(out, buf, n)
                val level = rms(buf, n)
                if (level > maxRms) maxRms = level
                val now = SystemClock.elapsedRealtime()
                if (level >= SPEECH_RMS) {
                    // Counts the duration of loud blocks: a full 2,048-sample block adds 128 ms at
                    // 16 kHz.
                    lineLoudMs += n * 1000L / SAMPLE_RATE
                    lastSpeech = now
                    prompter.noteSpeech()
                }

                val line = prompter.index
                // Outside the prompter's line range the audio is still written, but nothing is
                // recognized.
                if (line < 0 || line >= lines.size) continue

                // A new line gets a fresh recognizer and cleared counters, so earlier words and
                // loudness don't count toward it.
                if (line != lastLine) {
                    runCatching { recognizer.close() }
                    recognizer = openRecognizer(useGrammar, line)
                    lastLine = line
                    partial = ""
                    lineLoudMs = 0L
                    phraseHeard = false
                }

                // True means the utterance was finalized, so the text comes from result under
                // "text"; otherwise it comes from partialResult under "partial".
                val finalPiece = recognizer.acceptWaveForm(buf, n)
                val heard = jsonText(
                    if (finalPiece) recognizer.result else recognizer.partialResult,
                    if (finalPiece) "text" else "partial",
                )
                if (heard.isNotBlank()) phraseHeard = true

                if (useGrammar && !phraseHeard && lineLoudMs > 6000L && heard.isBlank()) {
                    Log.w(TAG, "no words from guided recognition, listening freely")
                    grammarOk = false
                    runCatching { recognizer.close() }
                    recognizer = openRecognizer(useGrammar = false, line = line)
                    useGrammar = false
                    partial = ""
                    continue
                }

                // Only non-blank hypotheses that differ from the last one posted are sent on.
                if (heard.isBlank() || heard == partial) continue
                // Each key word requires 220 ms of loud audio, with a 350 ms floor. Four key words
                // need 880 ms, while one key word, or none, needs 350 ms.
                val needLoud = (keyCount(lines[line]) * 220L).coerceAtLeast(350L)
                // Acceptance also requires speech within the last 1.6 s.
                val done = lineLoudMs >= needLoud && now - lastSpeech < 1600L
                Log.i(TAG, "heard line=${line + 1} accept=$done loud=${lineLoudMs}ms $heard")
                main.post { prompter.hear(line, heard, done) }
                partial = heard
            }
        } catch (e: Exception) {
            runCatching { recognizer.close() }
            throw e
        }

        Log.i(TAG, "mic stopped maxRms=$maxRms")
        return recognizer
    }

    private fun openRecognizer(useGrammar: Boolean, line: Int): Recognizer {
        // A grammar that the constructor rejects sets grammarOk to false, so later calls skip
        // straight to free recognition.
        if (useGrammar && grammarOk && line in lines.indices) {
            try {
                return Recognizer(model, SAMPLE_RATE.toFloat(), DeclarationPrompter.grammar(lines[line]))
            } catch (e: Exception) {
                Log.w(TAG, "grammar rejected", e)
                grammarOk = false
            }
        }
        return Recognizer(model, SAMPLE_RATE.toFloat())
    }

    private fun keyCount(line: String): Int =
        DeclarationPrompter.keyWords(line).size.coerceAtLeast(1)

    @SuppressLint("MissingPermission")
    private fun openMic(): AudioRecord? {
        // The buffer is the platform minimum raised to at least 8,192 bytes, then doubled: a
        // reported 1,280 bytes becomes 16,384.
        val minSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(8192)
        val size = minSize shl 1
        // The voice-recognition source is tried before the plain microphone; a recorder that fails
        // to initialize is released before the next source is tried.
        for (source in intArrayOf(MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)) {
            val rec = AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            if (rec.state == AudioRecord.STATE_INITIALIZED) {
                Log.i(TAG, "mic source=$source")
                return rec
            }
            rec.release()
        }
        return null
    }

    /**
     * Writes the same little-endian 16-bit layout that VideoWithVoice.readPcm decodes.
     */
    private fun writePcm(out: FileOutputStream, buf: ShortArray, n: Int) {
        val bytes = ByteArray(n shl 1)
        var i = 0
        for (j in 0 until n) {
            val s = buf[j].toInt()
            bytes[i++] = (s and 0xff).toByte()
            bytes[i++] = ((s shr 8) and 0xff).toByte()
        }
        out.write(bytes)
    }

    /**
     * The caller only passes n > 0, so the division is never by zero. SPEECH_RMS is compared on
     * the raw 16-bit sample scale.
     */
    private fun rms(buf: ShortArray, n: Int): Double {
        var sum = 0.0
        for (i in 0 until n) {
            val s = buf[i].toDouble()
            sum += s * s
        }
        return sqrt(sum / n)
    }

    private fun jsonText(json: String, key: String): String =
        try { JSONObject(json).optString(key).trim() } catch (_: Exception) { "" }

    companion object {
        private const val TAG = "OnboardSpeech"
        private const val SPEECH_RMS = 280.0
        const val SAMPLE_RATE = 16_000
    }
}
