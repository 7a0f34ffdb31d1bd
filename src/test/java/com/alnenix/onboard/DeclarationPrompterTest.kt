/*
 * Exercises DeclarationPrompter's helpers without any Android setup: splitting text into lines,
 * picking key words, building a recognition grammar, and the line cursor that hear moves forward.
 */
package com.alnenix.onboard

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

/** How the declaration is cut into lines and followed while it is read aloud. */
class DeclarationPrompterTest {
    @Test
    fun splitMakesSentencesAndLines() {
        // Sentences end at ".", "!" or a line break, surrounding spaces are trimmed and empty
        // pieces are dropped, so blank input gives an empty list.
        assertEquals(
            listOf("I, Asha Verma, declare that my details are true.", "I accept the policy!", "Signed", "today"),
            DeclarationPrompter.split("  I, Asha Verma, declare that my details are true. I accept the policy!\n\nSigned\ntoday "),
        )
        assertEquals(emptyList<String>(), DeclarationPrompter.split(" \n "))
    }

    @Test
    fun keyWordsAndGrammarListenForTheLinesWords() {
        val line = "I accept the company's policy and the policy's rules, in full."
        assertEquals(listOf("accept", "company's", "policy", "policy's", "rules", "full"), DeclarationPrompter.keyWords(line))
        val grammar = JSONArray(DeclarationPrompter.grammar(line))
        assertEquals("i accept the company's policy and the policy's rules in full", grammar.getString(0))
        assertEquals("[unk]", grammar.getString(grammar.length() - 1))
        // The count of 8 fits one whole-line entry, the six key words above and "[unk]".
        assertEquals(8, grammar.length())
    }

    @Test
    fun hearAdvancesOnlyWhenTheCurrentLineIsDone() {
        val prompter = DeclarationPrompter(listOf("first line", "second line"))
        prompter.hear(0, "first", done = false)
        assertEquals(0, prompter.index)
        assertEquals("first", prompter.heard)
        // Text heard for a line other than the current one is ignored even when marked done.
        prompter.hear(1, "second line", done = true)
        assertEquals(0, prompter.index)
        prompter.hear(0, "first line", done = true)
        assertEquals(1, prompter.index)
        prompter.hear(1, "second line", done = true)
        assertEquals(2, prompter.index)
    }
}
