/*
 * Keeps a bounded, synchronized log that stamps each message with an increasing id and the
 * injected clock. Both calls return a copy, so callers never hold the live deque.
 */
package com.dradebex.androidui

class KeyLogBuffer(
    private val capacity: Int = DEFAULT_CAPACITY,
    private val clock: () -> Long = System::currentTimeMillis
) {
    private val entries = ArrayDeque<KeyLogEntry>()
    private var nextId = 1L

    init {
        require(capacity > 0)
    }

    @Synchronized
    fun append(
        level: KeyLogLevel,
        message: String,
        resource: KeyLogResource? = null
    ): List<KeyLogEntry> {
        val trimmed = message.trim()
        // Blank or whitespace-only messages are dropped without using an id.
        if (trimmed.isNotEmpty()) {
            entries.addLast(
                KeyLogEntry(
                    id = nextId++,
                    timestampMillis = clock(),
                    level = level,
                    message = trimmed,
                    resource = resource
                )
            )
            // The oldest entries are evicted first: with capacity 600, the 601st append removes id
            // 1.
            while (entries.size > capacity) entries.removeFirst()
        }
        return entries.toList()
    }

    @Synchronized
    fun clear(): List<KeyLogEntry> {
        // nextId is kept, so ids stay unique across clears.
        entries.clear()
        return emptyList()
    }

    companion object {
        const val DEFAULT_CAPACITY = 600
    }
}
