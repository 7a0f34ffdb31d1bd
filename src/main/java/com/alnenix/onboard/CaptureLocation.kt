/*
 * Stores a fresh location snapshot on the model, setting an error when none is acquired and
 * discarding snapshots flagged as mock.
 */
package com.alnenix.onboard

import android.app.Application

suspend fun OnboardModel.captureLocation(app: Application) {
    try {
        val snapshot = DeviceGeoHelper.fetchSnapshot(app)
        if (snapshot == null) {
            error = "Could not acquire GPS signal. Step near a window or outdoors and tap Capture GPS Location."
            return
        }
        if (snapshot.isMock) {
            geoSnapshot = null
            error = "Mock or fake GPS location is not permitted."
        } else {
            geoSnapshot = snapshot
        }
    } finally {
        // Runs on every exit, including the early return and exceptions, so locating is always
        // cleared.
        locating = false
    }
}
