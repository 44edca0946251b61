/*
 * Maps an index to contentType(items[index]). An index outside items throws
 * IndexOutOfBoundsException.
 */
package com.talrario.android.ui.screen

class ServerDropdownItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
