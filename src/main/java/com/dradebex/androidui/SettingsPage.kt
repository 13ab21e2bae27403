package com.dradebex.androidui

/**
 * Private to this file, so no other file can use these pages.
 */
private enum class SettingsPage {
    HARDWARE,
    SYSTEM,
    BRIDGE,
}
