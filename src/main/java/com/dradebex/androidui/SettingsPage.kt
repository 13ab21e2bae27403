package com.dradebex.androidui

/**
 * The sub-pages of the settings panel.
 */
internal enum class SettingsPage {
    HARDWARE,
    SYSTEM,
    BRIDGE,
}
