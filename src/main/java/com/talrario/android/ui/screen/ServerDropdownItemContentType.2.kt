package com.talrario.android.ui.screen

/**
 * Maps a list index to that item's content type.
 */
private class ServerDropdownItemContentType(
    private val contentType: (DisplayCountry) -> Any?,
    private val items: List<DisplayCountry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
