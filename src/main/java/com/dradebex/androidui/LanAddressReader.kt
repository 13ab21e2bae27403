/*
 * Wraps LocalLanAddress.read as a suspend function that takes a coroutine scope, ignores it, and
 * returns the read address list.
 */
package com.dradebex.androidui

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class LanAddressReader(private val context: Context) : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> = LocalLanAddress.read(context)
}
