package com.alnenix.onboard

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Scan one side of the identity card and check it against the typed number and the
// other side. A failure while scanning is reported on the side being scanned.
internal suspend fun OnboardModel.scanIdentitySide(back: Boolean, type: String, number: String, source: File) {
    try {
        val side = withContext(Dispatchers.IO) { readScannedSide(source, back) }
        if (back) {
            val front = idFront
            // Without a stored front, the same-side check is skipped and the back is judged
            // against empty front text.
            val backSame = front != null && withContext(Dispatchers.IO) { samePhotoFrontAndSide(front, side) }
            val backProblem = if (backSame) CardScan.SAME_SIDE
            else CardScan.backProblem(type, number, front?.text ?: "", side.text)
            // An empty problem string means the back is accepted. Any other value discards it and
            // becomes the shown message.
            idBack = if (backProblem.isEmpty()) side else null
            idBackMsg = backProblem
        } else {
            val frontOk = CardScan.matches(side.text, number, digitsOnly = type == "aadhaar")
            idFront = if (frontOk) side else null
            idFrontMsg = if (frontOk) "" else if (side.text.isBlank())
                "The front side could not be read. Photograph the full card in clear light."
            else "The number on the front side does not match what you typed. Check the number or retake the photo."
            // Front and back photographed earlier must also be from the same document.
            val back = idBack
            // A newly accepted front re-checks a back stored earlier. The back is dropped only
            // when that check finds a problem; otherwise its message is left as is.
            if (frontOk && back != null) {
                val backSame = withContext(Dispatchers.IO) { samePhotoSideAndBack(side, back) }
                val backProblem = if (backSame) CardScan.SAME_SIDE
                else CardScan.backProblem(type, number, side.text, back.text)
                if (backProblem.isNotEmpty()) {
                    idBack = null
                    idBackMsg = backProblem
                }
            }
        }
    } catch (e: Exception) {
        val message = "The photo could not be processed. Take it again."
        if (back) idBackMsg = message else idFrontMsg = message
    } finally {
        // Reset after success and after every caught failure.
        scanning = false
    }
}
