/*
 * Submits the finish step: takes a location snapshot, rejects a missing or mock one, then uploads
 * the OTP, device details, coordinates, address and declaration video.
 */
package com.alnenix.onboard

import android.app.Application
import java.io.File
import java.util.Locale
import org.json.JSONObject

suspend fun OnboardModel.finish(app: Application, otp: String, file: File): JSONObject {
    // A live fix is preferred; the stored geoSnapshot is used only when fetchSnapshot returns
    // null.
    val snapshot = DeviceGeoHelper.fetchSnapshot(app) ?: geoSnapshot
    if (snapshot == null) {
        return JSONObject().put("ok", false)
            .put("message", "Could not capture live GPS coordinates. Ensure Location is turned on and try again.")
    }
    if (snapshot.isMock) {
        return JSONObject().put("ok", false)
            .put("message", "Mock or fake GPS location is not allowed for policy acceptance.")
    }
    // Both fields are set before the upload runs, regardless of its result.
    geoSnapshot = snapshot
    completedSummary = snapshot
    // Locale.US keeps a dot separator; latitude 12.5 is sent as 12.5000000 and accuracy 3.456 as
    // 3.46.
    return api.upload(
        "finish",
        token(),
        mapOf(
            "otp" to otp.trim(),
            "device_id" to deviceId,
            "device_info" to deviceInfo,
            "latitude" to "%.7f".format(Locale.US, snapshot.latitude),
            "longitude" to "%.7f".format(Locale.US, snapshot.longitude),
            "accuracy" to "%.2f".format(Locale.US, snapshot.accuracy),
            "address" to snapshot.address,
        ),
        file,
        "declaration.mp4",
    )
}
