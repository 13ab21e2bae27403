package com.dradebex.androidui

/**
 * Visual phases driven by settings, receiver health and detector events.
 */
enum class HmdRecenterPhase { OFF, WAITING, PREPARING, MONITORING, CANDIDATE, RECORDED, PAUSED, ERROR }
