/*
 * Places a 20dp mirror icon at the centre of whatever area the caller's layout grants.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// 居中显示的镜像图标，白色 60% 不透明度
@Composable
internal fun MirrorIconBox() {
    // fillMaxSize takes the parent's full bounds, so the icon's position depends on the parent's
    // size.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Icon(
            painter = painterResource(R.drawable.ic_blue_mirror),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White.copy(alpha = 0.6f),
        )
    }
}
