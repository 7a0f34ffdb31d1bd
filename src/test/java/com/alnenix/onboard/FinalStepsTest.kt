/*
 * Covers the last screens: screening answers, reading the policy to the end, the declaration video
 * recorder, GPS capture with an address lookup, and the OTP-checked finish. HostGeocoder replaces
 * Geocoder under Robolectric so the address line is known in advance. The location helper sets the
 * providers and injects a reading before a capture is tapped. The finish tests first record a
 * video through recordVideo and send an OTP, whose value is read back from the portal's log.
 */
package com.alnenix.onboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The host's geocoder: every Geocoder answers the address the test gives. */
@Implements(Geocoder::class)
class HostGeocoder {
    /**
     * Reporting the geocoder as present lets code that checks isPresent go on to ask for an
     * address.
     */
    companion object {
        @JvmStatic @Implementation
        fun isPresent() = true
    }

    /**
     * The coordinates and maxResults are ignored; every query answers one address with this single
     * line.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.US).apply { setAddressLine(0, "12 MG Road, Bengaluru 560001") })
}

/** J12 screening, J13 policy, J14 video, J15 GPS, J16 OTP and J17 finish, from their screens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostGeocoder::class])
class FinalStepsTest : AppTest() {
    private fun screening(answers: List<String>) {
        openAt("screening")
        // The i-th node carrying the answer text is taken for the i-th question, which assumes
        // each question shows one button per answer in question order; scrolling first brings it
        // on screen.
        answers.forEachIndexed { i, answer -> compose.onAllNodesWithText(answer)[i].performScrollTo().performClick() }
        tap("Submit screening")
    }

    @Test
    fun screeningWithNoFlaggedAnswerMovesOn() {
        screening(List(5) { "No" })
        waitFor("Step 8 of 9")
    }

    @Test
    fun aFlaggedAnswerWithoutConfessionStays() {
        // Only the first question is answered yes and no confession is typed, so the submit must
        // be refused.
        screening(listOf("Yes", "No", "No", "No", "No"))
        waitFor("Explain every answer marked yes before you continue.")
        compose.onNodeWithText("Step 7 of 9 · Screening").assertExists()
    }

    @Test
    fun policyIsReadToTheEndAndAccepted() {
        openAt("policy")
        waitFor("Page 1 of 3")
        compose.onNodeWithText("Accept policy").assertIsNotEnabled()
        // Index 2 is the third and last of the three pages counted above; reaching it is what
        // enables Accept.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        // assertIsEnabled throws while the button is disabled, so runCatching turns it into a poll
        // that waits up to 30 seconds.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithText("Accept policy").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Clause 1 of 3").assertExists()
        tap("Accept policy")
        waitFor("Step 9 of 9")
    }

    @Test
    fun aFailedPolicyDownloadShowsTheError() {
        openAt("policy")
        waitFor("Page 1 of 3")
        // Stopping the portal process makes the next PDF request fail, and loadPolicyPdf is called
        // again on the activity's thread.
        portal.after()
        scenario.onActivity { model.loadPolicyPdf() }
        waitFor("The policy PDF could not be loaded. Check the internet and try again.")
        compose.onNodeWithText("Retry").assertExists()
    }

    @Test
    fun videoRecorderShowsTheFirstLineAndTheCameraMessage() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val declaration = "I declare that my details are true. I accept the policy."
        // The recorder is started alone with a two-sentence declaration; the test expects its
        // first sentence and the camera error message.
        ActivityScenario.launch<VideoRecordActivity>(VideoRecordActivity.intent(context, declaration, File(context.cacheDir, "take.mp4")))
        waitFor("I declare that my details are true.")
        waitFor("The camera could not be opened. Close other camera apps and try again.")
    }

    private fun recordVideo() {
        tap("Record declaration video")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // The output path comes back in the request intent; writing 4096 bytes there, with
            // values wrapping every 256, gives the app a non-empty file before the OK result is
            // delivered.
            File(request.intent.getStringExtra(VideoRecordActivity.EXTRA_OUTPUT)!!).writeBytes(ByteArray(4096) { it.toByte() })
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        }
        waitFor("✓ Declaration video recorded")
    }

    /** The device's location: on or off, and a fix that is mock or not. */
    private fun location(enabled: Boolean, mock: Boolean = false) {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Fine location is granted so the capture is not stopped by a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        // GPS and network providers are switched together, so turning location off leaves no
        // provider to answer.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled)
        if (enabled) manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // An accuracy of 8 metres and the current time make a fresh, precise reading; only
            // isMock differs between the mock and real cases.
            latitude = 12.9716; longitude = 77.5946; accuracy = 8f; time = System.currentTimeMillis(); isMock = mock
        })
    }

    @Test
    fun aSimulatedFixGivesTheSnapshot() {
        openAt("accept")
        location(enabled = true)
        tap("Capture GPS location")
        // The reading's 12.9716 and 77.5946 are shown with six decimals, as 12.971600 and
        // 77.594600.
        waitFor("Latitude 12.971600, longitude 77.594600")
        compose.onNodeWithText("12 MG Road, Bengaluru 560001").assertExists()
    }

    @Test
    fun aMockFixIsRefusedAndLocationOffIsTold() {
        openAt("accept")
        location(enabled = true, mock = true)
        tap("Capture GPS location")
        waitFor("Mock or fake GPS location is not permitted.")
        // After the mock refusal, location is switched off so the second attempt must report it;
        // geoSnapshot stays null because neither attempt was accepted.
        location(enabled = false)
        tap("Capture GPS location")
        waitFor("Turn on Device Location / GPS in phone settings, then tap Capture GPS Location.")
        assertEquals(null, model.geoSnapshot)
    }

    @Test
    fun finishWithTheSentOtpReachesTheDoneScreen() {
        openAt("accept")
        location(enabled = true)
        recordVideo()
        tap("Send OTP")
        waitFor("An OTP was sent to your mobile number.")
        type("OTP", portal.otp())
        tap("Submit declaration")
        waitFor("Onboarding complete. Welcome aboard, Asha Verma.")
        compose.onNodeWithText("Latitude 12.971600, longitude 77.594600").assertExists()
        assertTrue(portal.uploads.resolve("OFR-1001/finish_file").exists())
        // An empty stored token after finishing shows the session is no longer kept.
        assertEquals("", storedToken())
    }

    @Test
    fun finishWithAWrongOtpStays() {
        openAt("accept")
        location(enabled = true)
        recordVideo()
        tap("Send OTP")
        waitFor("An OTP was sent to your mobile number.")
        // Types 000000 unless that happens to be the sent OTP, and 111111 in that case, so the
        // typed code always differs from the sent one.
        type("OTP", "000000".takeIf { it != portal.otp() } ?: "111111")
        tap("Submit declaration")
        waitFor("The OTP is not correct.")
        assertFalse(portal.uploads.resolve("OFR-1001/finish_file").exists())
    }

    @Test
    fun finishWithoutAVideoAsksForIt() {
        openAt("accept")
        location(enabled = true)
        // No video is recorded here, so even with an OTP typed the submit must ask for the video.
        type("OTP", "123456")
        tap("Submit declaration")
        waitFor("Record the declaration video first.")
    }
}
