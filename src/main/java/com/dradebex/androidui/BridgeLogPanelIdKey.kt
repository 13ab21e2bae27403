package com.dradebex.androidui

/** Stable identity for a bridge log entry so the virtualized list keeps items as it grows. */
internal object BridgeLogPanelIdKey : (BridgeLogEntry) -> Any {
    /**
     * Ids must be unique within the list, since duplicate lazy-list keys throw.
     */
    override fun invoke(entry: BridgeLogEntry): Any = entry.id
}
