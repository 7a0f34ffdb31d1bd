/*
 * Runs a step-by-step onboarding flow for a Compose UI: it holds observable state, sends each
 * step's data through OnboardApi, and applies the JSON reply to choose the next phase and step.
 * Most actions go through work, which clears messages, sets busy, runs the call on the IO
 * dispatcher and hands the reply to apply. apply handles session expiry, rejection, completion,
 * token rotation and draft restore. A session token in private shared preferences links the calls;
 * it is stored only when at least 32 characters long and removed on a 401 or on completion.
 */
package com.alnenix.onboard

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Needs the Application to reach shared preferences and the cache directory; the companion factory
 * creates instances.
 */
class OnboardModel(app: Application) : AndroidViewModel(app) {
    internal val api = OnboardApi()
    /**
     * In the code shown, the only key read or written here is "token".
     */
    private val prefs = app.getSharedPreferences("onboard", Context.MODE_PRIVATE)
    val deviceInfo = DeviceGeoHelper.getDeviceInfo()
    val deviceId = DeviceGeoHelper.getDeviceId(app)

    /**
     * The values set here are "login", "work" and "done".
     */
    var phase by mutableStateOf("login")
    var busy by mutableStateOf(false)
    var locating by mutableStateOf(false)
    var error by mutableStateOf("")
    var info by mutableStateOf("")
    /**
     * Name of the current server step; saveDraft and apply compare against it.
     */
    var step by mutableStateOf("")
    var person by mutableStateOf("")
    var personMobile by mutableStateOf("")
    var personEmail by mutableStateOf("")
    var personDob by mutableStateOf(""); private set
    var personMarital by mutableStateOf(""); private set
    var personFather by mutableStateOf(""); private set
    var personMother by mutableStateOf(""); private set
    /**
     * A plain field rather than snapshot state, so reading it does not subscribe Compose to
     * changes; apply and saveDraft replace it.
     */
    var draft = JSONObject(); private set
    var idFront by mutableStateOf<ScannedSide?>(null); internal set
    var idBack by mutableStateOf<ScannedSide?>(null); internal set
    var idFrontMsg by mutableStateOf(""); internal set
    var idBackMsg by mutableStateOf(""); internal set
    var scanning by mutableStateOf(false); internal set
    var selfieFile by mutableStateOf<File?>(null); private set
    var signatureFile by mutableStateOf<File?>(null); private set
    var signatureMsg by mutableStateOf(""); private set
    /**
     * Raised after every successful selfie, so each new capture gives a distinct state value.
     */
    var selfieVersion by mutableStateOf(0); private set
    var signatureVersion by mutableStateOf(0); private set

    var offerRef by mutableStateOf("")
    var clauseCode by mutableStateOf("")
    var clauseText by mutableStateOf("")
    var clauseIndex by mutableStateOf(0)
    var clauseTotal by mutableStateOf(0)
    var clauseLast by mutableStateOf(false)
    var policyPdf by mutableStateOf<File?>(null); private set
    var policyLoading by mutableStateOf(false); private set
    var policyPdfError by mutableStateOf(""); private set
    var declaration by mutableStateOf("")
    var instruction by mutableStateOf("")
    var videoReady by mutableStateOf(false)
    /**
     * A private plain field; videoReady is the observable flag that tracks whether it is usable.
     */
    private var videoFile: File? = null
    var geoSnapshot by mutableStateOf<GeoSnapshot?>(null)
    var completedSummary by mutableStateOf<GeoSnapshot?>(null)

    var updateRequired by mutableStateOf(false)
    var updateMessage by mutableStateOf("")
    var updateUrl by mutableStateOf("")
    var updateLatestVersionName by mutableStateOf("")
    var updateLatestVersionCode by mutableStateOf(0)
    var updateCurrentVersionName by mutableStateOf("")

    /**
     * Starts the update check, then resumes any saved session.
     */
    init {
        checkForUpdate()
        // Resume a stored session only when a full-length token is saved
        if (token().length >= 32) refresh()
    }

