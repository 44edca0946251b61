/*
 * Kotlin binding for the native hev-socks5-tunnel library: three external functions resolve only
 * after the library is loaded, and INSTANCE loads it before handing out one shared object.
 */
package hev.sockstun

import android.util.Log

class TProxyService {

    external fun TProxyStartService(configPath: String, fd: Int)
    external fun TProxyStopService()
    external fun TProxyGetStats(): LongArray?

    companion object {
        private const val TAG = "TProxyService"
        private var loaded = false

        val INSTANCE: TProxyService by lazy {
            ensureLoaded()
            TProxyService()
        }

        // A failed load is rethrown with loaded still false, so the next call tries again.
        fun ensureLoaded() {
            if (!loaded) {
                try {
                    System.loadLibrary("hev-socks5-tunnel")
                    loaded = true
                    Log.e(TAG, "loadLibrary hev-socks5-tunnel SUCCESS")
                } catch (e: UnsatisfiedLinkError) {
                    Log.e(TAG, "loadLibrary hev-socks5-tunnel FAILED: ${e.message}")
                    throw e
                }
            }
        }
    }
}
