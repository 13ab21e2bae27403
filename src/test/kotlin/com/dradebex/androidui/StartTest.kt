/*
 * Launches MainActivity alone, with no service or receiver, runs a second, and checks that the top
 * bar and the first three bottom tabs show their texts, including the counter "0/15".
 */
package com.dradebex.androidui

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTopBarAndBottomTabs() {
        val activity = Screen.launch()
        Screen.run(1000)
        val texts = Screen.texts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Dradebex", "Help", "Settings", "0/15")))
        assertTrue(texts.toString(), texts.containsAll(listOf("Home", "Control", "Output")))
    }
}
