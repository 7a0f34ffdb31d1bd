/*
 * Records a front-camera video, or a back-camera one when there is no front camera, while the user
 * reads a text aloud one line at a time, and returns the file only when the take passes its
 * checks. onCreate reads the intent and builds the line list. Creating the preview view binds
 * CameraX, and the record button then starts a Recording whose events update the Compose state
 * fields and end in finished(). Compose state (isRecording, seconds, line, message) drives the
 * screen, while the plain flags discard and leave decide whether a finalized file is silently
 * deleted. A take can only start after bindCamera has stored videoCapture.
 */
package com.alnenix.onboard

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Records the user reading a declaration aloud, one line at a time. [intent]
 * carries the declaration and the file the video is written to. The take is
 * rejected and its file deleted unless every line was read and it lasted at
 * least MIN_SECONDS. A complete take returns its path in [EXTRA_OUTPUT].
 */
class VideoRecordActivity : ComponentActivity() {

    /**
     * Target of every take: deleted before each start, on rejection and on discard, and returned
     * as an absolute path on success.
     */
    private lateinit var output: File
    /**
     * Non-blank lines of the declaration; may be empty, in which case start() refuses to record.
     */
    private lateinit var lines: List<String>

    /**
     * Set together with previewView in bindCamera's listener, so both stay null until the camera
     * provider is ready.
     */
    private var preview: Preview? = null
    /**
     * Stays null until binding succeeds; the record button shows a toast instead of starting while
     * it is null.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null from start() until stop(). It is cleared before the Finalize event arrives, so it
     * marks a running take sooner than isRecording does.
     */
    private var recording: Recording? = null
    private var previewView: PreviewView? = null

    // Set when a take is abandoned (background or cancel); the file that
    // finalizes afterwards is deleted instead of being returned.
    private var discard = false
    // Blocks cancel, record and next line while set.
    private var saving = false

    // Set in onDestroy; a finalize event arriving afterwards only deletes the file.
    @Volatile private var leave = false

    /**
     * Becomes true only on the Start event and false in finished() or onStop(), so it lags behind
     * the record button tap.
     */
    private var isRecording by mutableStateOf(false)
    /**
     * Whole seconds of recorded duration, taken from Status events.
     */
    private var seconds by mutableLongStateOf(0L)
    /**
     * An empty string hides the red message banner.
     */
    private var message by mutableStateOf("")

    // Index of the line on screen; reaches lines.size once every line was read.
    private var line by mutableStateOf(0)

    // When the current line appeared, for the MIN_LINE_MS check in nextLine().
    private var lineShownAt by mutableLongStateOf(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, a timestamped file in cacheDir is used, and its path is returned on
        // success just the same.
        output = File(intent.getStringExtra(EXTRA_OUTPUT)
            ?: File(cacheDir, "video_${System.currentTimeMillis()}.mp4").absolutePath)
        val declaration = intent.getStringExtra(EXTRA_DECLARATION).orEmpty()
        // If splitting yields nothing, the whole trimmed text becomes the single line; the filter
        // then removes it when blank, so an empty or whitespace-only declaration leaves lines
        // empty.
        lines = DeclarationPrompter.split(declaration)
            .ifEmpty { listOf(declaration.trim()) }
            .filter { it.isNotBlank() }

        setContent {
            // Back acts like the Cancel button.
            BackHandler { cancel() }
            RecorderScreen()
        }
    }

