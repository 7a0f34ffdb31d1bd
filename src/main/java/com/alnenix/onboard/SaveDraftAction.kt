package com.alnenix.onboard

import org.json.JSONObject

/** Posts a step's data to the "draft" action. */
fun OnboardModel.saveDraftAction(tok: String, stepName: String, data: JSONObject): JSONObject =
    api.postAction("draft", tok, mapOf("step" to stepName, "data" to data.toString()))
