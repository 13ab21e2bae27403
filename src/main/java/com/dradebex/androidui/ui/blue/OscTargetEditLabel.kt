/*
 * A stored RowScope composable lambda that renders one localized string from the blue_edit
 * resource, passable wherever row content fits.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradebex.androidui.R

internal val OscTargetEditLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.blue_edit))
}
