/*
 * Draws one language menu entry inside a row. It shows the option's name, followed by a green
 * check mark when that option's tag matches the current selection's tag.
 */
package com.dradebex.androidui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.dradebex.androidui.ui.blue.BlueUi

/** Colour of the mark beside the selected language. */
private val green = Color(0xFF34D399)

internal class LanguageOptionLabel(
    private val option: AppLanguageOption,
    private val selection: AppLanguageSelection
) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        Text(
            text = option.name,
            modifier = Modifier.weight(1f),
            color = BlueUi.colors.text,
            textAlign = TextAlign.Start
        )
        if (selection.tag == option.tag) {
            Text("✓", color = green)
        }
    }
}
