package com.alnenix.onboard

// ---- Step metadata ------------------------------------------------------

private data class StepMeta(val key: String, val shortLabel: String, val title: String)
