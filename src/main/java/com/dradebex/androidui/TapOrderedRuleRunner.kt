/*
 * Runs rules one at a time. Each submitted rule gets a completion callback, and the next rule
 * starts only when that callback posts. Invalid rules are skipped silently; busy ones are reported
 * and skipped.
 */
package com.dradebex.androidui

import java.util.concurrent.atomic.AtomicBoolean

class TapOrderedRuleRunner(
    private val rules: List<TapRule>,
    private val valid: (TapRule) -> Boolean,
    private val busy: () -> Boolean,
    private val skippedBusy: (TapRule) -> Unit,
    private val failed: (TapRule, Exception) -> Unit,
    internal val post: (() -> Unit) -> Unit,
    private val submit: (TapRule, () -> Unit) -> Unit
) {
    private var index = 0

    fun start() {
        advance()
    }

    internal fun advance() {
        while (index < rules.size) {
            // The index moves past the rule before submission, so a re-entrant advance never runs
            // the same rule again.
            val rule = rules[index++]
            if (!valid(rule)) continue
            if (busy()) {
                skippedBusy(rule)
                continue
            }

            val resumed = AtomicBoolean(false)
            // The flag means repeated or late completion calls resume the queue once.
            val complete = {
                if (resumed.compareAndSet(false, true)) {
                    post { advance() }
                }
            }
            try {
                submit(rule, complete)
            } catch (failure: Exception) {
                failed(rule, failure)
                // A submit that throws still resumes, so later rules still run.
                complete()
            }
            return
        }
    }
}
