/*
 * Sets accessibility semantics for the port field. The label always becomes its content
 * description, and the error text is added only while the invalid flag that HmdPortApplyAction
 * sets is true.
 */
package com.dradebex.androidui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error

internal class HmdPortSemanticsApplier(
    private val portLabel: String,
    private val portError: String,
    private val invalidPortState: MutableState<Boolean>
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = portLabel
        if (invalidPortState.value) {
            semantics.error(portError)
        }
    }
}
