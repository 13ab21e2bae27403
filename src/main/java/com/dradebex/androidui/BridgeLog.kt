/*
 * Keeps an in-memory list of at most 100 log entries, published through entries for observers. add
 * records only after start and before stop, and stop also clears the list. start, stop and add
 * synchronize on the object, and ids keep increasing across restarts.
 */
package com.dradebex.androidui

import androidx.annotation.StringRes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object BridgeLog {
    private const val CAPACITY = 100

    private val mutableEntries = MutableStateFlow<List<BridgeLogEntry>>(emptyList())
    val entries: StateFlow<List<BridgeLogEntry>> = mutableEntries
    private var nextId = 0L
    private var enabled = false

    @Synchronized
    fun start() {
        enabled = true
    }

    @Synchronized
    fun stop() {
        enabled = false
        mutableEntries.value = emptyList()
    }

    @Synchronized
    fun add(@StringRes message: Int, vararg args: String, warning: Boolean = false) {
        if (!enabled) return
        val now = System.currentTimeMillis()
        val last = mutableEntries.value.lastOrNull()
        // Drop a repeat of the latest entry logged within the last 10 seconds.
        if (last?.message == message && last.args == args.toList() && now - last.timeMillis < 10_000L) return
        val entry = BridgeLogEntry(nextId++, now, message, args.toList(), warning)
        // Appending and then calling takeLast(CAPACITY) drops the oldest entry once a 101st
        // arrives.
        mutableEntries.value = (mutableEntries.value + entry).takeLast(CAPACITY)
    }
}
