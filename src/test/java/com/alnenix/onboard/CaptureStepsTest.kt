/*
 * Drives the identity, PAN capture and selfie-and-signature screens end to end through helpers
 * inherited from AppTest, which provide openAt, type, tap, photograph, answerCamera and waitFor
 * along with the shared model, scenario and portal. Each test opens the app at one step and feeds
 * camera results built from drawn text lines or images. It then waits for the step counter, a
 * message or an uploaded file as proof. Dialogs, toasts and started activities are read through
 * Robolectric shadows once the main looper has run.
 */
package com.alnenix.onboard

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.graphics.Color
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** J8 identity, J10 the capture gate and J11 selfie and signature, from their screens. */
@RunWith(RobolectricTestRunner::class)
class CaptureStepsTest : AppTest() {
    /**
     * Text lines for a drawn card front; the last line is the same number that identityFront
     * types, so a front built from these lines matches the typed value.
     */
    private val front = arrayOf("GOVERNMENT OF INDIA", "Asha Verma", "DOB 12/03/1994 FEMALE", "2345 6890 1234")
    private val back = arrayOf("UNIQUE IDENTIFICATION AUTHORITY", "Address: 12 MG Road", "Bengaluru 560001")

    /**
     * Every identity test types the same number first, so only the photographed lines decide
     * whether the front is accepted.
     */
    private fun identityFront(vararg lines: String, shows: String) {
        openAt("identity")
        type("ID number", "2345 6890 1234")
        photograph("Photograph front", *lines, shows = shows)
    }

    @Test
    fun identityFrontAndBackAreAcceptedAndSubmitted() {
        identityFront(*front, shows = "✓ The front side is verified.")
        photograph("Photograph back", *back, shows = "✓ The back side is verified.")
        tap("Submit identity document")
        waitFor("Step 5 of 9")
    }

    @Test
    fun aBackPhotoOfTheFrontAgainIsRefused() {
        identityFront(*front, shows = "✓ The front side is verified.")
        // Reusing the front lines for the back makes both sides read alike, which must give the
        // same-side refusal instead of a verified back.
        photograph("Photograph back", *front, shows = CardScan.SAME_SIDE)
    }

    @Test
    fun aFrontShowingAnotherNumberIsRefused() {
        identityFront("GOVERNMENT OF INDIA", "Asha Verma", "9845 3312 6650",
            shows = "The number on the front side does not match what you typed.")
    }

    @Test
    fun aRejectedCaptureOffersRetakeWhichAsksTheCameraAgain() {
        openAt("pan")
        tap("Photograph PAN card")
        answerCamera { photo(it) { drawColor(Color.rgb(25, 25, 25)) } }
        // The safe call gives null until a dialog exists, and comparing with true turns that into
        // false so the wait goes on.
        awaitIdle(model) { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() == "Please retake the photo" } == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.startsWith("The photo is too dark."))
        // Pressing the positive button must start a new activity for result, which is how asking
        // the camera again is observed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        scenario.onActivity { assertNotNull(shadowOf(it).nextStartedActivityForResult) }
    }

    @Test
    fun anInterruptedCameraPermissionRequestStartsNoCapture() {
        openAt("pan")
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).denyPermissions(Manifest.permission.CAMERA)
        tap("Photograph PAN card")
        scenario.onActivity { activity ->
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, emptyArray(), IntArray(0))
            // The sequence keeps taking queued started activities until none is left, and toList
            // drains it so every one is checked for the capture action.
            val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }
            assertFalse(MediaStore.ACTION_IMAGE_CAPTURE in started.toList())
        }
        assertEquals("Camera and microphone permissions are required.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun selfieAndSignatureAreSubmitted() {
        openAt("photo")
        tap("Take selfie")
        answerCamera { selfie(it) }
        // Version 1 means exactly one accepted selfie; the signature is photographed only after
        // that.
        compose.waitUntil(30_000) { model.selfieVersion == 1 }
        tap("Photograph signature")
        answerCamera { signature(it) }
        compose.waitUntil(30_000) { model.signatureVersion == 1 }
        assertEquals("", model.signatureMsg)
        tap("Submit photo and signature")
        waitFor("Step 7 of 9")
        assertTrue(portal.uploads.resolve("OFR-1001/photo_signature_file").exists())
    }
}
