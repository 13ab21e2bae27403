package com.dradebex.androidui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.dradebex.androidui.ui.blue.BlueUi

private class LanguageOptionLabel(
    private val option: AppLanguageOption,
    private val selection: AppLanguageSelection
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        Text(
            text = option.name,
            modifier = Modifier.weight(1f),
            color = BlueUi.colors.text,
            textAlign = TextAlign.Start
        )
        // Only the option whose tag matches the current selection gets the mark.
        if (selection.tag == option.tag) {
            Text("✓", color = green)
        }
    }
}
