package com.dradebex.androidui.ui.blue

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Equality and hashing come from the icons and title, so identical entries compare equal. The
 * component order, selected icon, title, icon, is what the tab rail destructures.
 */
data class BlueNavItem(
    val selectedIcon: Int,
    val title: String,
    val icon: Int,
) {
    /**
     * One tab of the scrolling rail used by narrow windows; it keeps a minimum width and grows with
     * a long title instead of wrapping it.
     */
    @Composable
    fun Content(selected: Boolean, c: BluePalette, onClick: () -> Unit) {
        val bg by animateColorAsState(if (selected) c.active else Color.Transparent)
        val fg by animateColorAsState(if (selected) c.onActive else c.muted)
        TextButton(
            onClick = onClick,
            modifier = Modifier
                .widthIn(min = BlueUiDimensions.tabMinWidth)
                .height(48.dp)
                .semantics { this.selected = selected },
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.textButtonColors(containerColor = bg, contentColor = fg),
            border = if (selected && LocalBlueTheme.current.skin != BlueSkin.INDUSTRIAL) {
                BorderStroke(1.dp, BlueUi.activeBorder)
            } else {
                null
            },
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
        ) {
            BlueActionTabContent(
                icon = if (selected) selectedIcon else icon,
                label = title,
                selected = selected,
                iconSize = BlueUiDimensions.icon,
            )
        }
    }
}

/**
 * Icon above a one-line label; the colour comes from the enclosing button's content colour.
 */
@Composable
internal fun BlueActionTabContent(icon: Int, label: String, selected: Boolean, iconSize: Dp) {
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = label,
            fontSize = BlueUiDimensions.tabText,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            lineHeight = 14.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}
