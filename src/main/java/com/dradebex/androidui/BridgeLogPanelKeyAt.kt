package com.dradebex.androidui

/** Bridges the typed key lambda through LazyListScope's untyped slot. */
internal class BridgeLogPanelKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
