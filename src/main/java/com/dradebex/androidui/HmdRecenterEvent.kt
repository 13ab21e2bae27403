/*
 * Detection outcomes that HmdRecenterOscLog maps to messages and visual phases.
 */
package com.dradebex.androidui

enum class HmdRecenterEvent { CANDIDATE, EVIDENCE_PERSISTED, REJECTED, INTERRUPTED }
