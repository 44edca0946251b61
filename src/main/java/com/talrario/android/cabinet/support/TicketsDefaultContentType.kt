package com.talrario.android.cabinet.support

/**
 * Gives every ticket item a null content type, so all rows share one type.
 */
object TicketsDefaultContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
