package com.talrario.android.util

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuIpRangesTest {
    @After fun reset() = RuIpRanges.resetForTests()

    @Test
    fun installedRangesAnswerAndCuratedListIsTheFallback() {
        // Not loaded: the curated list answers, and it holds no private range.
        assertFalse(RuIpRanges.contains("10.200.0.1"))
        RuIpRanges.install("""{"ranges":["10.0.0.0/8"]}""")
        assertTrue(RuIpRanges.contains("10.200.0.1"))
        assertFalse(RuIpRanges.contains("11.0.0.1"))
        RuIpRanges.resetForTests()
        assertFalse(RuIpRanges.contains("10.200.0.1"))
    }
}
