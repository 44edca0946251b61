/*
 * Builds the row content for one country in the server dropdown and highlights the row whose code
 * equals selectedServer. The returned lambda takes an index into items and draws the flag and
 * label. On click it runs a handler built from the selection callback and the dropdown's expanded
 * and search-query states.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.ui.tv.tvFocusable

/**
 * Returns a lambda in the shape of index-based lazy list item content, so an index outside items
 * throws when the row is composed. In the row's modifiers, clip precedes background so the tint
 * keeps the rounded corners, and clickable precedes padding so taps on the padding count.
 */
@Composable
private fun ServerDropdownItem(
    items:          List<DisplayCountry>,
    selectedServer: String,
    onServerSelected: (String) -> Unit,
    expanded:       MutableState<Boolean>,
    searchQuery:    MutableState<String>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val country    = items[index]
    val isSelected = country.code == selectedServer
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(
                if (isSelected) AccentGreen.copy(alpha = 0.1f)
                else Color.Transparent
            )
            .tvFocusable()
            .clickable(
                onClick = remember(onServerSelected, country) {
                    // Remembered per callback and country, so the same handler object is reused
                    // across recompositions until either of them changes.
                    ServerDropdownCountryClick(
                        onServerSelected = onServerSelected,
                        country = country,
                        expanded = expanded,
                        searchQuery = searchQuery
                    )
                }
            )
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(country.flag, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        // Selected rows show the label in the accent color and semi-bold, and the others use the
        // theme's secondary text color.
        Text(
            country.label,
            color = if (isSelected) AccentGreen else AppTheme.palette.textSecondary,
            fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 18.sp
        )
    }
}
