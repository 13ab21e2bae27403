/*
 * Four severity levels, each carrying a Chinese display label.
 */
package com.dradebex.androidui

enum class KeyLogLevel(val label: String) {
    INFO("信息"),
    SUCCESS("成功"),
    WARNING("警告"),
    ERROR("错误")
}
