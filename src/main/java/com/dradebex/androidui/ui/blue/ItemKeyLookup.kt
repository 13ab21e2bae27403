/*
 * Adapts a per-item key function to indexes; an out-of-range index throws.
 */
package com.dradebex.androidui.ui.blue

/** 按下标取列表项的 key */
private class ItemKeyLookup(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
