/*
 * Renders a fixed list of Yes/No screening questions grouped under section headings, followed by a
 * free-text explanation field and a submit action. Each answer is kept in a form under its
 * question's key, and picking a chip writes "yes" or "no" there. When an answer equals its
 * question's flag, that question's hint appears below it. On submit, any empty answer shows an
 * error; otherwise the answers go to the model as a JSON string, together with the trimmed
 * explanation.
 */
package com.alnenix.onboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private data class ScreeningQuestion(
    val key: String,
    val section: String,
    val text: String,
    val flag: String,
    val hint: String
)

private val QUESTIONS = listOf(
    ScreeningQuestion("criminal_case", "Legal", "Has any criminal case ever been registered against you?", "yes",
        "Give the case, the court and its status."),
    ScreeningQuestion("dismissed", "Employment", "Have you ever been dismissed or asked to resign by an employer?", "yes",
        "Name the employer and the reason."),
    ScreeningQuestion("dual_employment", "Employment", "Do you hold any other job or business at present?", "yes",
        "Name it and say whether you will leave it."),
    ScreeningQuestion("relative_employee", "Conflict of interest", "Does a relative of yours work for the company?", "yes",
        "Give the name, relation and department."),
    ScreeningQuestion("info_incomplete", "Declaration", "Is any detail you gave in this onboarding incomplete or not correct?", "yes",
        "Say which detail and why."),
)

/** The screening questions, answered Yes/No, with a confession for any answer that needs explaining. */
@Composable
internal fun ScreeningStep(model: OnboardModel) {
    val form = rememberForm(model, *QUESTIONS.map { it.key to "" }.toTypedArray(), "confession" to "")
    /**
     * Holds the last heading shown, so a heading prints only when the section changes. Questions
     * of one section must therefore stay next to each other in QUESTIONS; for example, the two
     * Employment entries share a single heading.
     */
    var section = ""
    QUESTIONS.forEach { q ->
        if (q.section != section) {
            section = q.section
            Text(section, fontWeight = FontWeight.Bold)
        }
        Text(q.text)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("yes" to "Yes", "no" to "No").forEach { (value, label) ->
                FilterChip(form[q.key] == value, { form[q.key] = value }, { Text(label) })
            }
        }
        if (form[q.key] == q.flag) Text(q.hint, color = Color(0xFF475569))
    }
    FormField(form, "confession", "Explanation (needed for any flagged answer)")
    Action("Submit screening", model) {
        // An unanswered question still holds the empty string it started with, so one missed chip
        // blocks submission.
        if (QUESTIONS.any { form[it.key].isEmpty() }) model.showError("Answer every question.")
        else model.submitScreening(JSONObject(form.fields(*QUESTIONS.map { it.key }.toTypedArray())).toString(), form["confession"].trim())
    }
}
