/*
 * Holds the saved signature file, or null with a message explaining the rejection.
 */
package com.alnenix.onboard

import java.io.File

data class SignatureResult(val file: File?, val problem: String)
