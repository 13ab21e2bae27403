package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * 文件 [OscTargetDiscoveryDialog.kt] 的单例 Lambda。
 */
@Suppress("ktlint:standard:class-naming")
object `ComposableSingletons$OscTargetDiscoveryDialogKt` {
  /**
   * Lambda 1。
   */
  internal val lambda_1: @Composable() () -> Unit = `OscTargetDiscoveryDialogLambda1`

  /**
   * Lambda 2。
   */
  internal val lambda_2: @Composable RowScope.() -> Unit = `OscTargetDiscoveryDialogLambda2`

  /**
   * Lambda 3。
   */
  internal val lambda_3: @Composable RowScope.() -> Unit = `OscTargetDiscoveryDialogLambda3`

  /**
   * Lambda 4。
   */
  internal val lambda_4: @Composable() () -> Unit = `OscTargetDiscoveryDialogLambda4`

  /**
   * Lambda 5。
   */
  internal val lambda_5: @Composable RowScope.() -> Unit = `OscTargetDiscoveryDialogLambda5`

  /**
   * Lambda 6。
   */
  internal val lambda_6: @Composable RowScope.() -> Unit = `OscTargetDiscoveryDialogLambda6`

  /**
   * Lambda 7。
   */
  internal val lambda_7: @Composable RowScope.() -> Unit = `OscTargetDiscoveryDialogLambda7`

  /**
   * Lambda 8。
   */
  internal val lambda_8: @Composable RowScope.() -> Unit = `OscTargetDiscoveryDialogLambda8`
}
