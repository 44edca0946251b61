/*
 * Click handler for a country row in the server dropdown. It reports the country code, then closes
 * the dropdown and clears the search text, so the next opening starts with an empty query.
 */
package com.talrario.android.ui.screen

import androidx.compose.runtime.MutableState

class ServerDropdownCountryClick(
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
