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
  internal val lambda_1: @Composable () -> Unit = OscTargetDiscoveryDialogLambda1
  internal val lambda_2: @Composable RowScope.() -> Unit = OscTargetDiscoveryDialogLambda2
  internal val lambda_3: @Composable RowScope.() -> Unit = OscTargetDiscoveryDialogLambda3
  internal val lambda_4: @Composable () -> Unit = OscTargetDiscoveryDialogLambda4
  internal val lambda_5: @Composable RowScope.() -> Unit = OscTargetDiscoveryDialogLambda5
  internal val lambda_6: @Composable RowScope.() -> Unit = OscTargetDiscoveryDialogLambda6
  internal val lambda_7: @Composable RowScope.() -> Unit = OscTargetDiscoveryDialogLambda7
  internal val lambda_8: @Composable RowScope.() -> Unit = OscTargetDiscoveryDialogLambda8
}

/** Title of the apply confirmation. */
internal val OscTargetDiscoveryDialogLambda1: @Composable () -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_apply_title))
}

internal val OscTargetDiscoveryDialogLambda2: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_apply))
}

internal val OscTargetDiscoveryDialogLambda3: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_cancel))
}

/** Title of the discovery dialog. */
internal val OscTargetDiscoveryDialogLambda4: @Composable () -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_title))
}

internal val OscTargetDiscoveryDialogLambda5: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_rescan))
}

internal val OscTargetDiscoveryDialogLambda6: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.osc_discovery_close))
}
