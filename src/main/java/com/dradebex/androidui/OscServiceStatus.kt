/*
 * States a discovered OSC service moves through, including failure.
 */
package com.dradebex.androidui

enum class OscServiceStatus {
  RESOLVING,
  QUERYING,
  QUERY_READY,
  ADVERTISED,
  FAILED,
}
