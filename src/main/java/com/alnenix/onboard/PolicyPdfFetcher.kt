package com.alnenix.onboard

import java.io.File

/** Downloads the policy PDF into [dest]; the result describes any problem. */
fun OnboardModel.fetchPolicyPdf(dest: File): String = api.policyPdf(token(), dest)
