/*
 * Exercises the image rules directly on files written to a temp folder. These are PhotoQuality's
 * thresholds, SelfieCheck's face detection, SignatureClean's cut-out, CardScan's back-side text
 * rules and its same-photo comparison. The images come from the photo, document, selfie and
 * signature drawing helpers. Each case sets one property, such as a flat gray level, a white patch
 * or lost detail, and checks the reason text it leads to.
 */
package com.alnenix.onboard

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind the capture gate, the selfie, the signature and the identity sides. */
@RunWith(RobolectricTestRunner::class)
class PhotoRulesTest {
    private val dir = File(System.getProperty("java.io.tmpdir")!!).resolve("photos").apply { mkdirs() }
    private fun file(name: String) = dir.resolve(name)
    /**
     * Every quality case here uses the non-portrait rules and keeps only the reason text.
     */
    private fun reason(file: File) = PhotoQuality.check(file, portrait = false).reason

    @Test
    fun photoQualityRefusesSmallDarkBrightGlaringAndBlurredPhotos() {
        // A 600 by 400 document is refused on size, and the message carries the measured
        // dimensions.
        assertTrue(reason(document(file("small.jpg"), "PAN", width = 600, height = 400)).startsWith("Photo resolution is too low (600x400)."))
        // Flat fills of 30 here and 240 below, per channel, sit at the dark and bright ends.
        assertTrue(reason(photo(file("dark.jpg")) { drawColor(Color.rgb(30, 30, 30)) }).startsWith("The photo is too dark."))
        assertTrue(reason(photo(file("bright.jpg")) { drawColor(Color.rgb(240, 240, 240)) }).startsWith("The photo is too bright"))
        val glare = photo(file("glare.jpg")) {
            drawColor(Color.rgb(140, 140, 140))
            // A white block over a mid-gray background of 140 is the glare case.
            drawRect(0f, 0f, 700f, 860f, Paint().apply { color = Color.WHITE })
        }
        assertTrue(reason(glare).startsWith("There is strong glare"))
        val sharp = document(file("sharp.jpg"), "INCOME TAX DEPARTMENT", "ABCDE1234F", "Asha Verma")
        assertEquals(QualityResult(true, ""), PhotoQuality.check(sharp, portrait = false))
        // Shrinking the accepted photo to 160 by 107 and enlarging it back to 1280 by 860 keeps
        // its layout but loses fine detail, which must be refused as blur.
        val small = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(sharp.absolutePath), 160, 107, true)
        val blurred = file("blurred.jpg").apply {
            outputStream().use { Bitmap.createScaledBitmap(small, 1280, 860, true).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
        assertTrue(reason(blurred).startsWith("The photo is blur"))
    }

    @Test
    fun selfieNeedsAFace() = runBlocking(Dispatchers.IO) {
        assertEquals(QualityResult(true, ""), SelfieCheck.check(selfie(file("selfie.jpg"))))
        // A drawn text document has no face, so the selfie check returns its guidance text.
        assertEquals("No face was found. Hold the phone at eye level, face the light and keep your full face in the frame.",
            SelfieCheck.check(document(file("wall.jpg"), "NOTICE BOARD")).reason)
    }

    @Test
    fun signatureIsCutOutOnTransparencyAndABlankPageIsRefused() {
        val result = SignatureClean.process(signature(file("sign.jpg")), file("sign.png"))
        assertEquals("", result.problem)
        val png = BitmapFactory.decodeFile(result.file!!.absolutePath)
        // The top-left pixel must be fully transparent and at least one pixel on the middle row
        // fully opaque, so paper is removed and ink is kept.
        assertEquals(0, Color.alpha(png.getPixel(0, 0)))
        assertTrue((0 until png.width).any { x -> Color.alpha(png.getPixel(x, png.height / 2)) == 255 })
        // A 1200 by 800 page of even light gray has no ink, so no file is written and the problem
        // text explains why.
        val blank = SignatureClean.process(photo(file("blank.jpg"), 1200, 800) { drawColor(Color.rgb(236, 236, 232)) }, file("blank.png"))
        assertEquals(null, blank.file)
        assertTrue(blank.problem.startsWith("No clear signature was found."))
    }

    @Test
    fun backProblemTellsWhatIsWrongWithTheSecondSide() {
        val front = "GOVERNMENT OF INDIA Asha Verma 2345 6890 1234"
        // Here the typed number is passed and the back reads only a short fragment, which counts
        // as unreadable.
        assertEquals("The back side could not be read. Photograph the full back side in clear light.",
            CardScan.backProblem("aadhaar", "234568901234", front, "Addr 12"))
        // A back that repeats the front's words, or shows another front's name and birth details,
        // counts as the same side; an address line is accepted with an empty result.
        assertEquals(CardScan.SAME_SIDE, CardScan.backProblem("aadhaar", "", front, "Government of India Asha Verma female"))
        assertEquals("", CardScan.backProblem("aadhaar", "", front, "Address: 12 MG Road, Bengaluru 560001"))
        assertEquals(CardScan.SAME_SIDE, CardScan.backProblem("aadhaar", "", front, "Ravi Kumar Year of Birth 1994 Male"))
        // A passport follows its own rule for the second photo, and this text is refused with a
        // message about the last page.
        assertTrue(CardScan.backProblem("passport", "", "REPUBLIC OF INDIA K1234567", "Place of issue Mumbai Date 2020")
            .startsWith("The second photo must be the last page of the passport"))
    }

    @Test
    fun looksSamePhotoTellsTheSamePhotoFromAnother() {
        val a = document(file("a.jpg"), "GOVERNMENT OF INDIA", "Asha Verma")
        val again = document(file("again.jpg"), "GOVERNMENT OF INDIA", "Asha Verma")
        val other = photo(file("other.jpg")) {
            drawColor(Color.rgb(200, 200, 196))
            drawRect(60f, 200f, 460f, 760f, ink)
        }
        // Two renders of the same lines count as the same photo; a plain rectangle on a different
        // background does not.
        assertTrue(CardScan.looksSamePhoto(a, again))
        assertFalse(CardScan.looksSamePhoto(a, other))
    }
}