    /**
     * An update is required when the installed code is below the latest, or below a positive
     * minimum supported code. For example, installed 5 and latest 7 gives required; installed 7,
     * latest 7 and minimum 0 gives not required.
     */
    fun checkForUpdate() {
        viewModelScope.launch {
            val update = withContext(Dispatchers.IO) { fetchUpdateConfig() }
            val current = AppUpdateChecker.installedVersionCode(getApplication())
            if (update != null &&
                (current < update.latestVersionCode ||
                    (update.minSupportedVersionCode > 0 && current < update.minSupportedVersionCode))
            ) {
                updateRequired = true
                updateUrl = AppUpdateChecker.resolveUrl(update.apkUrl)
                updateLatestVersionName = update.latestVersionName.orEmpty()
                updateLatestVersionCode = update.latestVersionCode
                updateCurrentVersionName = AppUpdateChecker.installedVersionName(getApplication())
                // A blank server message falls back to the fixed text.
                updateMessage = update.message.orEmpty().trim().ifEmpty {
                    "A required Onboard update is available. Please install to continue."
                }
            } else {
                // The same reset happens when fetchUpdateConfig returns null.
                updateRequired = false
                updateMessage = ""
                updateUrl = ""
                updateLatestVersionName = ""
                updateLatestVersionCode = 0
                updateCurrentVersionName = ""
            }
        }
    }

    /**
     * Inputs are trimmed; a successful reply's token is saved by apply.
     */
    fun login(offer: String, name: String, mobile: String) =
        work { api.login(offer.trim(), name.trim(), mobile.trim(), deviceInfo) }
    /**
     * With no saved token, it returns to login without a network call.
     */
    fun refresh() {
        val tok = token()
        if (tok.isEmpty()) { phase = "login"; return }
        work { api.status(tok) }
    }

    fun submitPersonal(fields: Map<String, String>) =
        work { api.postAction("personal", token(), fields) }

    /**
     * Both images are converted to JPEG first. When there is no relieving file, its field name and
     * file name are passed as null.
     */
    fun submitBackground(fields: Map<String, String>, qualSource: File, relievingSource: File?) =
        work {
            val q = jpegFor(qualSource)
            val r = relievingSource?.let { jpegFor(it) }
            api.upload("background", token(), fields,
                q, "qual.jpg",
                if (r != null) "relieving_file" else null,
                r, if (r != null) "relieving.jpg" else null)
        }

    /**
     * Shares its checking with the top-level submitDocument; the upload receives the recognised
     * text as the "ocr" field.
     */
    fun submitPan(source: File, pan: String) = submitDocument(
        source, pan, false, "The PAN on the photo does not match the number you typed."
    ) { ocr, file -> api.upload("pan", token(), mapOf("pan" to pan, "ocr" to ocr), file, "pan.jpg") }

    /**
     * apply also calls this whenever the server step changes.
     */
    fun clearIdentitySides() {
        idFront = null; idBack = null; idFrontMsg = ""; idBackMsg = ""
    }

    /**
     * Sets scanning and clears error synchronously, then launches the overload that takes (back,
     * type, number, source).
     */
    fun scanIdentitySide(source: File, back: Boolean, type: String, number: String) {
        scanning = true
        error = ""
        viewModelScope.launch { scanIdentitySide(back, type, number, source) }
    }

    /**
     * Both scanned sides must exist; their recognised texts go up as "ocr" and "ocr_back".
     */
    fun submitIdentity(type: String, number: String) {
        val front = idFront ?: run { error = "Photograph and verify both the front and back sides first."; return }
        val back = idBack ?: run { error = "Photograph and verify both the front and back sides first."; return }
        work { api.upload(
            "identity", token(),
            mapOf("id_type" to type, "id_number" to number, "ocr" to front.text, "ocr_back" to back.text),
            front.file, "identity.jpg", "back_file", back.file, "identity_back.jpg"
        ) }
    }

