package com.dradebex.androidui

internal class UsbCaptureServiceDispatchTapEventsRunner1(
                private val service: UsbCaptureService,
                private val epoch: Long,
            ) : Function1<TapRule, Boolean> {
                /**
                 * Checks a rule against the epoch captured when this was built.
                 */
                override fun invoke(rule: TapRule): Boolean = service.tapRuleStillValid(epoch, rule)
            }
