package com.talrario.android.service

import org.junit.Assert.assertEquals
import org.junit.Test

class RunShellScriptTest {

    @Test(timeout = 20_000)
    fun scriptThatWritesMoreThanAPipeHoldsStillEnds() {
        assertEquals(3, runShellScript("head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2; exit 3"))
    }
}
