/*
 * Shows a back-arrow icon button as a function object taking a Composer and an Int, so it can
 * stand in for a content lambda.
 */
package com.talrario.android.cabinet.referral

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer

/**
 * Back button content
 */
private class BackButtonContent(
    private val onBack: () -> Unit
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // onBack is passed straight through as the click handler, and the icon has no content
        // description.
        IconButton(
        onClick = onBack,
        content = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
    )
    }
}
