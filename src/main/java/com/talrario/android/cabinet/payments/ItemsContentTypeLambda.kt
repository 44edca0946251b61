package com.talrario.android.cabinet.payments

// Maps a list index to the content type of the item at that index.
private fun itemsContentTypeLambda(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index ->
            contentType(items[index])
        }
