/*
 * Logs user-facing notices and broadcasts them to collectors, and tracks a revision-numbered wait
 * for an anti-mag restart. Each anti-mag change calls beginAntiMagChange to get a new revision and
 * clear any pending restart state. Calls that carry an older revision are ignored, so a superseded
 * change can neither post results nor set the restart state. The restart state goes from waiting
 * with no deadline (beginAntiMagRestartWait) to waiting with an 8-second deadline
 * (antiMagRestartSent). Finish and cancel clear it only while no deadline is set.
 */
package com.dradebex.androidui

import android.content.Context
import android.os.SystemClock
import androidx.annotation.StringRes
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object AppNotices {
    /**
     * One extra slot with DROP_OLDEST means tryEmit never suspends or fails, and a slow collector
     * loses the older pending notice to the newest. There is no replay, so a notice emitted while
     * nothing collects is lost.
     */
    private val mutableEvents = MutableSharedFlow<AppNotice>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events = mutableEvents.asSharedFlow()
    /**
     * Starts at 0, so the first revision handed out is 1, and 0 never counts as current.
     */
    private val antiMagRevision = AtomicLong()
    private val mutableAntiMagRestart = MutableStateFlow<AntiMagRestartState?>(null)
    internal val antiMagRestart = mutableAntiMagRestart.asStateFlow()

    @Synchronized
    fun beginAntiMagChange(): Long {
        mutableAntiMagRestart.value = null
        return antiMagRevision.incrementAndGet()
    }

    /**
     * Not synchronized, since it only reads the atomic counter. After two begins, revision 1 gives
     * false and revision 2 gives true.
     */
    fun isCurrentAntiMagChange(revision: Long): Boolean =
        revision != 0L && antiMagRevision.get() == revision

    @Synchronized
    fun beginAntiMagRestartWait(revision: Long) {
        if (isCurrentAntiMagChange(revision)) {
            mutableAntiMagRestart.value = AntiMagRestartState(revision)
        }
    }

    @Synchronized
    fun antiMagRestartSent(revision: Long, nowElapsedMs: Long = SystemClock.elapsedRealtime()) {
        // Acts only after beginAntiMagRestartWait set a state for this same revision. With
        // nowElapsedMs 1000, the deadline becomes 9000.
        if (isCurrentAntiMagChange(revision) && mutableAntiMagRestart.value?.revision == revision) {
            // Wait up to 8 seconds for the restart to be confirmed.
            mutableAntiMagRestart.value = AntiMagRestartState(
                revision = revision,
                deadlineElapsedMs = nowElapsedMs + 8000L,
            )
        }
    }

    @Synchronized
    fun finishAntiMagRestartWait(revision: Long) {
        // Once antiMagRestartSent has set a deadline, this call leaves the state untouched.
        if (mutableAntiMagRestart.value?.revision == revision &&
            mutableAntiMagRestart.value?.deadlineElapsedMs == null
        ) {
            mutableAntiMagRestart.value = null
        }
    }

    @Synchronized
    fun cancelAntiMagRestartWait() {
        // Ignores revision: it clears any waiting state that has no deadline yet.
        if (mutableAntiMagRestart.value?.deadlineElapsedMs == null) {
            mutableAntiMagRestart.value = null
        }
    }

    fun post(
        message: String,
        warning: Boolean = false,
    ) {
        if (warning) {
            AppKeyLog.warning(message)
        } else {
            AppKeyLog.info(message)
        }
        mutableEvents.tryEmit(
            AppNotice(
                message = message,
                warning = warning,
            ),
        )
    }

    fun postResource(
        context: Context,
        @StringRes resourceId: Int,
        warning: Boolean = false,
    ) {
        val message = AppLanguage.string(context, resourceId)
        // The resource id is logged along with the resolved text.
        AppKeyLog.resource(
            if (warning) KeyLogLevel.WARNING else KeyLogLevel.INFO,
            message,
            resourceId,
        )
        mutableEvents.tryEmit(AppNotice(message = message, warning = warning))
    }

    @Synchronized
    fun postAntiMagResult(
        revision: Long,
        message: String,
        warning: Boolean = false,
    ) {
        // Holding the same lock as beginAntiMagChange keeps the revision from changing between
        // this check and the post.
        if (isCurrentAntiMagChange(revision)) {
            post(message, warning)
        }
    }

    @Synchronized
    fun postAntiMagResource(
        revision: Long,
        context: Context,
        @StringRes resourceId: Int,
        warning: Boolean = false,
    ) {
        if (isCurrentAntiMagChange(revision)) {
            postResource(context, resourceId, warning)
        }
    }
}
