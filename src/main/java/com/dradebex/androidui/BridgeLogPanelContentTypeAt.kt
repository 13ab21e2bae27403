package com.dradebex.androidui

/** Maps a list index to the content type of the item at that index. */
internal class BridgeLogPanelContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items must be the same list the lazy scope counts.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
