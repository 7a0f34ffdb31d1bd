/*
 * Immutable value class holding coordinates, accuracy, an address string and an isMock flag,
 * compared by value.
 */
package com.alnenix.onboard

data class GeoSnapshot(
    val latitude: Double, val longitude: Double, val accuracy: Float,
    val address: String, val isMock: Boolean
)
