/*
 * Returns null as the content type for any item it is given.
 */
package com.dradebex.androidui

private object LogPanelNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
