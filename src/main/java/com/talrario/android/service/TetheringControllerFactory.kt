/*
 * Every create call returns a new SystemTetheringController for the given context.
 */
package com.talrario.android.service

import android.content.Context

object TetheringControllerFactory {
    fun create(context: Context): TetheringController {
        return SystemTetheringController(context)
    }
}
