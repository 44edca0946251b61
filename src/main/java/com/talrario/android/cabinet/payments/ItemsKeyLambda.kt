package com.talrario.android.cabinet.payments

// Maps a list index to the key of the item at that index.
private fun itemsKeyLambda(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index ->
            key(items[index])
        }
