package com.talrario.android.data.api

import javax.inject.Inject

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that retries requests when the server returns 429 Too Many Requests.
 *
 * Performs up to [MAX_RETRIES] retries with exponential backoff (1s, 2s, 4s),
 * blocking the calling thread with [Thread.sleep] between attempts.
 */
class RetryInterceptor @Inject constructor() : Interceptor {

    companion object {
        const val MAX_RETRIES = 3
        const val MAX_DELAY_MS = 60_000L // 60 seconds
        const val BASE_DELAY_MS = 1_000L  // 1 second

        /**
         * Calculates the delay for a given retry attempt using exponential backoff:
         * delay = min(baseDelay * 2^attempt, maxDelay)
         *
         * @param attempt Zero-based retry attempt index (0 = first retry)
         * @return Delay in milliseconds, capped at [MAX_DELAY_MS]
         */
        fun delayForAttempt(attempt: Int): Long {
            // attempt 0, 1, 2 gives 1000, 2000, 4000 ms; the 60 s cap is reached from attempt 6
            // (64000 ms).
            val delay = BASE_DELAY_MS * (1L shl attempt) // 2^attempt
            return minOf(delay, MAX_DELAY_MS)
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)
        var retryCount = 0

        while (response.code == 429 && retryCount < MAX_RETRIES) {
            // Each discarded 429 response is closed before the next proceed so its connection is
            // released.
            response.close()

            val delay = delayForAttempt(retryCount)
            // Blocks the OkHttp calling thread; up to 7 s in total across three retries.
            Thread.sleep(delay)
            retryCount++

            response = chain.proceed(request)
        }

        // After the retries run out, the last response, which may still be a 429, is returned to
        // the caller.
        return response
    }
}
