/*
 * Opens the activity's offline document picker; octet-stream is listed first, but the wildcard
 * type lets any file be chosen.
 */
package com.dradebex.androidui

internal class OfflineDocumentPickerLauncher(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.offlineDocumentPicker.launch(
            arrayOf(
                "application/octet-stream",
                "*/*"
            )
        )
    }
}
