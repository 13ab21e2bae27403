/*
 * Stores, as a ready-made value, a composable lambda with a RowScope receiver that renders one
 * localized text string.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradebex.androidui.R

internal val OscDiscoveryUseLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_use))
}