    // Points the preview and the video capture at the display's current rotation.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Nothing is rotated until bindCamera has stored the view and the view has a display.
        val rotation = previewView?.display?.rotation ?: return
        preview?.targetRotation = rotation
        videoCapture?.targetRotation = rotation
    }

    // A recording does not survive the activity leaving the screen: it is
    // stopped and discarded, and the user is asked to record again.
    override fun onStop() {
        super.onStop()
        // Tests recording rather than isRecording, so a take that has started but not yet reported
        // its Start event is discarded too.
        if (recording != null) {
            discard = true
            stop()
            // Cleared at once so the screen leaves recording mode without waiting for the Finalize
            // event.
            isRecording = false
            message = "Recording stopped because the app went to the background. Record again."
        }
    }

    override fun onDestroy() {
        // Read in finished(), which may still run after the activity is destroyed because cancel()
        // calls finish() right after stopping.
        leave = true
        super.onDestroy()
    }

    /**
     * Called from the AndroidView factory, once for each PreviewView created. The listener runs on
     * the main thread when the provider future completes, so it can set the state fields directly.
     */
    private fun bindCamera(previewView: PreviewView) {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }
                // Remembered for onConfigurationChanged.
                this.previewView = previewView
                this.preview = preview
                // SD quality, falling back to another one when SD is not available.
                val recorder = Recorder.Builder()
                    .setQualitySelector(
                        QualitySelector.from(
                            Quality.SD,
                            FallbackStrategy.higherQualityOrLowerThan(Quality.SD)
                        )
                    )
                    .build()
                val capture = VideoCapture.withOutput(recorder)
                val selector = if (provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                } else {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                // Removes whatever was bound before, so a second call replaces the use cases
                // instead of adding to them.
                provider.unbindAll()
                provider.bindToLifecycle(this, selector, preview, capture)
                // Assigned only after bindToLifecycle returns, so a failed bind leaves the record
                // button in its "Camera is starting" state.
                this.videoCapture = capture
            } catch (e: Exception) {
                // Any failure while getting the provider or binding lands here and leaves
                // videoCapture null.
                message = "The camera could not be opened. Close other camera apps and try again."
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Resets the per-take state, then opens a recording with audio into output. All events go to
     * the main executor, so the handler updates the Compose state on the main thread.
     */
    private fun start() {
        val capture = videoCapture ?: return
        if (lines.isEmpty()) {
            message = "The declaration text is missing. Go back and open this step again."
            return
        }
        message = ""
        discard = false
        seconds = 0
        line = 0
        lineShownAt = SystemClock.elapsedRealtime()
        // Removes the previous take, so the exists and length checks in finished() apply only to
        // this take.
        if (output.exists()) output.delete()

        try {
            recording = capture.output
                .prepareRecording(this, FileOutputOptions.Builder(output).build())
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(this)) { event ->
                    when (event) {
                        is VideoRecordEvent.Start -> isRecording = true
                        is VideoRecordEvent.Status -> {
                            // Truncates to whole seconds: 8.9 s of video reads as 8.
                            seconds = TimeUnit.NANOSECONDS
                                .toSeconds(event.recordingStats.recordedDurationNanos)
                            // At MAX_SECONDS the take is stopped here; its Finalize event then
                            // goes through the same checks as a manual stop.
                            if (seconds >= MAX_SECONDS) stop()
                        }
                        is VideoRecordEvent.Finalize -> finished(event)
                        else -> Unit
                    }
                }
        } catch (e: Exception) {
            // Nothing was started, so isRecording stays false and the user can tap Record again.
            recording = null
            message = "The microphone could not be opened. Close other apps using it and try again."
        }
    }

    // Advances to the next line, but only once the current one has been on
    // screen for at least MIN_LINE_MS.
    private fun nextLine() {
        // Ignores taps outside a take and after the last line, so line never goes past lines.size.
        if (!isRecording || saving || line >= lines.size) return
        // Example: a line shown at 10,000 ms and tapped at 10,900 ms gives 900 < 1200, so the hint
        // appears and the line stays; a tap at 11,300 ms advances.
        if (SystemClock.elapsedRealtime() - lineShownAt < MIN_LINE_MS) {
            message = "Read this line aloud, then tap Next."
            return
        }
        message = ""
        // After the last line, line equals lines.size, which turns allReadAloud on in
        // RecorderScreen.
        line++
        lineShownAt = SystemClock.elapsedRealtime()
    }

    /**
     * The Finalize event still arrives later through the listener set up in start(), even though
     * the reference is dropped here.
     */
    private fun stop() {
        recording?.stop()
        recording = null
    }

    /**
     * Checks run in this order: the leave and discard flags first, so abandoned takes vanish
     * without a message; then the file itself; then the line count; then the duration. Only a take
     * that passes every check returns RESULT_OK.
     */
    private fun finished(event: VideoRecordEvent.Finalize) {
        isRecording = false
        // Truncated like seconds: a 7.9 s take counts as 7 and fails the MIN_SECONDS check.
        val duration = TimeUnit.NANOSECONDS.toSeconds(event.recordingStats.recordedDurationNanos)
        // Reaching the duration limit still counts as a finished take.
        val reachedEnd = !event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
        // The activity is gone: only drop the file.
        if (leave) {
            output.delete()
            return
        }
        // An abandoned take leaves no file behind.
        if (discard) {
            output.delete()
            return
        }
        // A missing or zero-length file is rejected even when the recorder reported no error.
        if (!reachedEnd || !output.exists() || output.length() == 0L) {
            reject("The video was not saved. Record again.")
            return
        }
        // Example: with 5 lines, stopping after tapping Next three times leaves line at 3, so the
        // take is rejected.
        if (line < lines.size) {
            reject("You stopped before reading all ${lines.size} lines. Record again and read every line.")
            return
        }
        if (duration < MIN_SECONDS) {
            reject("The video is too short (${duration} s). Read the declaration slowly and clearly.")
            return
        }
        // The result uses the same key as the input extra.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_OUTPUT, output.absolutePath))
        finish()
    }

    // Deletes the take, shows why and goes back to the first line.
    private fun reject(text: String) {
        saving = false
        output.delete()
        message = text
        // The progress bars and the prompt go back to the first line even before the next start().
        line = 0
    }

    // Discards a running take and returns RESULT_CANCELED; ignored while saving.
    private fun cancel() {
        if (saving) return
        // Stopping with discard set makes the later Finalize delete the file. If the activity is
        // already destroyed by then, leave does the same.
        if (recording != null) {
            discard = true
            stop()
        }
        // Set before finish() so the caller receives it.
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Reads the activity's Compose state fields directly, so any change to isRecording, line,
     * seconds or message recomposes the screen.
     */
    @Composable
    private fun RecorderScreen() {
        val total = lines.size
        val allReadAloud = isRecording && line >= total
        // A line is on screen and waiting to be read.
        val readOneLineAloud = isRecording && line < total

        // Once every line was read, wait until the take reaches MIN_SECONDS and
        // a short pause has passed, then stop the recording.
        LaunchedEffect(allReadAloud) {
            // The effect restarts whenever allReadAloud changes. If the take stops while waiting,
            // the key turns false and the waiting coroutine is cancelled. Example: all lines read
            // at 5 s means waiting until seconds reaches 8, then 1.2 s more, then stopping.
            if (allReadAloud) {
                // seconds only changes on Status events, so this polls every 250 ms until enough
                // has been recorded.
                while (seconds < MIN_SECONDS) delay(250)
                delay(1200)
                // Stops only if the take is still running after the pause.
                if (isRecording) stop()
            }
        }

        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // The factory runs when the view is first created, which is what starts camera
            // binding.
            AndroidView(
                factory = { ctx ->
                    PreviewView(ctx).apply {
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                        bindCamera(this)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(12.dp)
                    .align(Alignment.TopCenter)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xCC0F172A))
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = when {
                                // Checked before isRecording, because allReadAloud implies
                                // isRecording and would otherwise show "LINE n+1 OF n".
                                allReadAloud -> "ALL LINES READ"
                                isRecording -> "● READ ALOUD · LINE ${line + 1} OF $total"
                                else -> "TAP RECORD, THEN READ EACH LINE ALOUD"
                            },
                            color = if (allReadAloud) Color(0xFF4ADE80)
                            else if (isRecording) Color(0xFFF87171) else Color(0xFF38BDF8),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.8.sp,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Progress bars: green = read, white = current, dim = ahead.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // One bar per line: green for lines already read, white for the current
                        // line while recording, dim otherwise.
                        lines.forEachIndexed { index, _ ->
                            val color = when {
                                index < line -> Color(0xFF4ADE80)
                                index == line && isRecording -> Color.White
                                else -> Color(0x55FFFFFF)
                            }
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(color)
                            )
                        }
                    }
                    // -1 stands for the closing message. The total == 0 guard avoids coerceIn(0,
                    // -1), which throws. Example: with 4 lines, if a take is stopped in onStop
                    // with line at 4, isRecording is false, so allReadAloud is false and
                    // coerceIn(0, 3) shows the last line.
                    AnimatedContent(
                        targetState = if (allReadAloud || total == 0) -1 else line.coerceIn(0, total - 1),
                        transitionSpec = { fadeIn() togetherWith fadeOut() },
                        label = "line"
                    ) { index ->
                        Text(
                            text = when {
                                // Shown when the declaration produced no lines, which is also when
                                // start() refuses to record.
                                total == 0 -> "The declaration text is missing."
                                index < 0 -> "Thank you. Stopping the recording..."
                                else -> lines[index]
                            },
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 30.sp,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // The wording names the button label used below, which changes on the last
                    // line.
                    if (readOneLineAloud) {
                        Text(
                            text = if (line == total - 1) {
                                "Read this last line aloud, then tap I've read this."
                            } else {
                                "Read this line aloud, then tap Next line."
                            },
                            color = Color(0xFFFDE68A),
                            fontSize = 12.sp
                        )
                    }
                }
                // Errors and hints from start, nextLine, onStop, bindCamera and reject all appear
                // here until the next start() or Next tap clears them.
                if (message.isNotEmpty()) {
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = message,
                        color = Color.White,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xE6B91C1C))
                            .padding(10.dp)
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(bottom = 24.dp)
                    .align(Alignment.BottomCenter),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The same condition as readOneLineAloud; this is the only control that calls
                // nextLine().
                if (isRecording && line < total) {
                    Text(
                        text = if (line == total - 1) "I've read this" else "Next line",
                        color = Color(0xFF0F172A),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 28.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.White)
                            .clickable { nextLine() }
                            .padding(vertical = 14.dp)
                    )
                }
                // Minutes and zero-padded seconds: 75 s shows as "1:15".
                Text(
                    text = if (isRecording) {
                        "%d:%02d".format(seconds / 60, seconds % 60)
                    } else {
                        "Keep your face in the frame and look at the camera"
                    },
                    color = Color.White,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0x99000000))
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(28.dp)
                ) {
                    Text(
                        text = "Cancel",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .clickable { cancel() }
                            .padding(horizontal = 14.dp, vertical = 10.dp)
                    )
                    // Circular record button.
                    Box(
                        modifier = Modifier
                            .size(76.dp)
                            .clip(CircleShape)
                            .border(4.dp, Color.White, CircleShape)
                            .clickable {
                                // Guards the record button against saving, as cancel() and
                                // nextLine() do.
                                if (saving) return@clickable
                                // Starting needs a bound camera; until bindCamera finishes, the
                                // tap only shows a toast.
                                if (isRecording) stop() else if (videoCapture != null) start()
                                else Toast.makeText(
                                    this@VideoRecordActivity,
                                    "Camera is starting...",
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .size(if (isRecording) 30.dp else 58.dp)
                                .clip(if (isRecording) RoundedCornerShape(6.dp) else CircleShape)
                                .background(Color(0xFFEF4444))
                        )
                    }
                    // Only a label under the button; it is not clickable.
                    Text(
                        text = if (isRecording) "Stop" else "Record",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                    )
                }
            }
        }
    }

    companion object {
        const val EXTRA_DECLARATION = "declaration"
        const val EXTRA_OUTPUT = "output"
        /**
         * A Status report at or above this many seconds stops the take.
         */
        private const val MAX_SECONDS = 120L
        /**
         * The shortest accepted take, and the point the auto-stop in RecorderScreen waits for.
         */
        private const val MIN_SECONDS = 8L
        /**
         * How long a line must stay on screen before Next moves on.
         */
        private const val MIN_LINE_MS = 1200L

        /**
         * Builds the Intent that onCreate reads; the output path comes back in EXTRA_OUTPUT when
         * the take is accepted.
         */
        fun intent(context: Context, declaration: String, output: File): Intent =
            Intent(context, VideoRecordActivity::class.java)
                .putExtra(EXTRA_DECLARATION, declaration)
                .putExtra(EXTRA_OUTPUT, output.absolutePath)
    }
}
