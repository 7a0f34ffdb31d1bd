/*
 * Builds an OnboardModel around the stored Application for ViewModelProvider, returning it
 * whatever modelClass is requested.
 */
package com.alnenix.onboard

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class OnboardModelFactory(private val app: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = OnboardModel(app) as T
}
