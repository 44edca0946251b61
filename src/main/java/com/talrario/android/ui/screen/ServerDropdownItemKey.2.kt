package com.talrario.android.ui.screen

/**
 * Maps a list index to the key for that item.
 */
private class ServerDropdownItemKey(
    private val key: (DisplayCountry) -> Any,
    private val items: List<DisplayCountry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
