/*
 * Keeps one notice on screen as Compose state, plus a queue of at most three waiting notices.
 * `post` drops blank text and any notice whose text and level match the shown or a queued one. It
 * lets a warning replace a non-warning on screen and queues warnings ahead of non-warnings.
 * `expire` moves the next queued notice on screen only when the given id matches the shown notice,
 * so an id from an older notice changes nothing.
 */
package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dradebex.androidui.KeyLogLevel

internal class OperationNoticeQueue {
    private var nextId = 0L
    var current by mutableStateOf<OperationNotice?>(null)
        private set
    private val pending = mutableListOf<OperationNotice>()

    fun post(text: String, level: KeyLogLevel = KeyLogLevel.INFO) {
        if (text.isBlank()) return
        if (current?.text == text && current?.level == level) return
        if (pending.any { it.text == text && it.level == level }) return
        // Ids start at 1 and grow by one with each accepted notice.
        val notice = OperationNotice(++nextId, text, level)
        if (current == null) {
            current = notice
            return
        }
        // A warning takes the place of a non-warning notice on screen
        if (notice.warning && current?.warning == false) {
            current = notice
            return
        }
        // When the queue is full, the oldest non-warning is dropped. If every queued notice is a
        // warning, a new warning evicts the oldest one, and a new non-warning is discarded.
        if (pending.size == MAX_PENDING) {
            val oldestInfo = pending.indexOfFirst { !it.warning }
            if (oldestInfo >= 0) {
                pending.removeAt(oldestInfo)
            } else if (notice.warning) {
                pending.removeAt(0)
            } else {
                return
            }
        }
        // Warnings are queued ahead of non-warning notices
        if (notice.warning) {
            val firstInfo = pending.indexOfFirst { !it.warning }
            if (firstInfo >= 0) {
                pending.add(firstInfo, notice)
            } else {
                pending.add(notice)
            }
        } else {
            pending.add(notice)
        }
    }

    fun showMessage(text: String, level: KeyLogLevel = KeyLogLevel.INFO) = post(text, level)

    fun expire(id: Long) {
        if (current?.id != id) return
        // If the queue is empty, this leaves nothing on screen.
        current = pending.removeFirstOrNull()
    }

    private companion object {
        const val MAX_PENDING = 3
    }
}
