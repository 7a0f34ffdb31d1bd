package com.alnenix.onboard

/** Result of the on-device photo-quality gate. */
data class QualityResult(val ok: Boolean, val reason: String)
