package com.talrario.android.cabinet.support

/**
 * Maps a lazy-list index to its content type through contentType.
 */
internal class ChatItemsContentType(
    private val contentType: (Any?) -> Nothing?,
    private val items: List<Any>
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        return contentType(items[index])
    }
}
