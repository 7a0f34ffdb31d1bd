/*
 * Fills in the personal, background, PAN and bank screens and checks that a draft is restored.
 * Each test starts at its own step. It ends when the step counter shows the next step, or when an
 * error keeps the current one. Uploads are proven by files appearing under the offer's folder in
 * portal.uploads. The draft test polls the portal's status through OnboardApi before relaunching.
 */
package com.alnenix.onboard

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4 personal, J5 drafts, J6 background, J7 PAN and J9 bank, from their screens against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class DetailStepsTest : AppTest() {
    @Test
    fun personalWithTwoFamilyMembersReachesBackground() {
        openAt("personal")
        type("Email", "asha@example.com")
        type("Date of birth (yyyy-mm-dd)", "1994-03-12")
        type("Marital status", "married")
        type("Father's name", "Ram Verma")
        type("Mother's name", "Sita Verma")
        // Each pass fills the member fields and taps add, so two entries are listed before the
        // form is submitted.
        for ((name, relation) in listOf("Vikram Verma" to "Spouse", "Anya Verma" to "Daughter")) {
            type("Member name", name)
            type("Relation", relation)
            tap("Add family member")
        }
        waitFor("Anya Verma (Daughter)")
        tap("Submit personal details")
        waitFor("Step 2 of 9")
    }

    private fun background(relieving: Boolean) {
        openAt("background")
        type("Highest qualification", "BSc")
        type("Last employer", "Acme Ltd")
        photograph("Photograph qualification certificate", "DEGREE CERTIFICATE", "BACHELOR OF SCIENCE")
        // The relieving letter is optional, so the same path must submit with or without it; the
        // callers check for its upload file either way.
        if (relieving) photograph("Photograph relieving letter (optional)", "RELIEVING LETTER", "ACME LTD")
        tap("Submit background")
        waitFor("Step 3 of 9")
        assertTrue(portal.uploads.resolve("OFR-1001/background_file").exists())
    }

    @Test
    fun backgroundWithBothPhotosMovesOn() {
        background(relieving = true)
        assertTrue(portal.uploads.resolve("OFR-1001/background_relieving_file").exists())
    }

    @Test
    fun backgroundWithoutTheRelievingPhotoMovesOn() {
        background(relieving = false)
        assertFalse(portal.uploads.resolve("OFR-1001/background_relieving_file").exists())
    }

    private fun pan(shown: String) {
        openAt("pan")
        type("PAN number", "ABCDE1234F")
        photograph("Photograph PAN card", "INCOME TAX DEPARTMENT", shown)
        tap("Submit PAN")
    }

    @Test
    fun panPhotoShowingTheTypedNumberMovesOn() {
        pan("ABCDE1234F")
        waitFor("Step 4 of 9")
    }

    @Test
    fun panPhotoShowingAnotherNumberStays() {
        pan("PQRST6589K")
        // Staying on the step is shown by the mismatch message together with the unchanged step 3
        // header.
        waitFor("The PAN on the photo does not match the number you typed.")
        compose.onNodeWithText("Step 3 of 9 · PAN").assertExists()
    }

    @Test
    fun bankMovesOn() {
        openAt("bank")
        type("Bank", "State Bank of India")
        type("Account number", "123456789012")
        // The IFSC is typed in lower case and the step must still move on.
        type("IFSC", "sbin0001234")
        photograph("Photograph cheque or passbook", "STATE BANK OF INDIA", "A/C 123456789012")
        tap("Submit bank details")
        waitFor("Step 6 of 9")
    }

    @Test
    fun draftTypedOnAStepIsRestoredForANewModel() {
        openAt("pan")
        type("PAN number", "ABCDE1234F")
        // Closing the scenario before the draft reaches the portal would leave nothing to restore,
        // hence the poll on the status answer.
        compose.waitUntil(10_000) { OnboardApi(portal.base).status(token).getJSONObject("draft").has("pan") }
        scenario.close()
        // A fresh launch after closing the scenario checks that the typed PAN shows up again with
        // the restore notice.
        launch()
        waitFor("Welcome back. Your unfinished details for this step have been restored.")
        compose.onNodeWithText("ABCDE1234F").assertExists()
    }
}
