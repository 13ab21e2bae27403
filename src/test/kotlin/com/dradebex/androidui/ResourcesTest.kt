/*
 * Checks the app's strings in both locales. It launches the activity under the default and zh-rCN
 * qualifiers and translates legacy Chinese texts through BlueLegacyText.localize. It also compares
 * the values and values-zh-rCN resources, first by string name and then by format specifiers. The
 * name check reads the XML files under src/main/res relative to the working directory, while the
 * specifier check goes through R.string and a Chinese configuration context.
 */
package com.dradebex.androidui

import android.content.res.Configuration
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The string resources: English by default, Simplified Chinese under zh-CN, and the legacy Chinese texts mapped onto them. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<UsbCaptureService>? = null

    /**
     * Launches with the capture service but no receiver plugged in, runs one second of UI time,
     * then returns every text on screen.
     */
    private fun startTexts(): List<String> {
        val activity = Screen.launch()
        service = Screen.startService()
        Screen.run(1000)
        return Screen.texts(activity)
    }

    @After
    fun stop() {
        service?.destroy()
    }

    @Test
    fun shellShowsEnglishByDefault() {
        val texts = startTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Quick controls", "Home", "Control", "Tracker list")))
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun shellShowsChineseUnderZhCn() {
        val texts = startTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf("快捷控制", "首页", "动捕控制", "节点列表")))
    }

    @Test
    fun legacyTextsBecomeEnglishThroughTheResources() {
        assertEquals("Heading reset", BlueLegacyText.localize(app, "航向回正"))
        // The argument is itself a legacy text, so it is translated before it fills the template.
        assertEquals("Motion calibration · in progress", BlueLegacyText.localize(app, "动作校准 · 进行中"))
        // The number passes through unchanged into the translated template.
        assertEquals("Recording complete: 120 frames", BlueLegacyText.localize(app, "录制完成：120 帧"))
    }

    @Test
    fun chineseDeclaresEveryEnglishString() {
        // Collects the names from every strings*.xml file in the folder with a regex on the name
        // attribute. A sorted set ignores order and duplicates, and listFiles()!! fails if the
        // folder is missing.
        fun names(folder: String) = File("src/main/res/$folder").listFiles()!!.filter { it.name.startsWith("strings") }
            .flatMap { file -> Regex("<string name=\"([^\"]+)\"").findAll(file.readText()).map { it.groupValues[1] }.toList() }
            .toSortedSet()
        assertEquals(names("values"), names("values-zh-rCN"))
    }

    @Test
    fun everyStringTakesTheSameArgumentsInBothLanguages() {
        // A copy of the app's configuration with its locale switched, so getString on it returns
        // the zh-CN text for the same id.
        val chinese = app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale.SIMPLIFIED_CHINESE) })
        // Matches Java format specifiers with an optional argument index, flags, width and
        // precision, such as %1$s, %.2f or %%.
        val specifier = Regex("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]")
        val mismatches = R.string::class.java.fields.mapNotNull { field ->
            val id = field.getInt(null)
            // Specifiers are sorted before comparing, so a translation may reorder its arguments
            // but may not add, drop or change any.
            val english = specifier.findAll(app.getString(id)).map { it.value }.sorted().toList()
            val local = specifier.findAll(chinese.getString(id)).map { it.value }.sorted().toList()
            // Only the names of mismatching strings are kept, so the failure message lists exactly
            // those.
            field.name.takeIf { english != local }
        }
        assertEquals(emptyList<String>(), mismatches)
    }
}