    /**
     * The draft is kept in memory even without a token. The server save runs in the background,
     * and its failures are silently dropped.
     */
    fun saveDraft(stepName: String, data: JSONObject) {
        // Drafts for a step other than the current one are ignored
        if (stepName != step) return
        draft = data
        val tok = token()
        if (tok.isEmpty()) return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { saveDraftAction(tok, stepName, data) }
            } catch (_: Exception) {
            }
        }
    }

    fun submitBank(source: File, holder: String, bank: String, account: String, ifsc: String) = work {
        val file = jpegFor(source)
        api.upload(
            "bank", token(),
            mapOf("holder" to holder, "bank" to bank, "account" to account, "ifsc" to ifsc),
            file, "bank.jpg"
        )
    }

    /**
     * On failure, selfieFile keeps its previous value; scanning is cleared in every case.
     */
    fun setSelfie(source: File) {
        scanning = true
        viewModelScope.launch {
            try {
                selfieFile = withContext(Dispatchers.IO) { prepareSelfie(source) }
                selfieVersion++
            } catch (_: Exception) {
                error = "The selfie could not be processed. Take it again."
            } finally {
                scanning = false
            }
        }
    }

    /**
     * result.problem can be non-empty while a file is still set, so the UI gets both. Any
     * Throwable clears the file.
     */
    fun setSignature(source: File) {
        scanning = true
        signatureMsg = ""
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { processSignature(source) }
                signatureFile = result.file
                signatureMsg = result.problem
                signatureVersion++
            } catch (_: Throwable) {
                signatureFile = null
                signatureMsg = "The signature photo could not be processed. Take it again."
            }
            scanning = false
        }
    }

    /**
     * Both the selfie and the signature must be set before anything is uploaded.
     */
    fun submitPhoto(dob: String) {
        val selfie = selfieFile ?: run { error = "Take your live selfie and signature photo first."; return }
        val signature = signatureFile ?: run { error = "Take your live selfie and signature photo first."; return }
        work { api.upload("photo", token(), mapOf("dob" to dob), selfie, "photo.jpg", "signature_file", signature, "signature.png") }
    }

    fun submitScreening(answersJson: String, confession: String) = work {
        api.postAction("screening", token(), mapOf("answers" to answersJson, "confession" to confession, "confirm" to "1"))
    }

    /**
     * The policyLoading guard stops overlapping downloads.
     */
    fun loadPolicyPdf() {
        if (policyLoading) return
        policyLoading = true
        policyPdfError = ""
        viewModelScope.launch {
            try {
                // A timestamped name keeps a new download from overwriting the PDF that may still
                // be shown.
                val target = File(getApplication<Application>().cacheDir, "policy_${System.currentTimeMillis()}.pdf")
                // An empty problem text means the PDF was downloaded into target
                val problem = withContext(Dispatchers.IO) { fetchPolicyPdf(target) }
                if (problem.isEmpty()) {
                    // The old PDF is deleted only after the new one succeeds, so a failed reload
                    // keeps the current file.
                    policyPdf?.delete()
                    policyPdf = target
                } else {
                    // Removes any partial file left by a failed download.
                    target.delete()
                    policyPdfError = problem
                }
            } catch (_: Exception) {
                policyPdfError = "The policy PDF could not be loaded. Check the internet and try again."
            } finally {
                policyLoading = false
            }
        }
    }

    fun acceptPolicyPdf() = work {
        api.postAction("policy_all", token(), mapOf("read_to_end" to "1"))
    }

    fun requestOtp() = work { api.otp(token()) }

    /**
     * Counts as ready only when the file exists and is non-empty; null or an empty file raises the
     * error.
     */
    fun setVideo(file: File?) {
        videoFile = file
        videoReady = file != null && file.exists() && file.length() > 0
        if (!videoReady) error = "The video was not saved. Record it again."
    }

    /**
     * Fails early when location is off; otherwise it sets locating and launches the overload that
     * takes the Application.
     */
    fun captureLocation() {
        val application = getApplication<Application>()
        if (!DeviceGeoHelper.isLocationEnabled(application)) {
            error = "Turn on Device Location / GPS in phone settings, then tap Capture GPS Location."
            return
        }
        error = ""
        locating = true
        viewModelScope.launch {
            captureLocation(application)
        }
    }

    /**
     * The file's existence is checked again because it may have been removed since recording;
     * location must also be on.
     */
    fun finish(otp: String) {
        val video = videoFile ?: run { error = "Record the declaration video first."; return }
        if (!video.exists()) { error = "Record the declaration video first."; return }
        val application = getApplication<Application>()
        if (!DeviceGeoHelper.isLocationEnabled(application)) {
            error = "Turn on Device Location / GPS before submitting."
            return
        }
        work { finish(application, otp, video) }
    }

    /**
     * The package-qualified call reaches the top-level function; an unqualified call would resolve
     * back to this member.
     */
    private fun submitDocument(
        source: File,
        typed: String,
        digitsOnly: Boolean,
        mismatch: String,
        upload: (String, File) -> JSONObject
    ) = work { com.alnenix.onboard.submitDocument(source, typed, digitsOnly, mismatch, upload) }

    /**
     * Writes next to the source with an "up_" prefix, so /x/pan_raw.png becomes /x/up_pan_raw.jpg.
     * Only the first value of the returned pair is used.
     */
    private fun jpegFor(source: File): File {
        val target = File(source.parentFile, "up_${source.nameWithoutExtension}.jpg")
        return CardScan.readAndPrepare(source, target).first
    }

    /**
     * Clears both messages and sets busy before launching; busy is reset in finally whatever the
     * outcome.
     */
    private fun work(block: suspend () -> JSONObject) {
        error = ""
        info = ""
        busy = true
        viewModelScope.launch {
            // The call runs on IO and apply runs back on the launching context. Any exception,
            // including one thrown in apply, shows the connection message.
            try { apply(withContext(Dispatchers.IO) { block() }) }
            catch (_: Exception) { error = "The connection failed. Check the internet and try again." }
            finally { busy = false }
        }
    }

    /**
     * Checks run in order: session expiry, rejection, completion, then a normal step update.
     */
    private fun apply(json: JSONObject) {
        // A 401 response ends the session
        if (json.optInt("_code") == 401) {
            clearToken(); phase = "login"; error = json.optString("message", "Sign in again."); return
        }
        // A rejected step only sets error; phase, step and draft stay unchanged.
        if (!json.optBoolean("ok")) {
            error = json.optString("message", "This step was not accepted.")
            return
        }
        if (json.optString("message").isNotEmpty()) info = json.optString("message")
        // Completion clears the token and the recorded video before phase moves to "done".
        if (json.optBoolean("completed")) {
            clearToken(); videoFile = null; videoReady = false
            phase = "done"; info = json.optString("message")
            return
        }
        val nextToken = json.optString("token")
        // A missing or short token leaves the stored one in place.
        if (nextToken.length >= 32) prefs.edit().putString("token", nextToken).apply()

        // The server draft is loaded when the step changes or when arriving from outside "work".
        // For example, after a resume from "login", a reply with step "bank" and a non-empty draft
        // restores it and shows the welcome text. A repeat reply for the same step while working
        // keeps the local draft.
        val wasWorking = phase == "work"
        val nextStep = json.text("step")
        if (nextStep != step || !wasWorking) {
            draft = json.optJSONObject("draft") ?: JSONObject()
            // Identity scans are dropped only when the step itself changes.
            if (nextStep != step) clearIdentitySides()
            if (!wasWorking && draft.length() > 0) {
                info = "Welcome back. Your unfinished details for this step have been restored."
            }
        }
        phase = "work"; step = nextStep
        person = json.text("name"); personMobile = json.text("mobile"); personEmail = json.text("email")
        // Only a YYYY-MM-DD value that is not the zero date is kept: "1990-05-17" stays, while
        // "17/05/1990" becomes empty.
        personDob = json.text("dob").takeIf { it.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) && it != "0000-00-00" } ?: ""
        personMarital = json.text("marital_status")
        personFather = json.text("father_name"); personMother = json.text("mother_name")
        offerRef = json.text("offer_ref")
        declaration = json.text("declaration"); instruction = json.text("instruction")
        // Clause fields change only when the reply has a clause object; otherwise the earlier
        // values remain.
        json.optJSONObject("clause")?.let {
            clauseCode = it.optString("code"); clauseText = it.optString("text")
            clauseIndex = it.optInt("index"); clauseTotal = it.optInt("total"); clauseLast = it.optBoolean("last")
        }
        // A recorded video is only kept while on the accept step
        if (step != "accept") { videoFile = null; videoReady = false }
    }

    /**
     * JSON null, or the string "null" in any letter case, becomes empty; other values are trimmed.
     */
    private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key).trim().takeIf { !it.equals("null", true) } ?: ""
    /**
     * Clears info so only the error is shown.
     */
    fun showError(message: String) { info = ""; error = message }
    /**
     * Returns an empty string when no token is saved.
     */
    internal fun token() = prefs.getString("token", "") ?: ""
    private fun clearToken() = prefs.edit().remove("token").apply()

    companion object {
        // Ignores modelClass and always builds an OnboardModel.
        fun factory(app: Application): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = OnboardModel(app) as T
            }
    }
}
