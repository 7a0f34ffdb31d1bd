package com.alnenix.onboard

import java.io.File

/** Prepares an ID card side from [source] into an "idfront_"/"idback_" JPEG next to it. */
fun readScannedSide(source: File, back: Boolean): ScannedSide {
    // E.g. a back side from /x/scan.png becomes /x/idback_scan.jpg, same directory.
    val dest = File(source.parentFile, (if (back) "idback_" else "idfront_") + source.nameWithoutExtension + ".jpg")
    val (file, text) = CardScan.readAndPrepare(source, dest)
    return ScannedSide(file, text)
}
