package com.talrario.android.ui.viewmodel

import androidx.lifecycle.ViewModel

/**
 * Holds only the nested MyIpState type; a default MyIpState reports measured as true while ip,
 * country and countryCode stay empty.
 */
class MainViewModel : ViewModel() {

    /**
     * Состояние «моего IP».
     * [measured] — уже были измерения.
     * [loading] — идёт загрузка.
     * [ip], [country], [countryCode] — значения или пусто.
     */
    data class MyIpState(
        val ip: String = "",
        val country: String = "",
        val countryCode: String = "",
        val isVpn: Boolean = false,
        val loading: Boolean = false,
        val measured: Boolean = true
    )

}
