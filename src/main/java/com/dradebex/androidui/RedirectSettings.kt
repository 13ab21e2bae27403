/*
 * Declares every retargeting value as data: a label, a storage key, a default as text, and for
 * sliders a range and step. RedirectSetting derives its key from whether it is a slider and can
 * write its default back. RedirectSettings groups the values into thigh, lower-leg and shoulder/IK
 * lists. applyRedirectSettingsFromUi reads all of them from the store and hands them to
 * MainActivity.applyRedirectSettings as one Boolean array and one Float array. The core gets
 * positions rather than names, so reordering or inserting an entry shifts every later value of the
 * same kind.
 */
package com.dradebex.androidui

/**
 * One retargeting value: a stored Float slider when range is set, otherwise a stored Boolean
 * switch whose default is defaultText ("true"/"false").
 */
internal class RedirectSetting(
    val label: String,
    name: String,
    val defaultText: String,
    val range: ClosedFloatingPointRange<Float>? = null,
    val step: Float = 1f,
) {
    /**
     * The kind decides which key helper is used, and both get the "redirect." prefix, e.g. name
     * "thigh.apply" becomes "redirect.thigh.apply" before the helper applies.
     */
    val key: String = if (range == null) UiSettingsStore.switchKey("redirect.$name") else UiSettingsStore.sliderKey("redirect.$name")

    fun reset(store: UiSettingsStore) {
        // A slider default such as "30" parses to 30.0f. A default that is not a number would
        // throw NumberFormatException from toFloat.
        if (range == null) store.putBoolean(key, defaultText.toBoolean()) else store.putFloat(key, defaultText.toFloat())
    }
}

/**
 * The retargeting values of the REDIRECT panel by group, in the order the core receives them.
 */
internal object RedirectSettings {
    /**
     * Every compensation group has the same seven entries: two switches, then five sliders. The
     * name is the key namespace and part goes into the labels, so "thigh" gives keys such as
     * "thigh.lateral".
     */
    private fun compensation(name: String, part: String, angleLabel: String) = listOf(
        RedirectSetting("应用${part}补偿", "$name.apply", "true"),
        RedirectSetting("${part}校准时自动计算", "$name.auto", "true"),
        RedirectSetting("侧偏补偿", "$name.lateral", "0.0", -30f..30f, 0.5f),
        RedirectSetting("高低补偿", "$name.vertical", "0.0", -30f..30f, 0.5f),
        RedirectSetting("旋转补偿", "$name.rotation", "0.0", -45f..45f, 0.5f),
        RedirectSetting("线性区间", "$name.linear_range", "30", 0f..90f, 1f),
        RedirectSetting(angleLabel, "$name.default_angle", "0", -30f..30f, 1f),
    )

    val thigh = compensation("thigh", "大腿", "上腿默认夹角")
    val lowerLeg = compensation("lower_leg", "小腿", "下腿默认夹角")
    /**
     * Nineteen entries: eleven switches and eight sliders, interleaved. Only the relative order
     * within each kind matters to the arrays.
     */
    val shoulderIk = listOf(
        RedirectSetting("地面 IK", "ik.ground", "true"),
        RedirectSetting("纵向 IK", "ik.vertical", "true"),
        RedirectSetting("横向 IK", "ik.horizontal", "true"),
        RedirectSetting("IK 权重", "ik.weight", "1.00", 0f..1f, 0.01f),
        RedirectSetting("腿部弯曲角度", "ik.leg_bend", "5", 0f..45f, 1f),
        RedirectSetting("腰部灵活性", "ik.waist_flexibility", "0.50", 0f..1f, 0.01f),
        RedirectSetting("A-Pose 约束", "ik.apose", "true"),
        RedirectSetting("A-Pose 约束幅度", "ik.apose_range", "30", 0f..90f, 1f),
        RedirectSetting("合掌约束", "ik.hands_together", "false"),
        RedirectSetting("合掌约束幅度", "ik.hands_together_range", "30", 0f..90f, 1f),
        RedirectSetting("肩部联动", "shoulder.linkage", "true"),
        RedirectSetting("上下联动", "shoulder.vertical_linkage", "true"),
        RedirectSetting("前后联动", "shoulder.forward_linkage", "true"),
        RedirectSetting("肩部线性区间", "shoulder.linear_range", "30", 0f..90f, 1f),
        RedirectSetting("肩部前后敏感度", "shoulder.forward_sensitivity", "1.00", 0f..2f, 0.01f),
        RedirectSetting("肩部上下敏感度", "shoulder.vertical_sensitivity", "1.00", 0f..2f, 0.01f),
        RedirectSetting("胸腰斜歪约束", "ik.torso_tilt", "true"),
        RedirectSetting("头部斜歪约束", "ik.head_tilt", "true"),
        RedirectSetting("脚踝约束", "ik.ankle", "true"),
    )
    /**
     * A new concatenated list is built on every read, always thigh, then lower leg, then
     * shoulder/IK.
     */
    val all: List<RedirectSetting> get() = thigh + lowerLeg + shoulderIk
}

/**
 * Pushes every stored retargeting value to the core: the switches in order as flags and the
 * sliders in order as values. False means the core refused them.
 */
internal fun applyRedirectSettingsFromUi(settingsStore: UiSettingsStore): Boolean {
    val settings = RedirectSettings.all
    // With the lists above this sends 2+2+11 = 15 flags and 5+5+8 = 18 values. A key never stored
    // falls back to its parsed default, so a fresh install sends all defaults.
    return MainActivity.applyRedirectSettings(
        flags = settings.filter { it.range == null }
            .map { settingsStore.getBoolean(it.key, it.defaultText.toBoolean()) }.toBooleanArray(),
        values = settings.filter { it.range != null }
            .map { settingsStore.getFloat(it.key, it.defaultText.toFloat()) }.toFloatArray(),
    )
}
