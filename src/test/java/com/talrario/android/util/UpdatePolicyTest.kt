package com.talrario.android.util

import com.talrario.android.util.UpdatePolicy.Decision
import org.junit.Assert.assertEquals
import org.junit.Test

class UpdatePolicyTest {
    @Test
    fun classifiesByLatestAndFloor() {
        assertEquals(Decision.Mandatory("1.10.0"), UpdatePolicy.classify("1.9", "1.10.0", "1.9.1", true))
        assertEquals(Decision.Optional("1.10.0"), UpdatePolicy.classify("1.9", "1.10.0", "1.9", true))
        // Below the floor but nothing newer to install: no prompt.
        assertEquals(Decision.UpToDate, UpdatePolicy.classify("1.9", "1.9.0", "2.0", true))
        assertEquals(Decision.UpToDate, UpdatePolicy.classify("1.9", " ", null, true))
        assertEquals(Decision.Unreachable, UpdatePolicy.classify("1.9", "2.0", null, false))
    }
}
