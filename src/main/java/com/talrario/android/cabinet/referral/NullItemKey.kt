/*
 * Ignores its item argument and returns null for every item.
 */
package com.talrario.android.cabinet.referral

/**
 * Items LazyList
 */
private class NullItemKey() : Function1<Any, Any?> {
    override fun invoke(item: Any) = null
}
