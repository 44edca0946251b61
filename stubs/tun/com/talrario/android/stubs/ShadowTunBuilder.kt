// Stand-in for the TUN device under Robolectric: VpnService.Builder.establish() hands back a file
// descriptor of a fresh temporary file instead of a kernel TUN interface (Robolectric has none).
// The String overloads of addAddress/addRoute/addDnsServer parse with a libcore call the JVM lacks,
// and app checks ask the package service Robolectric does not have, so these go to the app's own
// PackageManager and the parsed address to the InetAddress overloads; the Builder keeps what the code set,
// readable through lastBuilder.
package com.talrario.android.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject lateinit var realBuilder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        realBuilder.addDnsServer(InetAddress.getByName(address))

    /** Real Builder: throws NameNotFoundException for an unknown package. */
    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        lastBuilder = realBuilder
        val file = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        @Volatile var lastBuilder: VpnService.Builder? = null
    }
}
