package com.alnenix.onboard

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

/** AppUpdateChecker's rules: which answers offer an update, and how the APK URL resolves. */
class UpdateCheckerTest {
    @get:Rule val portal = FixedPortal()

    @Test
    fun fetchSkipsAnEndpointThatOffersNothing() {
        for (body in listOf("<html>busy</html>", """{"success":false,"latest_version_code":5}""", """{"success":true}""")) {
            portal.body = body
            assertNull(body, AppUpdateChecker.fetch(1))
        }
    }

    @Test
    fun fetchReadsAnOfferWithoutSuccessField() {
        portal.answer(JSONObject().put("latest_version_code", 3).put("latest_version_name", " 1.2.0 ").put("apk_url", "a.apk"))
        assertEquals(AppUpdateChecker.Config(3, "1.2.0", 0, "a.apk", ""), AppUpdateChecker.fetch(1))
    }

    @Test
    fun resolveUrlKeepsAbsoluteAndAnchorsRelativeUrls() {
        assertEquals("https://portal.example/apps.php", AppUpdateChecker.resolveUrl("  "))
        assertEquals("HTTP://files.example/x.apk", AppUpdateChecker.resolveUrl("HTTP://files.example/x.apk"))
        assertEquals("https://portal.example/files/x.apk", AppUpdateChecker.resolveUrl("/files/x.apk"))
    }
}
