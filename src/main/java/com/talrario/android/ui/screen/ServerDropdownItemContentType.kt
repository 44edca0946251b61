package com.talrario.android.ui.screen

class ServerDropdownItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be within items, else IndexOutOfBoundsException.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
