package com.alnenix.onboard

import java.io.File

// Prepare the selfie as a JPEG written next to the source photo.
suspend fun prepareSelfie(source: File): File =
    CardScan.prepareJpeg(source, File(source.parentFile, "selfie_${source.nameWithoutExtension}.jpg"))
