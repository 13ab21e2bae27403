/*
 * Kinds of OSC service: a query endpoint or a UDP endpoint.
 */
package com.dradebex.androidui

enum class OscServiceKind {
  QUERY,
  UDP,
}
