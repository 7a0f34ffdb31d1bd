package com.alnenix.onboard

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Device identity and one-shot location snapshot helpers.
 */
object DeviceGeoHelper {

    /** Stable fingerprint of this phone: the first 32 hex chars of a SHA-256
     *  over ANDROID_ID and hardware fields. ANDROID_ID is treated as "unknown"
     *  when blank or the known shared value. If hashing fails, the
     *  ANDROID_ID (or "unknown") is returned as is. */
    fun getDeviceId(context: Context): String {
        // Any failure reading ANDROID_ID counts as "unknown" rather than aborting.
        val androidId: String? = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
        } catch (_: Exception) { null }

        val raw = (androidId ?: "unknown") +
            "|${Build.BOARD}|${Build.BRAND}|${Build.HARDWARE}|${Build.MANUFACTURER}"

        return try {
            val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
            // SHA-256 gives 32 bytes, or 64 hex chars; keeping 32 chars leaves the first 16 bytes,
            // e.g. byte -1 becomes "ff".
            bytes.joinToString("") { "%02x".format(it) }.take(32)
        } catch (_: Exception) {
            // This fallback is not hashed, so its format differs from the 32-char hex id.
            androidId ?: "unknown"
        }
    }

    /** Human-readable device identity: manufacturer, model, Android version
     *  and SDK level. */
    fun getDeviceInfo(): String {
        val brand = Build.MANUFACTURER.trim()
        val pretty = brand.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
        val model = Build.MODEL.trim()
        // Avoids doubling the maker: "maker" with "Maker X1" gives "Maker X1", while "X1" gives
        // "Maker X1".
        val device = if (model.startsWith(pretty, ignoreCase = true)) model else "$pretty $model"
        return "$device · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) · Onboard v1.0.0"
    }

    /** Quick, synchronous check — does not request a fix, only reports
     *  whether the GPS or network provider is enabled. */
    fun isLocationEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        return try {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (_: Exception) { false }
    }

    /** Most recent last-known fix across providers — used as the fallback
     *  whenever a fresh fix can't be obtained in time. */
    @SuppressLint("MissingPermission")
    private fun bestLastKnown(lm: LocationManager): Location? {
        val providers = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
            add(LocationManager.PASSIVE_PROVIDER)
        }
        // The newest fix wins even if it is less accurate; the result is null when no provider has
        // a fix.
        return providers.mapNotNull {
            // Each provider is queried on its own, so one that throws does not drop the others.
            try { lm.getLastKnownLocation(it) } catch (_: Exception) { null }
        }.maxByOrNull { it.time }
    }

    /** Requests a current fix from the best enabled provider:
     *   • API ≥30 → LocationManager.getCurrentLocation
     *   • older   → requestSingleUpdate on the main looper
     *  Falls back to the best last-known fix when no provider is enabled,
     *  the request fails, or no fix arrives within 8 s. */
    @SuppressLint("MissingPermission")
    private suspend fun requestFreshLocation(context: Context): Location? = suspendCancellableCoroutine { cont ->
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm == null) { cont.resume(null); return@suspendCancellableCoroutine }
        val handler = Handler(Looper.getMainLooper())
        var done = false
        // Single place anything may resume the continuation, so it resumes only once.
        fun finish(loc: Location?) {
            // The timeout stays posted after a fix arrives; this guard turns its later call into a
            // no-op.
            if (done) return
            done = true
            // A fix of null from the provider also falls back to the best last-known fix, so null
            // reaches the caller only when no provider has any fix at all.
            if (cont.isActive) cont.resume(loc ?: bestLastKnown(lm))
        }
        fun enabled(p: String) = try { lm.isProviderEnabled(p) } catch (_: Throwable) { false }
        val provider = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && enabled(LocationManager.FUSED_PROVIDER) ->
                LocationManager.FUSED_PROVIDER
            enabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            enabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> null
        }
        if (provider == null) { finish(bestLastKnown(lm)); return@suspendCancellableCoroutine }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The executor posts onto the main-looper handler, so the consumer runs on the
                // same thread as the timeout and both see one `done` flag.
                lm.getCurrentLocation(provider, null, Executor { handler.post(it) },
                    Consumer { finish(it) })
                // The delay is in milliseconds, so 8_000 gives the 8 s timeout.
                handler.postDelayed({ finish(bestLastKnown(lm)) }, 8_000)
            } catch (_: Exception) { finish(bestLastKnown(lm)) }
        } else {
            try {
                val listener = object : LocationListener {
                    // Unregisters before finishing so the listener does not stay registered after
                    // the first fix.
                    override fun onLocationChanged(loc: Location) { lm.removeUpdates(this); finish(loc) }
                    @Deprecated("Deprecated in Java") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {}
                }
                lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                handler.postDelayed({
                    try { lm.removeUpdates(listener) } catch (_: Throwable) {}
                    finish(bestLastKnown(lm))
                }, 8_000)
            } catch (_: Exception) { finish(bestLastKnown(lm)) }
        }
    }

    /** One-shot location snapshot with a reverse-geocoded address, taken on
     *  the IO dispatcher. Returns null when no fix is available. */
    @SuppressLint("MissingPermission")
    suspend fun fetchSnapshot(context: Context): GeoSnapshot? = withContext(Dispatchers.IO) {
        val loc = requestFreshLocation(context) ?: return@withContext null
        val address = reverseGeocode(context, loc.latitude, loc.longitude)
        // Accuracy is in meters, as reported by Location.
        GeoSnapshot(loc.latitude, loc.longitude, loc.accuracy, address, isMock(loc))
    }

    /** Whether the fix comes from a mock provider — uses isMock on API 31+
     *  and the deprecated isFromMockProvider before that. */
    private fun isMock(loc: Location): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock else @Suppress("DEPRECATION") loc.isFromMockProvider
    } catch (_: Exception) { false }

    /** Address line for the coordinates, or the sub-locality, locality,
     *  admin area and postal code joined when there is no address line.
     *  "" when no geocoder is present or nothing is found. Blocking call. */
    @Suppress("DEPRECATION")
    private fun reverseGeocode(context: Context, lat: Double, lng: Double): String {
        return try {
            if (!Geocoder.isPresent()) return ""
            // Locale.US keeps address text in one language whatever the device locale; only the
            // first match is used.
            val list = Geocoder(context, Locale.US).getFromLocation(lat, lng, 1)
            list?.firstOrNull()?.let { a ->
                a.getAddressLine(0)?.trim()?.takeIf { it.isNotEmpty() }
                    ?: listOfNotNull(a.subLocality, a.locality, a.adminArea, a.postalCode)
                        .joinToString(", ")
            }.orEmpty()
        } catch (_: Exception) { "" }
    }
}
