package com.talrario.android.data.api

/**
 * The one setting that points the app's server calls at another backend (a local stand-in):
 * the Java system property `talrario.backend`, e.g. `http://127.0.0.1:8080`. Unset, every URL
 * stays as the code builds it. Read here only.
 */
object BackendOverride {
    const val PROPERTY = "talrario.backend"

    /** Scheme, host and port of the backend in force, or null for the code's own hosts. */
    fun base(): String? = System.getProperty(PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** [url] with its scheme, host and port replaced by the backend in force (path and query kept). */
    fun url(url: String): String {
        val base = base() ?: return url
        val rest = url.substringAfter("://", url)
        val slash = rest.indexOf('/')
        return base + if (slash >= 0) rest.substring(slash) else "/"
    }
}
