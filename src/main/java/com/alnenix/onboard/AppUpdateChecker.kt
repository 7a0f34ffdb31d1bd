/*
 * Reads the installed app's version and asks two update endpoints in turn for an update config.
 * fetch adds APP_ID and the caller's version code to the query, tries the portal CRM URL first and
 * then the fixed login URL, and returns a Config from the first reply that qualifies; when neither
 * endpoint gives one, it returns null. resolveUrl then turns that Config's apkUrl into an absolute
 * link. All calls share one OkHttp client, and execute blocks the calling thread.
 */
package com.alnenix.onboard

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Fetches the app-update config. Tries the CRM endpoint first, then the
 * login endpoint as fallback.
 */
object AppUpdateChecker {

    const val APP_ID = "onboard"

    /**
     * A getter, so the portal base is read again on every fetch. It is joined without a separator,
     * so the base must end in a slash.
     */
    private val CRM_URL get() = OnboardApi.portalBase() + "crm/app_update.php"
    private const val LOGIN_URL = "https://login.portal.example/app_update/app_update.php"
    /** Used when the server gives no apk_url. */
    private const val STORE_URL = "https://portal.example/apps.php"

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun installedVersionCode(context: Context): Int {
        val info: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName, PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode keeps versionCodeMajor in its upper 32 bits, and toInt() keeps only
            // the lower 32, which is the plain versionCode.
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    }

    /** Installed versionName, trimmed; empty when missing. */
    fun installedVersionName(context: Context): String {
        val info: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName, PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        return info.versionName?.trim().orEmpty()
    }

    /** @return the update config from the first endpoint that offers one, or null. */
    fun fetch(currentVersionCode: Int): Config? {
        val query = "?app_id=$APP_ID&current_version_code=$currentVersionCode"
        val urls = listOf(CRM_URL + query, LOGIN_URL + query)
        for (url in urls) {
            // This catch also takes a JSONException from a body that starts with "{" but is
            // malformed, so that endpoint is skipped like an unreachable one.
            try {
                val request = Request.Builder().url(url).get().build()
                // return@use only leaves this lambda, so the loop moves on to the next URL; the
                // plain return at Config leaves fetch, and use closes the response first.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val body = response.body?.string().orEmpty().trim()
                    if (!body.startsWith("{")) return@use
                    val json = JSONObject(body)
                    // A missing "success" key counts as true; only an explicit false skips the
                    // reply.
                    if (!json.optBoolean("success", true)) return@use
                    val latest = json.optInt("latest_version_code", 0)
                    val updateRequired = json.optBoolean("update_required", false) ||
                        json.optBoolean("force_update", false)
                    // With latest 0 and both flags false, the next URL is tried. With latest 0 but
                    // force_update true, a Config with latestVersionCode 0 is still returned.
                    if (latest <= 0 && !updateRequired) return@use
                    return Config(
                        latestVersionCode = latest,
                        latestVersionName = json.optString("latest_version_name", "").trim(),
                        minSupportedVersionCode = json.optInt("min_supported_version_code", 0),
                        apkUrl = json.optString("apk_url", ""),
                        message = json.optString("message", ""),
                    )
                }
            } catch (_: Exception) {
                // endpoint unreachable — try next / give up quietly
            }
        }
        return null
    }

    /** Resolves a server-relative apk_url to an absolute URL. */
    fun resolveUrl(rawUrl: String?): String {
        val url = rawUrl?.trim().orEmpty()
        if (url.isBlank()) return STORE_URL
        if (url.startsWith("https://", true) || url.startsWith("http://", true)) return url
        return "https://portal.example/" + url.trimStart('/')
    }

    /**
     * apkUrl holds the raw server value, which may be empty or relative, so pass it through
     * resolveUrl before use.
     */
    data class Config(
        val latestVersionCode: Int,
        val latestVersionName: String,
        val minSupportedVersionCode: Int,
        val apkUrl: String,
        val message: String,
    )
}
