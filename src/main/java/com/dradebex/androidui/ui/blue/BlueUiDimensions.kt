/*
 * Fixed Compose sizes in dp and sp shared by the blue UI: control heights, text sizes, card and
 * form paddings. It also holds a rule that shrinks action label text as the label gets longer.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object BlueUiDimensions {
    val actionHeight = 40.dp
    val secondaryHeight = 36.dp
    val tabHeight = 30.dp
    val tabMinWidth = 92.dp
    val icon = 18.dp
    val iconButton = 26.dp

    val brandText = 15.5.sp
    val pageTitle = 15.5.sp
    val groupTitle = 13.5.sp
    val fieldLabel = 13.5.sp
    val body = 11.5.sp
    val bodyLine = 15.5.sp
    val tabText = 11.sp
    val secondaryText = 11.5.sp
    val caption = 11.sp

    val cardHorizontalPadding = 12.dp
    val cardVerticalPadding = 8.dp
    val gap = 6.dp

    // Compact form density
    val formVerticalPadding = 4.dp
    val rowVerticalPadding = 6.dp
    val fieldHeight = 28.dp
    val formActionHeight = 28.dp

    /**
     * The size follows the character count. A 10-character label takes the over-8 branch and gets
     * 12.5sp, and 13 or more characters get 11sp.
     */
    fun actionText(text: String): TextUnit = when {
        text.length > 12 -> 11.sp
        text.length > 8 -> 12.5.sp
        else -> 14.sp
    }
}
