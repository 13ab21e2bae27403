/*
 * Reads snapshot arrays of 15 slots of 50 floats each. From them it builds alive bitmasks, a
 * preview mask that may carry negative status codes, and per-slot sensor data.
 */
package com.dradebex.androidui

// 布局: 每个 tracker 占 50 个 float，共 15 个，偏移 0 为在线标志
fun trackerAliveMask(
    snapshots: FloatArray?,
    receiverConnected: Boolean): Int {
    // Bit i is set when slot i's offset-0 value exceeds 0.5. An array shorter than 750 floats
    // gives 0.
    if (!receiverConnected || snapshots == null || snapshots.size < 750) return 0
    var mask = 0
    for (i in 0 until 15) {
        if (snapshots[i * 50 + 0] > 0.5f) mask = mask or (1 shl i)
    }
    return mask
}

fun armPreviewTrackerMask(
    snapshots: FloatArray?,
    receiverConnected: Boolean,
    offlineStats: LongArray?,
    calibrationBusy: Boolean,
    calibrated: Boolean,
    replaceFootAsShoulder: Boolean = false): Int {
    // The checks run in order. Missing or short stats, a positive first stat, or busy calibration
    // give -1 before the connection checks can give -2.
    if (offlineStats == null || offlineStats.size < 3 || offlineStats[0] > 0L || calibrationBusy) {
        return -1
    }
    if (!receiverConnected || snapshots == null || snapshots.size < 750) return -2
    if (!calibrated) return -1
    val rawMask = trackerAliveMask(snapshots, true)
    // Requires bit 0 or bit 7 to be alive.
    if ((rawMask and 0x81) == 0) return -2
    var mask = rawMask
    // For example, rawMask 0x21 with replacement on becomes 0x221.
    if (replaceFootAsShoulder && rawMask and 0x20 != 0) {
        mask = mask or 0x200 // 设置点 9
    }
    if (replaceFootAsShoulder && rawMask and 0x40 != 0) {
        mask = mask or 0x400 // 设置点 10
    }
    return mask
}

// 镜像时交换相邻的左右位
fun previewTrackerMask(mask: Int, mirror: Boolean): Int =
    if (!mirror || mask < 0) mask
    else (((mask and 0x2A2A) shl 1) or (mask and 0x7E7E.inv()) or ((mask and 0x5454) ushr 1))

// 读取一个 tracker 的 50 个 float；离线（偏移 0 不大于 0.5）时为 null。
// 偏移: 0 电池电压, 1 信号质量, 2..5 四元数 w,x,y,z, 6..8 加速度, 9..11 陀螺仪, 12/13 主机与接收器 RSSI,
// 14 磁场强度, 15 磁场比例, 16..18 磁场 x,y,z, 19 寄存器检查, 20 硬件检查, 21 固件版本, 22 融合模式, 24..39 芯片 ID
internal fun readSensorNode(slot: Int, snapshots: FloatArray?): SensorNodeUi? {
    // Returns null for a missing array, a slot outside 0..14, or an array too short to hold this
    // slot.
    if (snapshots == null || slot !in 0 until 15 || snapshots.size < (slot + 1) * 50) return null
    val o = slot * 50
    // The negated comparison also rejects NaN.
    if (!(snapshots[o] > 0.5f)) return null
    return SensorNodeUi(
        id = slot,
        name = "节点 $slot",
        batteryVoltage = snapshots[o],
        quality = snapshots[o + 1],
        rssiHost = snapshots[o + 12],
        rssiReceiver = snapshots[o + 13],
        magneticNorm = snapshots[o + 14],
        magneticScale = snapshots[o + 15],
        quaternionWxyz = snapshots.copyOfRange(o + 2, o + 6),
        acceleration = snapshots.copyOfRange(o + 6, o + 9),
        gyroscope = snapshots.copyOfRange(o + 9, o + 12),
        registerChecked = snapshots[o + 19] > 0.5f,
        hardwareChecked = snapshots[o + 20].toInt(),
        magneticX = snapshots[o + 16],
        magneticY = snapshots[o + 17],
        magneticZ = snapshots[o + 18],
        firmwareVersion = snapshots[o + 21].toInt(),
    )
}
