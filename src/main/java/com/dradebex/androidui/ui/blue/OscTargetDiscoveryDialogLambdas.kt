/*
 * Gives each text slot of the OSC discovery dialog a named top-level composable, and collects
 * them, plus two labels declared in their own files, under numbered aliases in one object. Each
 * lambda only reads a string resource when composed, so its text follows the current
 * configuration. The two titles take no receiver, while the labels take RowScope so they fit
 * Row-scoped content slots such as a TextButton's.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradebex.androidui.R

/**
 * 文件 [OscTargetDiscoveryDialog.kt] 的单例 Lambda。The Compose compiler generates its own
 * ComposableSingletons class for that file, so these stay under their own names.
 */
internal object OscTargetDiscoveryDialogLambdas {
  internal val lambda_1: @Composable () -> Unit = OscDiscoveryApplyTitle
  internal val lambda_2: @Composable RowScope.() -> Unit = OscDiscoveryApplyLabel
  internal val lambda_3: @Composable RowScope.() -> Unit = OscDiscoveryCancelLabel
  internal val lambda_4: @Composable () -> Unit = OscDiscoveryTitle
  internal val lambda_5: @Composable RowScope.() -> Unit = OscDiscoveryRescanLabel
  internal val lambda_6: @Composable RowScope.() -> Unit = OscDiscoveryCloseLabel
  /**
   * lambda_7 and lambda_8 point to vals from OscTargetEditLabel.kt and OscDiscoveryUseLabel.kt.
   * OscTargetEditLabel is also passed directly to the edit button in OscHomeCard.
   */
  internal val lambda_7: @Composable RowScope.() -> Unit = OscTargetEditLabel
  internal val lambda_8: @Composable RowScope.() -> Unit = OscDiscoveryUseLabel
}

/** Title of the apply confirmation. */
internal val OscDiscoveryApplyTitle: @Composable () -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_apply_title))
}

internal val OscDiscoveryApplyLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_apply))
}

internal val OscDiscoveryCancelLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_cancel))
}

/** Title of the discovery dialog. */
internal val OscDiscoveryTitle: @Composable () -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_title))
}

internal val OscDiscoveryRescanLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_rescan))
}

internal val OscDiscoveryCloseLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_close))
}
