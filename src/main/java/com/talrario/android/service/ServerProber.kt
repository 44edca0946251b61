package com.talrario.android.service

import javax.inject.Inject

/**
 * Server prober injected into [VpnForegroundService]. Nothing in the app calls a member of it yet,
 * so it holds none.
 */
class ServerProber @Inject constructor()
