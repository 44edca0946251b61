package com.talrario.android.data

import android.app.Application
import dagger.hilt.internal.GeneratedComponentManager
import java.lang.reflect.ParameterizedType

/**
 * The app's own Hilt singletons, as its generated component holds them. Test sources are not
 * run through Hilt, so a test-side @EntryPoint is not part of that component; this reads the
 * component's provider of the asked type instead.
 */
object HiltGraph {
    fun <T> get(app: Application, type: Class<T>): T {
        val component = (app as GeneratedComponentManager<*>).generatedComponent()
        val field = component.javaClass.declaredFields.first {
            (it.genericType as? ParameterizedType)?.actualTypeArguments?.singleOrNull() == type
        }
        field.isAccessible = true
        val provider = field.get(component)
        return type.cast(provider.javaClass.getMethod("get").apply { isAccessible = true }.invoke(provider))
    }
}
