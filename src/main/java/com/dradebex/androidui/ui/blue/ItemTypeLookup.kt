/*
 * Adapts contentType to indexes: index 2 yields contentType(items[2]); invalid indexes throw.
 */
package com.dradebex.androidui.ui.blue

/** 按下标取列表项的 contentType */
private class ItemTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
