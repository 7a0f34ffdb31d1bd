package com.alnenix.onboard

/**
 * Private to this file; data class equality compares all five string fields.
 */
private data class ScreeningQuestion(
    val key: String,
    val section: String,
    val text: String,
    val flag: String,
    val hint: String
)
