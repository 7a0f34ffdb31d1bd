package com.alnenix.onboard

import java.io.File

// Cut the signature out of the photo into a PNG written next to the source photo.
suspend fun processSignature(source: File): SignatureResult =
    SignatureClean.process(source, File(source.parentFile, "sign_${source.nameWithoutExtension}.png"))
