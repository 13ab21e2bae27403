package com.dradebex.androidui

import kotlin.collections.listOf

internal class UsbCaptureServiceDispatchTapEventsRunner3(
                private val service: UsbCaptureService,
            ) : Function1<TapRule, Unit> {
                override fun invoke(rule: TapRule) {
                    // Reports the rule's action for its single node as not accepted.
                    service.reportTapAction(listOf(rule.nodeId), rule.action, false)
                }
            }
