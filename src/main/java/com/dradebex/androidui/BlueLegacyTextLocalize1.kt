/*
 * A function object that localizes a string one recursion level deeper than its stored depth.
 */
package com.dradebex.androidui

import android.content.Context

internal class BlueLegacyTextLocalize1(
  private val context: Context,
  private val depth: Int,
) : (String) -> CharSequence {
  override fun invoke(p1: String): CharSequence = BlueLegacyText.localize(context, p1, depth + 1)
}
