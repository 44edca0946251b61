/*
 * Wraps the subscription card as a lazy-list item, passing the license straight through to
 * CurrentSubscriptionCard.
 */
package com.talrario.android.cabinet.payments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.talrario.android.data.api.LicenseDetailData

@Composable
private fun LazyItemScope.CurrentSubscriptionItem(license: LicenseDetailData) { CurrentSubscriptionCard(license) }
