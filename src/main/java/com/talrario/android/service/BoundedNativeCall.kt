package com.talrario.android.service

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.ExecutionException

/**
 * Runs native calls on one dedicated thread with a time bound. A call that does not return in
 * time leaves the thread stuck inside native code, so the instance is marked poisoned and every
 * later call returns [Outcome.Poisoned] at once.
 */
class BoundedNativeCall(threadName: String) {

    sealed class Outcome<out T> {
        data class Ok<T>(val value: T) : Outcome<T>()
        object TimedOut : Outcome<Nothing>()
        object Poisoned : Outcome<Nothing>()
        data class Failed(val error: Throwable) : Outcome<Nothing>()
    }

    @Volatile private var poisoned = false

    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, threadName).apply { isDaemon = true }
    }

    fun isPoisoned(): Boolean = poisoned

    @Synchronized
    fun <T> call(timeoutMs: Long, label: String, block: () -> T): Outcome<T> {
        if (poisoned) return Outcome.Poisoned
        val future = executor.submit<T> { block() }
        return try {
            Outcome.Ok(future.get(timeoutMs, TimeUnit.MILLISECONDS))
        } catch (e: TimeoutException) {
            poisoned = true
            Outcome.TimedOut
        } catch (e: ExecutionException) {
            Outcome.Failed(e.cause ?: e)
        } catch (e: Throwable) {
            Outcome.Failed(e)
        }
    }
}
