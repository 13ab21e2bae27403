/*
 * Polls readings for the nodes in onlineMask off the main thread, hands each to updateReadings,
 * and waits a second before repeating until cancelled.
 */
package com.dradebex.androidui.ui.blue

import com.dradebex.androidui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 以 1Hz 轮询在线节点的地磁读数；协程异常或取消时清空读数。 */
internal suspend fun blueNodeListMagneticLoop(onlineMask: Int, updateReadings: (IntArray?) -> Unit) {
    try {
        while (true) {
            val readings = withContext(Dispatchers.Default) {
                MainActivity.stableMagneticMicrotesla(onlineMask)
            }
            updateReadings(readings)
            delay(1000)
        }
    } catch (t: Throwable) {
        updateReadings(null)
        throw t
    }
}
