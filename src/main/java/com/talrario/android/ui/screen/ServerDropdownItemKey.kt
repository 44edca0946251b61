/*
 * Maps an index to key(items[index]), and throws for any index outside items.
 */
package com.talrario.android.ui.screen

class ServerDropdownItemKey(
    private val key: (Any?) -> Any?,
    private val items: kotlin.collections.List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = key(items[it])
}
