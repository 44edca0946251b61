/*
 * A plain four-value enum of network kinds, NONE included.
 */
package com.talrario.android.service

enum class NetworkType { WIFI, MOBILE, ETHERNET, NONE }
