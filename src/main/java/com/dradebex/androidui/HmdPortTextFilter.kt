package com.dradebex.androidui

import androidx.compose.runtime.MutableState

internal class HmdPortTextFilter(
    private val portState: MutableState<String>,
    private val invalidPortState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Keep only digits, at most five of them
        portState.value = text.filter(Char::isDigit).take(5)
        // Example: "80a8080" becomes "80808". Any edit clears the invalid flag.
        invalidPortState.value = false
    }
}
