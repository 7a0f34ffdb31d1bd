package com.alnenix.onboard

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): Robolectric hosts MainActivity against the portal named by onboard.portal,
 * waits for the first screen and saves it as target/screens/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The update gate replaces sign in once the portal has offered a newer version.
        runCatching { compose.waitUntil(5_000) { compose.onAllNodesWithText("Update required").fetchSemanticsNodes().isNotEmpty() } }
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("First screen saved to ${file.absolutePath}")
        }
    }
}
