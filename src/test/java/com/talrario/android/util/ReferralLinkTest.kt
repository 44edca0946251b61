package com.talrario.android.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReferralLinkTest {
    @Test
    fun pathCodeWinsOverQueryAndIsCleanedUp() {
        assertEquals("AB12CD", ReferralLink.codeFrom("https://x.test/register/r/ab-12_cd?ref=OTHER1"))
        assertEquals("ZZ99", ReferralLink.codeFrom("https://x.test/?code=zz99"))
    }

    @Test
    fun codesOutsideFourToSixteenCharsAreRejected() {
        assertNull(ReferralLink.codeFrom("https://x.test/register/r/a-b-c"))
        assertNull(ReferralLink.codeFrom("https://x.test/?ref=ABCDEFGHIJKLMNOPQRS"))
        assertNull(ReferralLink.codeFrom("https://x.test/register"))
    }
}
