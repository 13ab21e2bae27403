/*
 * States a bridge can report; BridgeState starts at OFF.
 */
package com.dradebex.androidui

internal enum class BridgeStatus {
    OFF, STARTING, WAITING, RECEIVING, INTERRUPTED, CONFLICT, ERROR
}
