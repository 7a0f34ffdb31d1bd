package com.alnenix.onboard

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Client of the onboarding portal: every call POSTs to `<base>onboard/api.php` and answers the
 * portal's JSON object with the HTTP status added as `_code`.
 */
class OnboardApi(private val base: String = portalBase()) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    fun login(offerRef: String, name: String, mobile: String, deviceInfo: String): JSONObject =
        post(form("login", null, mapOf("offer_ref" to offerRef, "name" to name, "mobile" to mobile, "device_info" to deviceInfo)))

    fun status(token: String): JSONObject = postAction("status", token, emptyMap())

    fun otp(token: String): JSONObject = postAction("otp", token, emptyMap())

    fun postAction(action: String, token: String, fields: Map<String, String>): JSONObject =
        post(form(action, token, fields))

    /** Multipart upload: [file] goes in part `file`, an optional second file under [secondPart]. */
    fun upload(
        action: String,
        token: String,
        fields: Map<String, String>,
        file: File,
        fileName: String,
        secondPart: String? = null,
        secondFile: File? = null,
        secondName: String? = null,
    ): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("action", action)
            .addFormDataPart("token", token)
        fields.forEach { (k, v) -> body.addFormDataPart(k, v) }
        body.addFormDataPart("file", fileName, file.asRequestBody(typeOf(fileName)))
        if (secondPart != null && secondFile != null) {
            val name = secondName ?: secondFile.name
            body.addFormDataPart(secondPart, name, secondFile.asRequestBody(typeOf(name)))
        }
        return post(body.build())
    }

    /** Downloads the policy PDF into [dest]; "" when it was written, else the problem. */
    fun policyPdf(token: String, dest: File): String {
        client.newCall(request(form("policy_pdf", token, emptyMap()))).execute().use { response ->
            val type = response.header("Content-Type").orEmpty()
            if (!response.isSuccessful || !type.startsWith("application/pdf")) {
                return answer(response.code, response.body?.string().orEmpty())
                    .optString("message").ifEmpty { "The policy PDF could not be downloaded." }
            }
            dest.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            return if (dest.length() > 0) "" else "The policy PDF could not be downloaded."
        }
    }

    private fun form(action: String, token: String?, fields: Map<String, String>): RequestBody {
        val body = FormBody.Builder().add("action", action)
        if (token != null) body.add("token", token)
        fields.forEach { (k, v) -> body.add(k, v) }
        return body.build()
    }

    private fun request(body: RequestBody) = Request.Builder().url(base + "onboard/api.php").post(body).build()

    private fun post(body: RequestBody): JSONObject =
        client.newCall(request(body)).execute().use { answer(it.code, it.body?.string().orEmpty()) }

    private fun answer(code: Int, text: String): JSONObject {
        val json = try {
            JSONObject(text)
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("message", text.trim().ifEmpty { "The portal gave no answer (HTTP $code)." })
        }
        return json.put("_code", code)
    }

    private fun typeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "mp4" -> "video/mp4"
        else -> "image/jpeg"
    }.toMediaType()

    companion object {
        /** The portal's base URL: the system property `onboard.portal`, ending in a slash. */
        fun portalBase(): String =
            System.getProperty("onboard.portal", "https://portal.example/").trimEnd('/') + "/"
    }
}
