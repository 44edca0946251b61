package com.talrario.android.cabinet.support

/**
 * Maps a lazy-list index to a key by applying key to that item.
 */
internal class TicketsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
