/*
 * Runs the portal for the tests, either as a child Java process for the screen flows or as a
 * fixed-answer HTTP server for the model rules. Before each test, the onboard.portal system
 * property is pointed at whichever one runs. Portal parses the address and uploads folder from the
 * process's first output line and keeps the rest of its output for the OTP lookup. It can also
 * sign in and push a session through earlier steps with OnboardApi. awaitIdle and the token
 * helpers connect tests to the main looper and to the app's shared preferences.
 */
package com.alnenix.onboard

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** The portal stand-in as the README starts it (java stubs/PortalStub.java), pointed at by onboard.portal. */
class Portal(private vararg val options: String, private val port: Int = 0) : ExternalResource() {
    private lateinit var process: Process
    private val log = CopyOnWriteArrayList<String>()
    lateinit var base: String
    lateinit var uploads: File

    public override fun before() {
        // The port, 0 unless one is given, and the options go to the process; the java launcher
        // runs the source file directly, with stderr merged into stdout.
        process = ProcessBuilder(listOf("java", "stubs/PortalStub.java", "$port") + options).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader()
        val first = out.readLine() ?: error("the portal stand-in did not start")
        // The first line must hold an http URL ending in a slash and, after "uploads in ", the
        // folder path closed by ")"; without a URL the !! fails startup here.
        base = Regex("http://\\S+/").find(first)!!.value
        uploads = File(first.substringAfter("uploads in ").removeSuffix(")"))
        // A daemon thread keeps reading the remaining output into log, which also keeps the pipe
        // drained so the process does not block on a full buffer.
        Thread { out.forEachLine { log.add(it) } }.apply { isDaemon = true }.start()
        System.setProperty("onboard.portal", base)
    }

    public override fun after() {
        process.destroy()
        process.waitFor()
    }

    /** The OTP the stand-in last "sent" by SMS (its log). */
    fun otp(): String = log.last { "OTP" in it }.takeLast(6)

    /** Signs in as an offer of stubs/offers.csv and answers the token. */
    fun signIn(offer: String = "OFR-1001", name: String = "Asha Verma", mobile: String = "9876543210"): String =
        OnboardApi(base).login(offer, name, mobile, "test").getString("token")

    /** Takes the session through every step before [step] with valid answers, as the app sends them. */
    fun advance(token: String, step: String) {
        val api = OnboardApi(base)
        // The same small text file is uploaded for every photo field, since only the portal's
        // answers are checked here.
        val file = File.createTempFile("doc", ".jpg").apply { writeText("photo") }
        val steps = listOf("personal", "background", "pan", "identity", "bank", "photo", "screening", "policy", "accept")
        // Steps before the named one are posted in list order; a name not in the list runs every
        // entry.
        for (s in steps.takeWhile { it != step }) {
            val answer = when (s) {
                "personal" -> api.postAction(s, token, mapOf("email" to "asha@example.com", "dob" to "1994-03-12",
                    "marital_status" to "single", "father_name" to "Ram Verma", "mother_name" to "Sita Verma", "family" to "[]"))
                "background" -> api.upload(s, token, mapOf("qualification" to "BSc", "last_employer" to "Acme"), file, "q.jpg")
                "pan" -> api.upload(s, token, mapOf("pan" to "ABCDE1234F", "ocr" to "ABCDE1234F"), file, "pan.jpg")
                "identity" -> api.upload(s, token, mapOf("id_type" to "passport", "id_number" to "K1234567"), file, "f.jpg", "back_file", file, "b.jpg")
                "bank" -> api.upload(s, token, mapOf("holder" to "Asha Verma", "bank" to "SBI", "account" to "123456789012", "ifsc" to "SBIN0001234"), file, "b.jpg")
                "photo" -> api.upload(s, token, mapOf("dob" to "1994-03-12"), file, "p.jpg", "signature_file", file, "s.png")
                "screening" -> api.postAction(s, token, mapOf("answers" to "{\"a\":\"no\"}", "confession" to "", "confirm" to "1"))
                else -> api.postAction("policy_all", token, mapOf("read_to_end" to "1"))
            }
            // Any answer without ok set to true stops the run with the step name and the answer.
            check(answer.optBoolean("ok")) { "$s: $answer" }
        }
    }
}

/** Keeps [token] as the app's stored session. */
fun storeToken(token: String) {
    // commit writes synchronously, so a model built right after reads this token.
    ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("onboard", 0)
        .edit().putString("token", token).commit()
}

/**
 * A missing token reads as empty; the non-null default makes the !! hold.
 */
fun storedToken(): String = ApplicationProvider.getApplicationContext<Application>()
    .getSharedPreferences("onboard", 0).getString("token", "")!!

/** A portal that answers every request with [body], for the rules that read the portal's answers. */
class FixedPortal : ExternalResource() {
    /**
     * Written by the test thread and read on the server's threads, hence volatile.
     */
    @Volatile var body = "{}"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    public override fun before() {
        // The root context matches every path, so each request gets the same 200 answer.
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("onboard.portal", "http://127.0.0.1:${server.address.port}/")
    }

    public override fun after() = server.stop(0)

    fun answer(json: JSONObject) { body = json.toString() }
}

/** Runs the main looper until the model has no request, scan or fix under way. */
fun awaitIdle(model: OnboardModel, done: () -> Boolean = { model.idle && !model.policyLoading }) {
    // Runs the main looper on both sides of a short sleep so work posted back from background
    // threads gets run, and gives up after 30 seconds; check then throws if the condition still
    // fails.
    val end = System.currentTimeMillis() + 30_000
    do {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    } while (!done() && System.currentTimeMillis() < end)
    check(done()) { "the model did not finish in time" }
}
