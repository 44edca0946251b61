package com.talrario.android.data

import androidx.test.core.app.ApplicationProvider
import com.talrario.android.TalraRioApp
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.domain.model.LicenseError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How LicenseRepository maps the backend's error code or message. */
@RunWith(RobolectricTestRunner::class)
class LicenseErrorMappingTest {
    @Test
    fun codesAndMessagesMapToLicenseErrors() {
        val repo = HiltGraph.get(ApplicationProvider.getApplicationContext<TalraRioApp>(), LicenseRepository::class.java)
        assertEquals(LicenseError.EXPIRED, repo.mapApiError(410, null))
        assertEquals(LicenseError.DEVICE_LIMIT, repo.mapApiError(null, "Device limit reached"))
        assertEquals(LicenseError.SUSPENDED, repo.mapApiError(403, "forbidden"))
        // The code wins over the message: 404 comes before the "expired" text is looked at.
        assertEquals(LicenseError.NOT_FOUND, repo.mapApiError(404, "expired"))
        assertEquals(LicenseError.NETWORK_ERROR, repo.mapApiError(500, "server error"))
    }
}
