package com.talrario.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import javax.inject.Inject
import javax.inject.Singleton

/** Наличие интернета по данным ConnectivityManager. */
@Singleton
class NetworkErrorHandler @Inject constructor(@ApplicationContext private val context: Context) {
    private val _isOffline = MutableStateFlow(!hasInternet())
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()

    fun hasInternet(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun checkConnectivity() {
        _isOffline.value = !hasInternet()
    }
}
