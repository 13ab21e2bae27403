/*
 * Names the pages the blue dashboard can show: controls, scene and nodes.
 */
package com.dradebex.androidui.ui.blue

enum class BlueDashboardPage { CONTROLS, SCENE, NODES }
