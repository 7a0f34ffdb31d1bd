/*
 * Hosts the Compose onboarding screen and gives it photo, selfie and video capture plus permission
 * checks. Each capture first passes a permission gate. The gate either runs the follow-up at once
 * or stores it in afterPermission and launches one shared multi-permission request. Captures write
 * to a new cache file. The result handlers read back the stored callback and file fields and pass
 * the file on only when the capture succeeded and the file is non-empty. Photos then go through
 * quality checks off the main thread before reaching the caller.
 */
package com.alnenix.onboard

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * These fields carry state from a launch call to its result handler. Each new request
     * overwrites them, so only the most recent capture is answered.
     */
    private var photoCallback: ((File?) -> Unit)? = null
    private var photoFile: File? = null
    private var videoCallback: ((File) -> Unit)? = null
    private var videoFile: File? = null
    private var afterPermission: (() -> Unit)? = null
    private var anyPermissionMode = false

    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val cb = photoCallback
        val file = photoFile
        // A cancelled capture, a missing file or an empty file all give null, so callers get
        // either a usable file or nothing.
        cb?.invoke(if (ok && file != null && file.exists() && file.length() > 0) file else null)
    }

    private val takeSelfie = registerForActivityResult(FrontCameraPicture()) { ok ->
        val cb = photoCallback
        val file = photoFile
        cb?.invoke(if (ok && file != null && file.exists() && file.length() > 0) file else null)
    }

    private val takeVideo = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val cb = videoCallback
        val file = videoFile
        // Unlike photos, a failed or cancelled video never invokes the callback, so the caller is
        // not told.
        if (result.resultCode == RESULT_OK && file != null && file.exists() && file.length() > 0) {
            cb?.invoke(file)
        }
    }

    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val then = afterPermission
        val any = anyPermissionMode
        // Both fields are cleared before the check, so a later result cannot reuse a stale
        // continuation or mode.
        afterPermission = null; anyPermissionMode = false
        // Location passes if either fine or coarse is granted; camera and microphone need every
        // requested permission. A cancelled or interrupted request returns no grants and fails.
        val granted = if (any) grants.values.any { it } else grants.isNotEmpty() && grants.values.all { it }
        if (granted) then?.invoke()
        else {
            // The Toast is shown only when a continuation was pending.
            if (then != null) Toast.makeText(
                this,
                if (any) "Location permission is required for final policy acceptance."
                else "Camera and microphone permissions are required.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val model: OnboardModel = viewModel(factory = OnboardModel.factory(application))
            OnboardApp(model, this)
        }
    }

    /**
     * Portrait uses the front-camera launcher and adds SelfieCheck. Relaxed and signature are only
     * passed to PhotoQuality. If camera permission is refused, done is never called.
     */
    fun capturePhoto(portrait: Boolean = false, relaxed: Boolean = false, signature: Boolean = false, done: (File?) -> Unit) {
        ensureAll(listOf(Manifest.permission.CAMERA)) {
            photoCallback = { file ->
                if (file == null) done(null) else lifecycleScope.launch {
                    val wait = AlertDialog.Builder(this@MainActivity)
                        .setMessage(if (portrait) "Checking your selfie..." else "Checking photo quality...")
                        .setCancelable(false).show()
                    // Fail-open: if a check throws, the photo is accepted.
                    val result = withContext(Dispatchers.Default) {
                        var quality = runCatching { PhotoQuality.check(file, portrait, relaxed, signature) }
                            .getOrElse { QualityResult(true, "") }
                        // SelfieCheck runs only for portrait shots that already passed
                        // PhotoQuality, so a failed quality check skips it.
                        if (quality.ok && portrait) quality = runCatching { SelfieCheck.check(file) }
                            .getOrElse { QualityResult(true, "") }
                        quality
                    }
                    wait.dismiss()
                    // A rejected photo is deleted. Retake calls capturePhoto again with the same
                    // arguments and callback, so retries end only in an accepted file or in Cancel
                    // delivering null.
                    if (result.ok) done(file) else {
                        file.delete()
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle(if (portrait) "Please retake the selfie" else "Please retake the photo")
                            .setMessage(result.reason)
                            .setCancelable(false)
                            .setPositiveButton("Retake") { _, _ -> capturePhoto(portrait, relaxed, signature, done) }
                            .setNegativeButton("Cancel") { _, _ -> done(null) }
                            .show()
                    }
                }
            }
            // The millisecond timestamp keeps file names apart. The empty file is created first so
            // FileProvider can give the camera a URI to write into.
            val file = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg").apply { createNewFile() }
            photoFile = file
            val uri = FileProvider.getUriForFile(this, "$packageName.fileProvider", file)
            if (portrait) takeSelfie.launch(uri) else takePhoto.launch(uri)
        }
    }

    /**
     * Both camera and microphone must be granted. The declaration text and the target file reach
     * VideoRecordActivity through its intent.
     */
    fun captureVideo(declaration: String, done: (File) -> Unit) {
        ensureAll(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            videoCallback = done
            val file = File(cacheDir, "video_${System.currentTimeMillis()}.mp4")
            videoFile = file
            takeVideo.launch(VideoRecordActivity.intent(this, declaration, file))
        }
    }

    fun ensureLocationPermission(done: () -> Unit) {
        val needed = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either location permission is enough, matching the any-mode check in the result handler.
        // When neither is held, both are requested.
        val hasOne = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (hasOne) {
            done()
        } else {
            afterPermission = done
            anyPermissionMode = true
            askPermissions.launch(needed.toTypedArray())
        }
    }

    private fun ensureAll(permissions: List<String>, next: () -> Unit) {
        // Only permissions not yet held are requested. For example, with camera granted but
        // RECORD_AUDIO missing, only audio is asked for, and that single grant must be true.
        val missing = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) next() else {
            afterPermission = next
            anyPermissionMode = false
            askPermissions.launch(missing.toTypedArray())
        }
    }
}
