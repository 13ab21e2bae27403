/*
 * Receiver states the monitor emits on change; HmdRecenterOscLog logs each one.
 */
package com.dradebex.androidui

enum class HmdRecenterOscEvent {
    SNAPSHOT_UNAVAILABLE,
    RECEIVER_DISABLED,
    RECEIVER_STARTING,
    WAITING_FOR_POSE,
    POSE_RECEIVED,
    POSE_LOST,
    POSE_RECOVERED,
    RECEIVER_ERROR
}
