package com.dradebex.androidui

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: MainActivity under Robolectric with the USB receiver stand-in plugged in. It runs for
 * -Dstart.seconds (5 by default), prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds")?.toLongOrNull() ?: 5L
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Robolectric.buildService(UsbCaptureService::class.java).create().startCommand(0, 1)
        UsbReceiverStandIn(activity).plugIn()
        Screen.run(seconds * 1000)
        Screen.texts(activity).forEach(::println)
        Screen.screenshot(activity, File("target/screen.png"))
        println("screenshot: target/screen.png")
    }
}
