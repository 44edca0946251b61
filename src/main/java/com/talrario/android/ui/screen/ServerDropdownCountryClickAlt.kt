/*
 * Runs the same three steps as ServerDropdownCountryClick. It passes country.code to
 * onServerSelected, sets expanded to false and empties searchQuery, so no query is left behind.
 */
package com.talrario.android.ui.screen

import androidx.compose.runtime.MutableState

class ServerDropdownCountryClickAlt(
    private val onServerSelected: (String) -> Unit,
    private val country: DisplayCountry,
    private val expanded: MutableState<Boolean>,
    private val searchQuery: MutableState<String>
) : () -> Unit {
    override fun invoke() {
                                onServerSelected(country.code)
                                expanded.value = false
                                searchQuery.value = ""
    }
}
