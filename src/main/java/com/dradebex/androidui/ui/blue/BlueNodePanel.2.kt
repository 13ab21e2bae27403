package com.dradebex.androidui.ui.blue

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dradebex.androidui.R

/** Titled card with a close button in its header; [content] is shown below a divider in form-text mode. */
@Composable
private fun NodePageShell(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = BlueUi.colors.shape,
        color = BlueUi.colors.card,
        contentColor = BlueUi.colors.text,
        border = BorderStroke(1.dp, BlueUi.colors.border),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) with a single ellipsized line lets a long title shrink. The close
                // button keeps its fixed size and always stays in the row.
                androidx.compose.material3.Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = BlueUi.colors.text,
                    fontSize = BlueUiDimensions.fieldLabel,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                // stringResource can only be called during composition, not inside the semantics
                // block, so the label is read here and captured by that block.
                val closeLabel = stringResource(R.string.hmd_close)
                // Zero content padding lets the icon sit centred in the fixed iconButton square.
                // The button's default padding would not fit there.
                TextButton(
                    onClick = onClose,
                    modifier = Modifier
                        .size(BlueUiDimensions.iconButton)
                        .semantics { contentDescription = closeLabel },
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = androidx.compose.ui.res.stringResource(R.string.hmd_close),
                        modifier = Modifier.size(BlueUiDimensions.iconSize),
                    )
                }
            }
            // This 1dp divider uses the border colour, so it matches the card's 1dp outline.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(BlueUi.colors.border),
            )
            // Only the body below the divider sees LocalBluePanelFormText as true. The header
            // title keeps the outer value, so it does not switch to form-text styling.
            CompositionLocalProvider(LocalBluePanelFormText provides true) {
                content()
            }
        }
    }
}
