/*
 * Uses each log entry's id as its list item key.
 */
package com.dradebex.androidui

private object LogPanelItemIdSelector : (KeyLogEntry) -> Any? {
    override fun invoke(entry: KeyLogEntry): Any? = entry.id
}
