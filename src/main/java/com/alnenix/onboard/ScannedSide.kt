package com.alnenix.onboard

import java.io.File

/** One scanned document side: the image file and its text. */
data class ScannedSide(val file: File, val text: String)
