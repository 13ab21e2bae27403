/*
 * Reading LocalUiSettingsStore without a provider fails with an error rather than falling back to
 * a default.
 */
package com.dradebex.androidui

import androidx.compose.runtime.staticCompositionLocalOf

/** UiSettingsStore 的 CompositionLocal，未提供时抛出异常 */
val LocalUiSettingsStore = staticCompositionLocalOf<UiSettingsStore> {
    error("UiSettingsStore must be provided by DradebexAndroidUi")
}
