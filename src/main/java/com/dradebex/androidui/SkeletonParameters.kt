package com.dradebex.androidui

internal object SkeletonParameters {
    const val EYE_TO_HEIGHT_RATIO: Double = 1.054770318

    /**
     * List position equals index, and SkeletonHeightInput reads entry 0 as the height scale. Only
     * index 14 allows negatives, with step 0.01 and two decimals.
     */
    val all: List<SkeletonParameterSpec> = listOf(
        SkeletonParameterSpec(0, "身高缩放比例", 1.00f, 0.10f, 10.00f, 0.001f, 3),
        SkeletonParameterSpec(1, "头颈部高度 (cm)", 15.0f, 1.0f, 40.0f, 0.1f, 1),
        SkeletonParameterSpec(2, "胸骨长度 (cm)", 19.0f, 1.0f, 60.0f, 0.1f, 1),
        SkeletonParameterSpec(3, "脊柱长度 (cm)", 22.5f, 1.0f, 65.0f, 0.1f, 1),
        SkeletonParameterSpec(4, "盆骨高度 (cm)", 11.0f, 1.0f, 20.0f, 0.1f, 1),
        SkeletonParameterSpec(5, "肩膀宽度 (cm)", 28.0f, 1.0f, 60.0f, 0.1f, 1),
        SkeletonParameterSpec(6, "上腿长度 (cm)", 45.0f, 1.0f, 80.0f, 0.1f, 1),
        SkeletonParameterSpec(7, "下腿长度 (cm)", 45.0f, 1.0f, 80.0f, 0.1f, 1),
        SkeletonParameterSpec(8, "脚踝高度 (cm)", 9.0f, 1.0f, 25.0f, 0.1f, 1),
        SkeletonParameterSpec(9, "脚长 (cm)", 27.0f, 1.0f, 45.0f, 0.1f, 1),
        SkeletonParameterSpec(10, "上臂长度 (cm)", 24.1f, 1.0f, 50.0f, 0.1f, 1),
        SkeletonParameterSpec(11, "下臂长度 (cm)", 24.0f, 1.0f, 50.0f, 0.1f, 1),
        SkeletonParameterSpec(12, "双腿间距 (cm)", 20.1f, 1.0f, 40.0f, 0.1f, 1),
        SkeletonParameterSpec(13, "VR头显纵深 (cm)", 13.0f, 1.0f, 30.0f, 0.1f, 1),
        SkeletonParameterSpec(14, "VR头显侧偏移 (cm)", 0.0f, -1.0f, 1.0f, 0.01f, 2),
    )

    /**
     * Entry 0, the height scale; the scaled body height is the original height times this value.
     */
    val TotalHeight: SkeletonParameterSpec = all[0]

    /**
     * Every skeleton edit stores its slot under this key, and load reads the same keys back.
     */
    fun storageKey(index: Int): String = UiSettingsStore.sliderKey("skeleton_$index")

    fun load(store: UiSettingsStore): List<Float> =
        all.map { spec -> spec.clamp(store.getFloat(storageKey(spec.index), spec.defaultValue)) }

    /**
     * Height in metres of the top of each vertical segment, stacked from the ankle up; the top of
     * the head-and-neck segment (index 1) is the eye height.
     */
    fun nodeHeights(values: List<Float>): Map<Int, Pair<String, Double>> {
        var heightMetres = 0.0
        return listOf(
            8 to "脚踝高度", 7 to "膝盖高度", 6 to "尾骨高度", 4 to "胯部高度",
            3 to "鸠尾高度", 2 to "肩膀高度", 1 to "眼睛高度",
        ).associate { (index, label) ->
            heightMetres += values[index] / 100.0
            index to (label to heightMetres)
        }
    }
}
