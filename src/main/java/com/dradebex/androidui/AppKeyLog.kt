/*
 * App-wide key log: KeyLogBuffer holds the entries, and each change publishes the list it returns
 * through a StateFlow for observers. The mutating methods are synchronized, so updating the buffer
 * and publishing its result happen as one step.
 */
package com.dradebex.androidui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AppKeyLog {
    private val buffer = KeyLogBuffer()
    private val mutableEntries = MutableStateFlow<List<KeyLogEntry>>(emptyList())

    val entries: StateFlow<List<KeyLogEntry>> = mutableEntries

    @Synchronized
    fun append(level: KeyLogLevel, message: String) {
        // The list returned by the buffer replaces the flow value, so collectors see each change.
        mutableEntries.value = buffer.append(level, message)
    }

    fun info(message: String) = append(KeyLogLevel.INFO, message)

    fun success(message: String) = append(KeyLogLevel.SUCCESS, message)

    fun warning(message: String) = append(KeyLogLevel.WARNING, message)

    fun error(message: String) = append(KeyLogLevel.ERROR, message)

    @Synchronized
    fun resource(level: KeyLogLevel, message: String, id: Int, vararg arguments: Any) {
        mutableEntries.value = buffer.append(
            level,
            message,
            KeyLogResource(id, arguments.toList()),
        )
    }

    @Synchronized
    fun clear() {
        mutableEntries.value = buffer.clear()
    }
}
