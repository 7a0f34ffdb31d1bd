/*
 * Checks how OnboardModel reads a status answer. FixedPortal returns a chosen JSON body to every
 * request, and each model is built fresh after a token is stored. awaitIdle runs after
 * construction and after refresh, so the answer has been applied before fields are read.
 */
package com.alnenix.onboard

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How OnboardModel takes the portal's state answers in. */
@RunWith(RobolectricTestRunner::class)
class ModelApplyTest {
    @get:Rule val portal = FixedPortal()
    private val token = "a".repeat(40)

    private fun state(vararg fields: Pair<String, Any?>) =
        JSONObject().put("ok", true).put("token", token).put("step", "personal").apply { fields.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

    private fun resume(answer: JSONObject): OnboardModel {
        portal.answer(answer)
        storeToken(token)
        return OnboardModel(ApplicationProvider.getApplicationContext()).also { awaitIdle(it) }
    }

    @Test
    fun dateOfBirthIsKeptOnlyInItsShapeAndNullTextsReadEmpty() {
        // A date not in yyyy-mm-dd shape, a name reading NULL with spaces, and a null father's
        // name all come back empty; other texts are trimmed.
        var model = resume(state("dob" to "14/05/1990", "name" to " NULL ", "father_name" to null, "mother_name" to " Sita "))
        assertEquals("", model.personDob)
        assertEquals("", model.person)
        assertEquals("", model.personFather)
        assertEquals("Sita", model.personMother)
        // 0000-00-00 has the right shape but still reads as empty.
        model = resume(state("dob" to "0000-00-00"))
        assertEquals("", model.personDob)
        model = resume(state("dob" to "1990-05-14"))
        assertEquals("1990-05-14", model.personDob)
    }

    @Test
    fun aShortTokenDoesNotReplaceTheStoredOne() {
        // A 40-character token is stored first; the 5-character token in the answer must leave it
        // in place.
        resume(state("token" to "short"))
        assertEquals(token, storedToken())
    }

    @Test
    fun clauseIsKeptWhenTheNextAnswerHasNone() {
        val clause = JSONObject().put("code", "POL-2").put("text", "Confidentiality").put("index", 2).put("total", 3)
        val model = resume(state("clause" to clause))
        // The second answer has no clause field, so the clause values from the first must survive
        // the refresh.
        portal.answer(state())
        model.refresh()
        awaitIdle(model)
        assertEquals("POL-2", model.clauseCode)
        assertEquals(2, model.clauseIndex)
        assertEquals("Confidentiality", model.clauseText)
    }

    @Test
    fun anAnswerThatIsNotJsonIsShownAsTheError() {
        // A plain-text body cannot be parsed as JSON; the model must show it as the error, stay on
        // login and keep the stored token.
        portal.body = "Service unavailable"
        storeToken(token)
        val model = OnboardModel(ApplicationProvider.getApplicationContext()).also { awaitIdle(it) }
        assertEquals("Service unavailable", model.error)
        assertEquals("login", model.phase)
        assertEquals(token, storedToken())
    }
}
