/*
 * Returns each Int unchanged as Any, so an index maps to itself.
 */
package com.dradebex.androidui.ui.blue

private object IdentityInt : (Int) -> Any {
    override fun invoke(i: Int): Any = i
}
