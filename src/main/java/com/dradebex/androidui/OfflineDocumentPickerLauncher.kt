package com.dradebex.androidui

import kotlin.jvm.functions.Function0

private class OfflineDocumentPickerLauncher(
    private val activity: MainActivity
) : Function0<Unit> {
    override fun invoke() {
        activity.offlineDocumentPicker.launch(
            arrayOf(
                "application/octet-stream",
                "*/*"
            )
        )
    }
}
