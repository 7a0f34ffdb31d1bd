/*
 * Checks CardScan's text comparison and how submitDocument handles a photographed document. The
 * document files are drawn by the document helper, and the upload function always answers ok. Any
 * refusal therefore has to come from submitDocument itself.
 */
package com.alnenix.onboard

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The document rules the PAN and identity steps rest on. */
@RunWith(RobolectricTestRunner::class)
class CardScanTest {
    private val dir = File(System.getProperty("java.io.tmpdir")!!).resolve("cardscan").apply { mkdirs() }

    @Test
    fun matchesComparesInTheTypedValuesCharacterClass() {
        assertEquals("12345678", CardScan.compact("1234 5678 ab", digitsOnly = true))
        // In letter mode the value is upper-cased and only letters and digits are kept, so
        // "abcde-1234 f" becomes "ABCDE1234F".
        assertEquals("ABCDE1234F", CardScan.compact("abcde-1234 f", digitsOnly = false))
        assertTrue(CardScan.matches("Aadhaar 1234 5678 9012", "123456789012", digitsOnly = true))
        assertTrue(CardScan.matches("PAN: abcde1234f", "ABCDE1234F", digitsOnly = false))
        assertFalse(CardScan.matches("PAN: ABCDE1234F", "ABCDE1234G", digitsOnly = false))
        // Both sides compact to "P1" under the rule above, yet no match is expected, so matching
        // is stricter than comparing compacted strings.
        assertFalse(CardScan.matches("P 1", "P1", digitsOnly = false))
        assertTrue(CardScan.matches("CODE A1B2", "a1b2", digitsOnly = false))
    }

    @Test
    fun anUnreadablePhotoIsToldApartFromAMismatch() = runBlocking(Dispatchers.IO) {
        val upload = { _: String, _: File -> JSONObject().put("ok", true) }
        val blank = document(dir.resolve("blank.jpg"))
        val other = document(dir.resolve("other.jpg"), "INCOME TAX DEPARTMENT", "PQRST6589K")
        // A file with no drawn text gives the unreadable-photo message, not the mismatch text the
        // caller passed in.
        assertEquals("The photo could not be read. Photograph the full document in clear light.",
            submitDocument(blank, "ABCDE1234F", false, "mismatch", upload).getString("message"))
        assertEquals("mismatch", submitDocument(other, "ABCDE1234F", false, "mismatch", upload).getString("message"))
        // Once the photo shows the typed number, the answer of the upload function comes back as
        // the result.
        assertTrue(submitDocument(other, "PQRST6589K", false, "mismatch", upload).getBoolean("ok"))
    }
}
