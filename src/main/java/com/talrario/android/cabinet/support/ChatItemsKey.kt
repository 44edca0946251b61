package com.talrario.android.cabinet.support

/**
 * Maps a lazy-list index to a key by applying key to that item.
 */
internal class ChatItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must be within items; an out-of-range index throws.
        return key(items[index])
    }
}
