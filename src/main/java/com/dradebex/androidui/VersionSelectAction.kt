/*
 * Function object that holds one version number and passes it to onVersionSelected when invoked.
 */
package com.dradebex.androidui

internal class VersionSelectAction(
    private val onVersionSelected: (Int) -> Unit,
    private val version: Int,
) : () -> Unit {
    override fun invoke() {
        onVersionSelected(version)
    }
}
