/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package com.talrario.android.cabinet.referral

/**
 * Items LazyList
 */
private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = contentType(items[index])
}
