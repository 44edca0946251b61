/*
 * Function object that returns null for every DisplayCountry it is given.
 */
package com.talrario.android.ui.screen

private object NoContentType : (DisplayCountry) -> Any? {
    override fun invoke(item: DisplayCountry): Any? = null
}
