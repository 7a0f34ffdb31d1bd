package com.alnenix.onboard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Draws a [width] x [height] photo and saves it as a camera would (JPEG). */
fun photo(file: File, width: Int = 1280, height: Int = 860, draw: Canvas.() -> Unit): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).draw()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file
}

val ink = Paint().apply { isAntiAlias = true; color = Color.rgb(20, 20, 30); textSize = 64f }

/** A photo of a document: dark [lines] in a dark frame on light grey paper. */
fun document(file: File, vararg lines: String, width: Int = 1280, height: Int = 860) = photo(file, width, height) {
    drawColor(Color.rgb(200, 200, 196))
    lines.forEachIndexed { i, line -> drawText(line, 60f, 160f + i * 110f, ink) }
    if (lines.isNotEmpty()) drawRect(20f, 20f, width - 20f, height - 20f, Paint(ink).apply { style = Paint.Style.STROKE; strokeWidth = 14f })
}

/** A selfie: the face of Debian's skimage astronaut photo, filling the frame. */
fun selfie(file: File): File {
    val astronaut = BitmapFactory.decodeFile("/usr/lib/python3/dist-packages/skimage/data/astronaut.png")
    val face = Bitmap.createScaledBitmap(Bitmap.createBitmap(astronaut, 120, 10, 260, 260), 520, 520, true)
    file.outputStream().use { face.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    return file
}

/** A signature in dark blue pen on white paper. */
fun signature(file: File) = photo(file, 1200, 800) {
    drawColor(Color.rgb(236, 236, 232))
    val path = Path().apply { moveTo(200f, 480f); cubicTo(350f, 150f, 450f, 650f, 600f, 380f); cubicTo(700f, 200f, 850f, 600f, 1000f, 330f) }
    drawPath(path, Paint(ink).apply { color = Color.rgb(20, 30, 120); style = Paint.Style.STROKE; strokeWidth = 10f })
}

/** MainActivity against the portal stand-in, opened at a step of a signed-in session. */
abstract class AppTest {
    @get:Rule(order = 0) val portal = Portal()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var token: String

    val model: OnboardModel
        get() {
            lateinit var model: OnboardModel
            scenario.onActivity { model = ViewModelProvider(it, OnboardModel.factory(it.application))[OnboardModel::class.java] }
            return model
        }

    fun launch(): ActivityScenario<MainActivity> {
        // FileProvider keeps the first test's cache folder in a static cache; each test has its own folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    fun openAt(step: String) {
        token = portal.signIn()
        portal.advance(token, step)
        storeToken(token)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        launch()
        waitFor("Step ")
    }

    fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Does the camera app's part: writes the photo into the file the app asked for and returns RESULT_OK. */
    fun answerCamera(draw: (File) -> Unit) = scenario.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult
        @Suppress("DEPRECATION") val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        draw(File(activity.cacheDir, uri.lastPathSegment!!))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    }

    /** Taps [button] and answers the camera with a document photo showing [lines]. */
    fun photograph(button: String, vararg lines: String, shows: String = "✓ $button") {
        tap(button)
        answerCamera { document(it, *lines) }
        waitFor(shows)
    }
}
