/*
 * Three magnetic severity levels, ordered from normal through warning to danger.
 */
package com.dradebex.androidui

enum class MagneticLevel { NORMAL, WARNING, DANGER }
