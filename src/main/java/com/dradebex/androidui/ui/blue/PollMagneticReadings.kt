package com.dradebex.androidui.ui.blue

import androidx.compose.runtime.MutableState
import com.dradebex.androidui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 以 1Hz 轮询在线节点的地磁读数；协程异常或取消时清空读数。 */
private suspend fun pollMagneticReadings(onlineMask: Int, magneticReadings: MutableState<IntArray?>) {
    try {
        while (true) {
            val readings = withContext(Dispatchers.Default) {
                MainActivity.stableMagneticMicrotesla(onlineMask)
            }
            magneticReadings.value = readings
            delay(1000)
        }
    } catch (t: Throwable) {
        magneticReadings.value = null
        // Rethrow so cancellation still propagates; the readings are cleared first so a stopped
        // poll leaves no stale values shown.
        throw t
    }
}
