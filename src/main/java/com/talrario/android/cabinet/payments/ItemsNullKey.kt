/*
 * Holds a key function that maps every item to null.
 */
package com.talrario.android.cabinet.payments

private val ITEMS_NULL_KEY: (Any?) -> Nothing? = {
    null
}
