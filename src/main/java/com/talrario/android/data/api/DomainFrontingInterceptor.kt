package com.talrario.android.data.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp Interceptor for Domain Fronting.
 *
 * Connects to a CDN-hosted domain (frontingDomain) but sets the HTTP Host header
 * to the real API domain (realDomain), so the CDN routes the request by the Host header.
 */
class DomainFrontingInterceptor(
    private val frontingDomain: String,
    private val realDomain: String,
) : Interceptor {

    /**
     * Only the URL host is swapped. Scheme, port, path and query stay as they were, so the
     * fronting domain must serve the same paths.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val originalUrl = originalRequest.url

        // Rebuild URL with the fronting domain as host
        val frontedUrl = originalUrl.newBuilder()
            .host(frontingDomain)
            .build()

        // Set Host header to the real domain for CDN routing
        val frontedRequest = originalRequest.newBuilder()
            .url(frontedUrl)
            .header("Host", realDomain)
            .build()

        // The URL now points at frontingDomain while the Host header names realDomain. The
        // connection goes to the CDN, which forwards the request by Host.
        return chain.proceed(frontedRequest)
    }
}
