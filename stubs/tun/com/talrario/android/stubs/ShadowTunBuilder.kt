// Stand-in for the TUN device under Robolectric: VpnService.Builder.establish() hands back a file
// descriptor of a fresh temporary file instead of a kernel TUN interface (Robolectric has none).
// The Builder's other calls (addresses, routes, excluded apps) run unchanged and stay readable
// through lastBuilder.
package com.talrario.android.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject lateinit var realBuilder: VpnService.Builder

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
