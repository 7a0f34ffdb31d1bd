package com.alnenix.onboard

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1 update gate, J2 sign in, J3 resume: from MainActivity against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppFrameTest : AppTest() {
    @Test
    fun updateGateShowsWhileNewerVersionIsServedAndLeavesOnResumeWhenCurrent() {
        portal.after()
        val newer = Portal("--latest-code", "2", "--latest-name", "1.1.0", "--update-message", "Version 1.1.0 is required.")
        newer.before()
        launch()
        waitFor("Update required")
        compose.onNodeWithText("Version 1.1.0 is required.").assertExists()
        compose.onNodeWithText("Latest version: 1.1.0 (2)").assertExists()
        compose.onNodeWithText("Install").performClick()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("https://portal.example/downloads/onboard.apk", started.dataString)
        }
        val port = newer.base.substringAfterLast(':').trimEnd('/').toInt()
        newer.after()
        val current = Portal(port = port)
        current.before()
        try {
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor("Offer reference")
        } finally {
            current.after()
        }
    }

    private fun signIn(mobile: String) {
        launch()
        compose.onNodeWithText("Offer reference").performTextInput("OFR-1001")
        compose.onNodeWithText("Full name").performTextInput("Asha Verma")
        compose.onNodeWithText("Mobile number").performTextInput(mobile)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test
    fun signInReachesTheFirstStep() {
        signIn("9876543210")
        waitFor("Step 1 of 9 · Personal")
        assertEquals(40, storedToken().length)
    }

    @Test
    fun signInWithAnotherMobileStaysWithThePortalsMessage() {
        signIn("9000000000")
        waitFor("The mobile number does not match the offer.")
        compose.onNodeWithText("Offer reference").assertExists()
    }

    @Test
    fun storedTokenResumesAtItsStepWithTheDraft() {
        val token = portal.signIn()
        portal.advance(token, "pan")
        OnboardApi(portal.base).postAction("draft", token, mapOf("step" to "pan", "data" to "{\"pan\":\"ABCDE1234F\"}"))
        storeToken(token)
        launch()
        waitFor("Welcome back. Your unfinished details for this step have been restored.")
        compose.onNodeWithText("Step 3 of 9 · PAN").assertExists()
        compose.onNodeWithText("ABCDE1234F").assertExists()
    }

    @Test
    fun unknownTokenIsClearedAndSignInShown() {
        storeToken("0123456789abcdef0123456789abcdef01234567")
        launch()
        waitFor("Your session has ended. Sign in again.")
        compose.onNodeWithText("Offer reference").assertExists()
        assertEquals("", storedToken())
    }
}
