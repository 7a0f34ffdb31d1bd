package com.alnenix.onboard

import android.app.Application

/** Fetches the update config for the installed version code. */
fun OnboardModel.fetchUpdateConfig(): AppUpdateChecker.Config? =
    AppUpdateChecker.fetch(AppUpdateChecker.installedVersionCode(getApplication<Application>()))
