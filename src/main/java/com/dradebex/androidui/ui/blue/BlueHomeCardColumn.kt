/*
 * Stacks card content from the top, aligned to the start edge, in a Column that has no size,
 * padding or other modifier.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun BlueHomeCardColumn(content: @Composable ColumnScope.() -> Unit) {
    // The bare Modifier lets the column wrap its children rather than fill the card.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
