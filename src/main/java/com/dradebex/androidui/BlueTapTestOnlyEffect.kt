/*
 * DisposableEffect body that does nothing on entry and returns a BlueTapTestOnlyReset, which runs
 * when the effect leaves composition.
 */
package com.dradebex.androidui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal data object BlueTapTestOnlyEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = BlueTapTestOnlyReset()
}
