package com.talrario.android.cabinet.support

/**
 * Gives every chat item a null content type, so all rows share one type.
 */
object ChatItemsDefaultContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
