/*
 * Maps each onboarding step key to its labels and draws that step's header; STEPS order supplies
 * both the shown step number and the total.
 */
package com.alnenix.onboard

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// ---- Step metadata ------------------------------------------------------

private data class StepMeta(val key: String, val shortLabel: String, val title: String)

/**
 * Position here becomes the shown step number, so reordering or inserting entries renumbers later
 * steps.
 */
private val STEPS = listOf(
    StepMeta("personal", "Personal", "Personal details"),
    StepMeta("background", "Background", "Education and last employer"),
    StepMeta("pan", "PAN", "PAN card"),
    StepMeta("identity", "ID", "Identity document"),
    StepMeta("bank", "Bank", "Bank account"),
    StepMeta("photo", "Photo", "Live selfie and signature"),
    StepMeta("screening", "Screening", "Screening questions"),
    StepMeta("policy", "Policy", "Company policy"),
    StepMeta("accept", "Declaration", "Declaration and acceptance"),
)

/** "Step n of 9" with the step's short label, then its title; an unknown step shows only a title. */
@Composable
internal fun StepHeader(step: String) {
    val index = STEPS.indexOfFirst { it.key == step }
    /**
     * indexOfFirst gives -1 for any key not listed, which falls back to a generic title.
     */
    if (index < 0) {
        Text("Onboarding", style = MaterialTheme.typography.titleLarge)
        return
    }
    val meta = STEPS[index]
    /**
     * The index is zero-based, so "bank" at index 4 displays as Step 5 of 9.
     */
    Text("Step ${index + 1} of ${STEPS.size} · ${meta.shortLabel}", color = Color(0xFF475569))
    Text(meta.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
}
