/*
 * A function object that returns -1L for any asset name, whatever its content.
 */
package com.dradebex.androidui

internal object DradebexAndroidUiNoIdMapper : (String) -> Long {
    override fun invoke(assetName: String): Long = -1L
}
