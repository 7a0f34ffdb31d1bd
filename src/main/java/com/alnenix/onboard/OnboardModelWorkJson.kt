package com.alnenix.onboard

import org.json.JSONObject

// Run one block that produces a JSON result and return that result.
internal suspend fun awaitJson(block: suspend () -> JSONObject): JSONObject = block()
