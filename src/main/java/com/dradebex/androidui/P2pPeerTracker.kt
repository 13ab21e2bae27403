/*
 * Decides whether exactly one peer session has been seen recently, and from what time it counts as
 * ready. Any second live session reports Conflict, and the settle period restarts after the
 * conflict clears.
 */
package com.dradebex.androidui

internal class P2pPeerTracker(
    private val ttlMs: Long = 10_000L,
    private val settleMs: Long = 3_000L,
) {
    sealed class Result {
        data class Single(val session: String, val readyAt: Long) : Result()
        object Conflict : Result()
    }

    private val lastSeen = linkedMapOf<String, Long>()
    private var readyAt = 0L
    private var conflicted = false

    fun observe(session: String, now: Long): Result {
        require(P2pHandshake.validSession(session))
        // An entry exactly ttlMs old is kept: with ttlMs 10000, a session seen at 0 remains at
        // 10000 and is dropped at 10001.
        lastSeen.entries.removeAll { now - it.value > ttlMs }
        if (lastSeen.isEmpty()) readyAt = now + settleMs
        lastSeen[session] = now
        if (lastSeen.size > 1) {
            conflicted = true
            return Result.Conflict
        }
        if (conflicted) {
            conflicted = false
            readyAt = now + settleMs
        }
        return Result.Single(session, readyAt)
    }

    fun clear() {
        lastSeen.clear()
        readyAt = 0
        conflicted = false
    }
}
