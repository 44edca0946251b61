/*
 * Key function that returns null for every item and ignores its argument.
 */
package com.talrario.android.ui.screen

object ServerDropdownDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
