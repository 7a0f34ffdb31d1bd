package com.alnenix.onboard

// Data models
data class FamilyMember(
    val name: String, val relation: String, val dob: String, val gender: String,
    val aadhaar: String, val livesWith: Boolean, val town: String, val state: String,
    val dependent: Boolean, val pfShare: Int, val guardian: String
)
