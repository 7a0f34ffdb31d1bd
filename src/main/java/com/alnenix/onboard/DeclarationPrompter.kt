package com.alnenix.onboard

import android.os.SystemClock
import org.json.JSONArray

/**
 * The declaration read aloud one line at a time: [split] makes the lines, [keyWords] and [grammar]
 * tell the recognizer what to listen for, and an instance follows the line being read.
 */
class DeclarationPrompter(val lines: List<String>) {
    /** The line being read; lines.size once every line was heard. */
    @Volatile var index = 0
        private set

    /** elapsedRealtime of the last loud audio; 0 before any. */
    @Volatile var lastSpeechAt = 0L
        private set

    /** What the recognizer last heard of the current line. */
    var heard = ""
        private set

    fun noteSpeech() {
        lastSpeechAt = SystemClock.elapsedRealtime()
    }

    /** A result for [line]: kept while it is the current line, and the next line follows once [done]. */
    fun hear(line: Int, heard: String, done: Boolean) {
        if (line != index) return
        this.heard = if (done) "" else heard
        if (done) index++
    }

    companion object {
        private val FILLER = setOf(
            "the", "and", "that", "this", "with", "for", "are", "was", "were", "from", "have", "has",
            "had", "will", "shall", "any", "all", "not", "but", "its", "our", "you", "your",
        )

        /** Sentences (ended by . ! ? or ;) and lines of [declaration], trimmed, blanks dropped. */
        fun split(declaration: String): List<String> =
            declaration.split(Regex("(?<=[.!?;])\\s+|\\s*\\n\\s*")).map { it.trim() }.filter { it.isNotEmpty() }

        /** The words of [line] worth listening for: three letters or more, no filler, once each. */
        fun keyWords(line: String): List<String> =
            words(line).filter { it.length >= 3 && it !in FILLER }.distinct()

        /** A recognizer grammar (JSON array): the whole line, its key words, and "[unk]". */
        fun grammar(line: String): String =
            JSONArray(listOf(words(line).joinToString(" ")) + keyWords(line) + "[unk]").toString()

        private fun words(line: String): List<String> =
            Regex("[a-z]+(?:'[a-z]+)?").findAll(line.lowercase()).map { it.value }.toList()
    }
}
