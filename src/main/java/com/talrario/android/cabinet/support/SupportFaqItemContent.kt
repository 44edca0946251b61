/*
 * Supplies the content of one lazy-list item, which shows FaqCard followed by a 16 dp gap.
 */
package com.talrario.android.cabinet.support

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val SupportFaqItemContent: @Composable LazyItemScope.() -> Unit = content@{
                // FAQ
                FaqCard()
                // Keeps space between the card and whatever item comes next in the list.
                Spacer(modifier = Modifier.height(16.dp))
            }
