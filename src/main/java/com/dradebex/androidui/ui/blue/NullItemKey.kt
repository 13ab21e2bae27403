/*
 * Ignores its argument and returns null for every item.
 */
package com.dradebex.androidui.ui.blue

/** 列表项默认的 contentType：恒为 null */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? = null
}
