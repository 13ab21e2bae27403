/*
 * Maps fixed Simplified Chinese UI and status text to string resources in the context's locale,
 * and offers helpers that produce canonical Chinese text or format structured log entries.
 * BlueLegacyText.localize first splits multi-line text into lines. It then looks the whole string
 * up in an exact table, passes through text with no CJK ideographs, and finally tries a list of
 * message templates in order. A matched template turns each placeholder into a format argument and
 * can localize selected arguments recursively. blueLegacyPattern compiles each template's regex
 * once, when the template is created. The top-level functions choose whose resources are used: the
 * composition's context, an app-language context, or a Simplified Chinese one.
 */
package com.dradebex.androidui

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/**
 * Holds two lookup tables, both built when the object is first used: exact, keyed by whole
 * strings, and templates, whose list order sets match priority. Neither table changes after
 * construction, so localize keeps no state between calls beyond what the Context supplies.
 */
object BlueLegacyText {

    /**
     * Public entry point. It starts at depth 0, so five levels of nested argument localization
     * (depths 0 through 4) can run before the guard returns text unchanged.
     */
    fun localize(context: Context, text: String): String = localize(context, text, depth = 0)

    /**
     * Recursive worker, also called by BlueLegacyTextLocalize1 with depth + 1. depth counts only
     * argument recursion. Splitting on newlines reuses the same depth, because each piece has no
     * newline left and cannot split again. Whenever nothing matches, the text comes back
     * unchanged, so unknown strings pass through as they are.
     */
    internal fun localize(context: Context, text: String, depth: Int): String {
        // Empty text returns at once without touching resources. The depth limit bounds nested
        // argument localization. For example, with "原始" repeated seven times before "X", depths 0
        // to 4 each format the template resource, and depth 5 receives "原始X", which it returns
        // raw.
        if (text.isEmpty() || depth > 4) return text
        // Multi-line text is handled one line at a time, so each line can hit an exact key or a
        // template on its own; a whole block would rarely equal a key. For the same reason, an
        // exact key containing a newline could never match.
        if (text.contains('\n')) {
            // joinToString restores the same separators. "确认\n取消" becomes the two localized words
            // on two lines. An empty piece, such as the one between two consecutive newlines or
            // after a trailing newline, returns empty through the guard, so line structure
            // survives.
            return text.split('\n').joinToString("\n") { line ->
                localize(context, line, depth)
            }
        }
        // The exact lookup comes before the CJK filter, so keys without ideographs, such as "3D",
        // are still translated. getString(id) is called without arguments, so a resource with
        // format specifiers would come back with them unfilled.
        exact[text]?.let { return context.getString(it) }
        // Text without CJK characters is already localized, except for the OSCQuery messages.
        if (!text.any { it.code in 0x3400..0x9FFF } && !text.startsWith("OSCQuery mDNS")) {
            // Example: "WebSocket 9000" has no code point in 0x3400..0x9FFF and returns here.
            // Full-width punctuation such as "：" lies outside that range and does not count as
            // CJK.
            return text
        }
        // Templates are tried in list order, and the first whole-string match wins, so a specific
        // template must come before a general one that could also match. "5 个在线 · 版本读取中" meets
        // "{0} 个在线 · 版本读取中" before the later "{0} 个在线 · {1}". Meanwhile "5 个在线 · 进行中" is taken by
        // "{0} 个在线 · {1}" before "{0} · 进行中" is reached.
        for (template in templates) {
            // matchEntire needs the whole string to match, so a template never fires on a
            // substring. Each group is greedy and needs at least one character. In "离线样例已加载：{0}，共
            // {1} 帧", the text "离线样例已加载：a，共 b，共 3 帧" gives groups "a，共 b" and "3", because the
            // first group extends to the last "，共 " separator.
            template.pattern.matchEntire(text)?.let { match ->
                val args = match.groupValues.drop(1).mapIndexed { index, value ->
                    if (index in template.localizeArgs && value != text) {
                        // Only positions listed in localizeArgs are localized. These are group
                        // positions in the source, not the numbers written inside the braces. The
                        // argument goes one level deeper: "原始腰部" yields the group "腰部", an exact
                        // key, so the formatted result carries the translated word. The value !=
                        // text check skips recursing on a group that spans the whole input.
                        localize(context, value, depth + 1)
                    } else {
                        // Other arguments, such as counts, version numbers, ports or file names,
                        // are passed on verbatim as strings.
                        value
                    }
                }
                // The arguments are spread into getString in group order. Every argument is a
                // String, so the resource's specifiers must accept strings: a %d would throw
                // IllegalFormatConversionException. Extra arguments beyond the specifiers in use
                // are ignored by the formatter.
                return context.getString(template.resource, *args.toTypedArray())
            }
        }
        // Reached for CJK text, or an "OSCQuery mDNS" line, that fits neither table. The original
        // string is shown instead of failing.
        return text
    }

    /**
     * Pairs a source pattern with the resource it formats. localizeArgs holds zero-based group
     * positions whose captured text is passed through localize again; the empty default keeps
     * every argument raw.
     */
    private data class Template(
        val source: String,
        val resource: Int,
        val localizeArgs: Set<Int> = emptySet(),
    ) {
        /**
         * Compiled once per Template while templates is built, so matching in localize never
         * recompiles a regex.
         */
        val pattern: Regex = blueLegacyPattern(source)
    }

    /**
     * Whole-string translations, checked before anything else. Keys must match exactly, including
     * spaces, punctuation and trailing ellipses. "校准请求已提交，正在检查 USB 连接" and the same text ending in
     * "…" are separate entries. Lookup is by hash, so order here does not matter. If a key were
     * listed twice, mapOf would keep the later value.
     */
    private val exact = mapOf(
        "进阶校准" to R.string.blue_advanced_calibration,
        "航向回正" to R.string.blue_heading_reset,
        "航向同步" to R.string.blue_heading_sync,
        "检查软件更新" to R.string.ui_check_software_update,
        "输出原点已重置" to R.string.blue_legacy_origin_reset_done,
        "动作校准正在停止并恢复…" to R.string.blue_calibration_stopping,
        "动作校准正在提交…" to R.string.blue_calibration_committing,
        "动作校准已完成" to R.string.blue_calibration_complete,
        "确认" to R.string.blue_calibration_confirm,
        "退出" to R.string.blue_calibration_exit,
        "取消待录制" to R.string.blue_calibration_stop_pending,
        "停止录制" to R.string.blue_calibration_stop_recording,
        "动作校准已停止；设备状态未改变。" to R.string.blue_calibration_stopped_unchanged,
        "动作校准已停止；已恢复可恢复的设置。" to R.string.blue_calibration_stopped_restored,
        "动作校准已停止；部分设备状态无法确认恢复，请重新校准。" to R.string.blue_calibration_stopped_unconfirmed,
        "部分设备状态无法确认恢复，请重新校准。" to R.string.blue_calibration_recovery_unconfirmed,
        "自动身高设置失败：头显高度或骨架参数无效。" to R.string.hmd_height_failed,
        "头显 OSC 接收服务" to R.string.hmd_service,
        "动作校准、计算参数和六轴节点配置。常用动作按钮位于右侧控制区。" to R.string.blue_legacy_configure_motion_calibration_processin_ca342e,
        "校准参数" to R.string.blue_legacy_calibration_settings_49ea48,
        "抗磁模式" to R.string.blue_legacy_anti_magnetic_mode_cf294a,
        "运动平滑" to R.string.blue_legacy_motion_smoothing_1c3f0f,
        "对称校准" to R.string.blue_legacy_symmetric_calibration_6c1a82,
        "脚底 → 肩膀" to R.string.blue_legacy_foot_shoulder_ed7f1d,
        "计算与快捷触发" to R.string.blue_legacy_processing_and_shortcuts_bda51d,
        "AI 引擎" to R.string.blue_legacy_ai_engine_4668c9,
        "帧缓存" to R.string.blue_legacy_frame_cache_fb417a,
        "恢复动捕控制默认参数" to R.string.blue_legacy_restore_motion_control_defaults_4ac9c8,
        "AI 模型" to R.string.blue_legacy_ai_model_23a052,
        "输出参数直接作用于核心姿态与节点广播；WebSocket 在本机所有网络接口监听。" to R.string.blue_legacy_output_settings_apply_to_the_pose_and_c4a8e6,
        "姿态与位置" to R.string.blue_legacy_pose_and_position_b91245,
        "左右镜像（仅 3D/WebSocket）" to R.string.blue_legacy_mirror_left_right_3d_websocket_only_8b702e,
        "锁定位移" to R.string.blue_legacy_lock_position_9dcde4,
        "锁定高度" to R.string.blue_legacy_lock_height_bcd456,
        "姿态冻结" to R.string.blue_legacy_freeze_pose_741b7d,
        "位置偏移 X (m)" to R.string.blue_legacy_position_offset_x_m_682c88,
        "位置偏移 Y (m)" to R.string.blue_legacy_position_offset_y_m_f9dd52,
        "位置偏移 Z (m)" to R.string.blue_legacy_position_offset_z_m_152d06,
        "航向角 (°)" to R.string.blue_legacy_heading_angle_58ecba,
        "自动重置间隔 (min)" to R.string.blue_legacy_auto_reset_interval_min_45f8b9,
        "重置输出原点" to R.string.blue_legacy_reset_output_origin_1ad62f,
        "恢复默认输出参数" to R.string.blue_legacy_restore_default_output_settings_e9df00,
        "网络输出" to R.string.blue_legacy_network_output_941430,
        "WebSocket 输出" to R.string.blue_legacy_websocket_output_9029d0,
        "监听地址" to R.string.blue_legacy_listen_address_6b2caa,
        "监听状态" to R.string.blue_legacy_listening_status_1339e1,
        "已关闭" to R.string.blue_legacy_off_6744b4,
        "运行中" to R.string.blue_legacy_running_1f0eb9,
        "启动中 / 自动重试" to R.string.blue_legacy_starting_retrying_7be6bc,
        "WebSocket 端口" to R.string.blue_legacy_websocket_port_276027,
        "VMC 输出" to R.string.blue_legacy_vmc_output_7558ea,
        "VMC 端口" to R.string.blue_legacy_vmc_port_d8dbe8,
        "VMC 目标 IP" to R.string.blue_legacy_vmc_target_ip_49863f,
        "VMC 缩放" to R.string.blue_legacy_vmc_scale_38a381,
        "VRChat OSC 输出" to R.string.blue_legacy_vrchat_osc_output_60a342,
        "开启" to R.string.blue_legacy_on_8da97d,
        "关闭" to R.string.blue_legacy_off_3fd47e,
        "OSC 端口" to R.string.blue_legacy_osc_port_caa7d1,
        "OSC 目标 IP" to R.string.blue_legacy_osc_target_ip_6c2ba3,
        "膝盖位置" to R.string.blue_legacy_knee_position_0e336d,
        "开启时，左右腿输出大腿靠近膝盖的挂载点；关闭时输出小腿挂载点。" to R.string.blue_legacy_when_enabled_leg_output_uses_the_thigh_2631c5,
        "腰部" to R.string.blue_legacy_waist_1052e8,
        "胸部" to R.string.blue_legacy_chest_c46177,
        "头部" to R.string.blue_legacy_head_ae549a,
        "左上腿" to R.string.blue_legacy_left_upper_leg_d1747d,
        "右上腿" to R.string.blue_legacy_right_upper_leg_c3c4ba,
        "左下腿" to R.string.blue_legacy_left_lower_leg_5af3f1,
        "右下腿" to R.string.blue_legacy_right_lower_leg_ff6b84,
        "左上臂" to R.string.blue_legacy_left_upper_arm_5f55b2,
        "右上臂" to R.string.blue_legacy_right_upper_arm_299808,
        "左下臂" to R.string.blue_legacy_left_forearm_5bad80,
        "右下臂" to R.string.blue_legacy_right_forearm_b83881,
        "左手" to R.string.blue_legacy_left_hand_dd393f,
        "右手" to R.string.blue_legacy_right_hand_f4fdd4,
        "左脚" to R.string.blue_legacy_left_foot_e9193b,
        "右脚" to R.string.blue_legacy_right_foot_4c38c8,
        "左腿" to R.string.blue_legacy_left_leg_0a3789,
        "右腿" to R.string.blue_legacy_right_leg_e2b607,
        "左肘" to R.string.blue_legacy_left_elbow_af9209,
        "右肘" to R.string.blue_legacy_right_elbow_2ceaa7,
        "脚踝高度" to R.string.blue_legacy_ankle_height_28f6ed,
        "膝盖高度" to R.string.blue_legacy_knee_height_593693,
        "尾骨高度" to R.string.blue_legacy_tailbone_height_f16830,
        "胯部高度" to R.string.blue_legacy_hip_height_1632ef,
        "鸠尾高度" to R.string.blue_legacy_sternum_height_6bdbb4,
        "肩膀高度" to R.string.blue_legacy_shoulder_height_35d09b,
        "眼睛高度" to R.string.blue_legacy_eye_height_bae0a6,
        "身高缩放比例" to R.string.blue_legacy_height_scale_3da1df,
        "头颈部高度 (cm)" to R.string.blue_legacy_head_and_neck_height_cm_636be1,
        "胸骨长度 (cm)" to R.string.blue_legacy_sternum_length_cm_8831eb,
        "脊柱长度 (cm)" to R.string.blue_legacy_spine_length_cm_00c7df,
        "盆骨高度 (cm)" to R.string.blue_legacy_pelvis_height_cm_a00885,
        "肩膀宽度 (cm)" to R.string.blue_legacy_shoulder_width_cm_ff4f02,
        "上腿长度 (cm)" to R.string.blue_legacy_upper_leg_length_cm_60f7ae,
        "下腿长度 (cm)" to R.string.blue_legacy_lower_leg_length_cm_4344b8,
        "脚踝高度 (cm)" to R.string.blue_legacy_ankle_height_cm_97f4ef,
        "脚长 (cm)" to R.string.blue_legacy_foot_length_cm_d5131f,
        "上臂长度 (cm)" to R.string.blue_legacy_upper_arm_length_cm_6972e7,
        "下臂长度 (cm)" to R.string.blue_legacy_forearm_length_cm_f75990,
        "双腿间距 (cm)" to R.string.blue_legacy_leg_spacing_cm_0c35af,
        "VR头显纵深 (cm)" to R.string.blue_legacy_vr_headset_depth_cm_4e53ee,
        "VR头显侧偏移 (cm)" to R.string.blue_legacy_vr_headset_lateral_offset_cm_4253f8,
        "手动骨架调节、骨架信息和导入。骨架上传功能暂不开放。" to R.string.blue_legacy_adjust_and_import_the_skeleton_and_vie_7d2b25,
        "骨架参数" to R.string.blue_legacy_skeleton_parameters_767bd7,
        "重置骨架参数" to R.string.blue_legacy_reset_skeleton_parameters_e37f4d,
        "骨架原始身高" to R.string.blue_legacy_original_skeleton_height_ab4b2a,
        "缩放后身高" to R.string.blue_legacy_scaled_height_2ea5f4,
        "骨架信息与导入" to R.string.blue_legacy_skeleton_information_and_import_bdb02b,
        "导入骨架" to R.string.blue_legacy_import_skeleton_e91d70,
        "应用导入骨架" to R.string.blue_legacy_apply_imported_skeleton_1ce977,
        "显示骨架提示窗" to R.string.blue_legacy_show_skeleton_notice_82a004,
        "重置骨架参数？" to R.string.blue_legacy_reset_skeleton_parameters_80d427,
        "将身高缩放比例及所有骨架参数恢复为默认值，覆盖当前自定义设置。是否继续？" to R.string.blue_legacy_restore_the_height_scale_and_all_skele_3c5775,
        "确认重置" to R.string.blue_legacy_confirm_reset_96f2cb,
        "取消" to R.string.blue_legacy_cancel_2cd0f3,
        "大腿、小腿、肩部联动和 IK 参数沿用桌面驱动范围，并实时写入共享 C++ 姿态核心。" to R.string.blue_legacy_thigh_lower_leg_shoulder_and_ik_settin_cab3fc,
        "恢复全部默认值" to R.string.blue_legacy_restore_all_defaults_80fba4,
        "大腿" to R.string.blue_legacy_thigh_c71861,
        "小腿" to R.string.blue_legacy_lower_leg_e09725,
        "肩部 & IK" to R.string.blue_legacy_shoulder_ik_1573fa,
        "地面 IK" to R.string.blue_legacy_ground_ik_ab7b19,
        "纵向 IK" to R.string.blue_legacy_vertical_ik_9e73f7,
        "横向 IK" to R.string.blue_legacy_horizontal_ik_fc95e0,
        "IK 权重" to R.string.blue_legacy_ik_weight_946c21,
        "腿部弯曲角度" to R.string.blue_legacy_leg_bend_angle_7ccc2f,
        "腰部灵活性" to R.string.blue_legacy_waist_flexibility_f026df,
        "A-Pose 约束" to R.string.blue_legacy_a_pose_constraint_0c4426,
        "A-Pose 约束幅度" to R.string.blue_legacy_a_pose_constraint_range_42d0bc,
        "合掌约束" to R.string.blue_legacy_hands_together_constraint_8fd43c,
        "合掌约束幅度" to R.string.blue_legacy_hands_together_constraint_range_ccd76a,
        "肩部联动" to R.string.blue_legacy_shoulder_linkage_2052cb,
        "上下联动" to R.string.blue_legacy_vertical_linkage_5a9cb5,
        "前后联动" to R.string.blue_legacy_forward_back_linkage_e4b98f,
        "肩部线性区间" to R.string.blue_legacy_shoulder_linear_range_aecd60,
        "肩部前后敏感度" to R.string.blue_legacy_shoulder_forward_back_sensitivity_03d989,
        "肩部上下敏感度" to R.string.blue_legacy_shoulder_vertical_sensitivity_16dc39,
        "胸腰斜歪约束" to R.string.blue_legacy_chest_and_waist_tilt_constraint_da1f52,
        "头部斜歪约束" to R.string.blue_legacy_head_tilt_constraint_6a3864,
        "脚踝约束" to R.string.blue_legacy_ankle_constraint_8bb14f,
        "重置肩部与 IK" to R.string.blue_legacy_reset_shoulder_and_ik_9860cf,
        "侧偏补偿" to R.string.blue_legacy_lateral_compensation_7ab62a,
        "高低补偿" to R.string.blue_legacy_vertical_compensation_7ec2fa,
        "旋转补偿" to R.string.blue_legacy_rotation_compensation_94f04e,
        "线性区间" to R.string.blue_legacy_linear_range_96101e,
        "上腿默认夹角" to R.string.blue_legacy_default_upper_leg_angle_d6ab15,
        "下腿默认夹角" to R.string.blue_legacy_default_lower_leg_angle_79e694,
        "跟踪器固件更新" to R.string.blue_legacy_tracker_firmware_update_e6e70a,
        "接收器固件更新" to R.string.blue_legacy_receiver_firmware_update_e14962,
        "等待跟踪器数据" to R.string.blue_legacy_waiting_for_tracker_data_3d7f71,
        "等待接收器版本广播" to R.string.blue_legacy_waiting_for_receiver_version_029d68,
        "跟踪器校准" to R.string.blue_legacy_tracker_calibration_a71878,
        "陀螺仪校准" to R.string.blue_legacy_gyroscope_calibration_0d9a69,
        "磁场校准" to R.string.blue_legacy_magnetic_calibration_40a347,
        "完整磁场校准" to R.string.blue_legacy_full_magnetic_calibration_d4469a,
        "简易磁场校准" to R.string.blue_legacy_simple_magnetic_calibration_bd57aa,
        "磁校准完成后按现有逻辑写回传感器。" to R.string.blue_legacy_after_magnetic_calibration_the_results_e9e329,
        "通信与指示灯" to R.string.blue_legacy_communication_and_indicators_f0b543,
        "重置频道" to R.string.blue_legacy_reset_channel_873fd8,
        "通信频道 1" to R.string.blue_legacy_communication_channel_1_f2f1d4,
        "跟踪器 RGB" to R.string.blue_legacy_tracker_rgb_8aa632,
        "更新 RGB" to R.string.blue_legacy_update_rgb_82dc51,
        "抗磁强度" to R.string.blue_legacy_anti_magnetic_strength_f0b58f,
        "发射功率" to R.string.blue_legacy_transmit_power_5fe016,
        "当前版本" to R.string.blue_legacy_current_version_837bc9,
        "选择升级版本" to R.string.blue_legacy_select_firmware_version_82b566,
        "升级中…" to R.string.blue_legacy_updating_283af0,
        "更新固件" to R.string.blue_legacy_update_firmware_131195,
        "另一个固件升级正在进行，请勿拔出 USB。" to R.string.blue_legacy_another_firmware_update_is_in_progress_401bb3,
        "固件包随应用内置。升级期间请保持 USB 连接，并确保设备电量充足。" to R.string.blue_legacy_firmware_is_included_with_the_app_keep_93438c,
        "升级接收器固件？" to R.string.blue_legacy_update_receiver_firmware_d2c3a0,
        "升级跟踪器固件？" to R.string.blue_legacy_update_tracker_firmware_e8dfc4,
        "开始升级" to R.string.blue_legacy_start_update_d107ba,
        "返回" to R.string.blue_legacy_back_572cf4,
        "录制当前动捕姿态，或从内置样例 / 本地 .rebo_anim 文件进行离线播放。" to R.string.blue_legacy_record_the_current_motion_or_play_a_bu_533875,
        "动作录制" to R.string.blue_legacy_motion_recording_48d2be,
        "当前录制帧数" to R.string.blue_legacy_recorded_frames_fef974,
        "保存位置" to R.string.blue_legacy_save_location_0b7e28,
        "应用专属 recordings 目录" to R.string.blue_legacy_app_specific_recordings_directory_62d39d,
        "内置离线样例" to R.string.blue_legacy_built_in_offline_sample_e8908d,
        "加载" to R.string.blue_legacy_load_8f8f90,
        "选择本地 .rebo_anim" to R.string.blue_legacy_select_local_rebo_anim_dd52b6,
        "离线播放" to R.string.blue_legacy_offline_playback_9dccaa,
        "暂停播放" to R.string.blue_legacy_pause_playback_9d454a,
        "开始播放" to R.string.blue_legacy_start_playback_7b9a35,
        "清除离线" to R.string.blue_legacy_clear_offline_data_aa6dd7,
        "循环播放" to R.string.blue_legacy_loop_playback_dfca64,
        "总帧数 / 当前帧" to R.string.blue_legacy_total_frames_current_frame_4e99f9,
        "播放数据通过同一个 WebSocket 姿态通道送入 3D；渲染窗口关闭时仍可继续输出。" to R.string.blue_legacy_playback_uses_the_same_websocket_pose_b7f519,
        "实时关键日志" to R.string.blue_legacy_live_event_log_fffd43,
        "显示 USB、校准、固件、离线播放和输出状态" to R.string.blue_legacy_usb_calibration_firmware_playback_and_b171cb,
        "清空" to R.string.blue_legacy_clear_1ef3de,
        "等待应用事件…" to R.string.blue_legacy_waiting_for_events_fed9e9,
        "信息" to R.string.blue_legacy_info_e70286,
        "成功" to R.string.blue_legacy_success_053461,
        "警告" to R.string.blue_legacy_warning_a8b7a4,
        "错误" to R.string.blue_legacy_error_0bc1fb,
        "Android / Quest 共用界面的操作说明。" to R.string.blue_legacy_instructions_for_the_shared_android_qu_b2d7af,
        "常用操作" to R.string.blue_legacy_common_actions_e0782a,
        "动作校准" to R.string.blue_legacy_motion_calibration_50fd1f,
        "右侧常用控制区" to R.string.blue_legacy_quick_controls_on_the_right_8e3580,
        "动作输出、骨架、重定向" to R.string.blue_legacy_motion_output_skeleton_retargeting_3a2201,
        "底部 Tab，单面板显示" to R.string.blue_legacy_bottom_tabs_one_panel_at_a_time_efdbe7,
        "节点信息" to R.string.blue_legacy_tracker_information_7f09c5,
        "点击顶部节点数量" to R.string.blue_legacy_tap_the_tracker_count_at_the_top_535d69,
        "设置" to R.string.blue_legacy_settings_df3d58,
        "顶部齿轮" to R.string.blue_legacy_gear_at_the_top_323e3c,
        "当前 UI 预览范围" to R.string.blue_legacy_current_ui_preview_18830d,
        "动捕核心" to R.string.blue_legacy_motion_capture_core_cd8367,
        "暂未接入，使用 mock" to R.string.blue_legacy_not_connected_using_mock_data_52dff9,
        "3D" to R.string.blue_legacy_3d_fcffba,
        "静态 Ogre Vulkan SurfaceView" to R.string.blue_legacy_static_ogre_vulkan_surfaceview_a047d8,
        "Quest 头显定位" to R.string.blue_legacy_quest_headset_tracking_461f0e,
        "暂不读取" to R.string.blue_legacy_not_read_yet_7c80f0,
        "动作校准姿势示意图" to R.string.blue_legacy_motion_calibration_pose_illustration_0b7e67,
        "校准采样中，请保持传感器稳定" to R.string.blue_legacy_calibration_sampling_keep_the_sensors_be50a0,
        "关闭此提示窗不会中断校准。" to R.string.blue_legacy_closing_this_window_does_not_stop_cali_adc5f2,
        "减少一个步进" to R.string.blue_legacy_decrease_one_step_bd0c38,
        "减少十个步进" to R.string.blue_legacy_decrease_ten_steps_2c89b1,
        "增加一个步进" to R.string.blue_legacy_increase_one_step_598f47,
        "增加十个步进" to R.string.blue_legacy_increase_ten_steps_0dd8d5,
        "USB 接收器尚未就绪" to R.string.blue_legacy_usb_receiver_is_not_ready_decda8,
        "USB 连接尚未稳定" to R.string.blue_legacy_usb_connection_is_not_stable_yet_9e2fdb,
        "没有在线传感器" to R.string.blue_legacy_no_sensors_are_online_2a9f9c,
        "节点组合不符合 PC 动作校准要求" to R.string.blue_legacy_the_tracker_combination_does_not_meet_92682a,
        "动作校准需要持续佩戴腰部或胸部节点（ID 0 或 7）" to R.string.blue_legacy_wear_the_waist_or_chest_tracker_id_0_o_1ed7c7,
        "等待 Dradebex USB 接收器" to R.string.blue_legacy_waiting_for_the_dradebex_usb_receiver_34c345,
        "未检测到 Dradebex USB 接收器" to R.string.blue_legacy_dradebex_usb_receiver_not_detected_6eee82,
        "校准请求已提交，正在检查 USB 连接" to R.string.blue_legacy_calibration_requested_checking_the_usb_35d117,
        "校准请求已提交，正在检查 USB 连接…" to R.string.blue_legacy_calibration_requested_checking_the_usb_7f8d62,
        "校准失败：未检测到 Dradebex USB 接收器" to R.string.blue_legacy_calibration_failed_dradebex_usb_receive_d4e484,
        "校准准备中…" to R.string.blue_legacy_preparing_calibration_5f62da,
        "固件升级期间不能开始校准" to R.string.blue_legacy_calibration_cannot_start_during_a_firm_fcc907,
        "请等待当前校准完成后再升级固件" to R.string.blue_legacy_wait_until_the_current_calibration_fin_4460e8,
        "已有固件升级正在进行" to R.string.blue_legacy_a_firmware_update_is_already_in_progre_b57759,
        "升级请求已提交，等待 USB 就绪" to R.string.blue_legacy_update_requested_waiting_for_usb_b1aff8,
        "等待 USB 授权/连接后开始升级" to R.string.blue_legacy_waiting_for_usb_permission_and_connect_9d5322,
        "正在准备固件文件…" to R.string.blue_legacy_preparing_firmware_file_dafe78,
        "正在安全停止固件升级…" to R.string.blue_legacy_stopping_firmware_update_safely_a198ea,
        "USB 接收器不支持写入" to R.string.blue_legacy_usb_receiver_does_not_support_writing_4ea05b,
        "固件填充失败" to R.string.blue_legacy_failed_to_pad_firmware_7a97a4,
        "未检测到在线跟踪器" to R.string.blue_legacy_no_online_trackers_detected_c266d1,
        "固件起始帧构造失败" to R.string.blue_legacy_failed_to_construct_firmware_start_fra_b40f3b,
        "固件数据帧构造失败" to R.string.blue_legacy_failed_to_construct_firmware_data_fram_bc27a9,
        "固件扇区校验帧构造失败" to R.string.blue_legacy_failed_to_construct_firmware_sector_ve_356e02,
        "固件确认帧构造失败" to R.string.blue_legacy_failed_to_construct_firmware_confirmat_c779b0,
        "固件整体校验失败，设备未确认升级" to R.string.blue_legacy_firmware_verification_failed_the_devic_da0f20,
        "固件升级已中断；请勿拔出设备，重新连接后重新执行升级" to R.string.blue_legacy_firmware_update_interrupted_do_not_unp_6b5f56,
        "固件升级已取消；设备可能仍需重新升级，请保持 USB 连接" to R.string.blue_legacy_firmware_update_cancelled_the_device_m_872d14,
        "USB 权限被拒绝，校准请求已取消" to R.string.blue_legacy_usb_permission_denied_calibration_requ_403484,
        "USB 权限被拒绝，固件升级未开始" to R.string.blue_legacy_usb_permission_denied_firmware_update_e2466a,
        "USB 接收器已断开，固件升级未开始" to R.string.blue_legacy_usb_receiver_disconnected_firmware_upd_7f2dd6,
        "USB 接收器已断开，校准请求已取消" to R.string.blue_legacy_usb_receiver_disconnected_calibration_3e831f,
        "USB 接收器已断开" to R.string.blue_legacy_usb_receiver_disconnected_da27e1,
        "采集服务已停止，校准请求已取消" to R.string.blue_legacy_capture_service_stopped_calibration_re_87b51d,
        "接收器桥接已关闭，校准请求已取消" to R.string.blue_legacy_receiver_bridge_closed_calibration_req_ebf58b,
        "检查软件更新失败：未找到应用商店" to R.string.blue_legacy_software_update_check_failed_no_app_st_6a144e,
        "等待 USB 权限" to R.string.blue_legacy_waiting_for_usb_permission_6e967c,
        "等待 USB 授权/连接，校准已排队" to R.string.blue_legacy_waiting_for_usb_permission_and_connect_52bdc2,
        "校准已排队，等待前序任务完成" to R.string.blue_legacy_calibration_queued_waiting_for_earlier_e7e028,
        "未检测到 Dradebex USB 接收器，校准请求未加入" to R.string.blue_legacy_dradebex_usb_receiver_not_detected_cali_783d3f,
        "USB 已连接 · 后台解码中" to R.string.blue_legacy_usb_connected_decoding_in_background_9b1fa7,
        "无法打开 USB 接收器" to R.string.blue_legacy_cannot_open_usb_receiver_f1c70e,
        "USB 接口不可用" to R.string.blue_legacy_usb_interface_unavailable_8a2e76,
        "CDC 串口初始化失败" to R.string.blue_legacy_cdc_serial_initialization_failed_9eeb37,
        "Dradebex 后台采集" to R.string.blue_legacy_dradebex_background_capture_a3816e,
        "Dradebex 动捕核心" to R.string.blue_legacy_dradebex_motion_capture_51f613,
        "暂停离线播放" to R.string.blue_legacy_pause_offline_playback_539fe5,
        "离线播放已结束" to R.string.blue_legacy_offline_playback_finished_944e6b,
        "准备离线播放" to R.string.blue_legacy_preparing_offline_playback_6cd530,
        "离线文件未加载" to R.string.blue_legacy_no_offline_file_loaded_8c0775,
        "离线播放失败：没有已加载的帧" to R.string.blue_legacy_offline_playback_failed_no_frames_load_5c6834,
        "离线播放已暂停" to R.string.blue_legacy_offline_playback_paused_fcb835,
        "当前没有在线传感器" to R.string.blue_legacy_no_sensors_are_currently_online_d0504d,
        "航向回正请求已提交" to R.string.blue_legacy_heading_reset_requested_469828,
        "航向回正请求失败：未检测到 USB 接收器" to R.string.blue_legacy_heading_reset_failed_usb_receiver_not_a34058,
        "航向同步未执行：VRChat OSC 输出未开启" to R.string.blue_legacy_heading_sync_skipped_vrchat_osc_output_b37c8d,
        "请先开启 VRChat OSC 输出" to R.string.blue_legacy_enable_vrchat_osc_output_first_6c301e,
        "航向同步开始：暂停 OSC 500 ms 后请求回正" to R.string.blue_legacy_heading_sync_pausing_osc_for_500_ms_be_66c8f9,
        "正在暂停 OSC 输出并准备航向同步…" to R.string.blue_legacy_pausing_osc_output_and_preparing_headi_f5411e,
        "航向同步请求已提交，OSC 输出将恢复" to R.string.blue_legacy_heading_sync_requested_osc_output_will_62796d,
        "航向同步请求失败：未检测到 USB 接收器" to R.string.blue_legacy_heading_sync_failed_usb_receiver_not_d_3f4f9d,
        "航向同步已提交；OSC 输出已恢复" to R.string.blue_legacy_heading_sync_requested_osc_output_resu_5241f9,
        "航向同步失败：未检测到 USB 接收器" to R.string.blue_legacy_heading_sync_failed_usb_receiver_not_d_fdbf3c,
        "航向校准已提交：请保持 A-Pose 并静止" to R.string.blue_legacy_heading_calibration_requested_hold_a_p_51d589,
        "航向校准失败：未检测到 USB 接收器" to R.string.blue_legacy_heading_calibration_failed_usb_receive_b464a3,
        "航向校准请求已提交，请保持直立和静止" to R.string.blue_legacy_heading_calibration_requested_stand_up_b756d5,
        "传感器关机指令已提交" to R.string.blue_legacy_sensor_shutdown_requested_106276,
        "传感器关机失败：未检测到 USB 接收器" to R.string.blue_legacy_sensor_shutdown_failed_usb_receiver_no_8689cc,
        "已提交关机指令，正在等待传感器确认" to R.string.blue_legacy_shutdown_requested_waiting_for_sensor_1f9e9b,
        "关机失败：未检测到 USB 接收器" to R.string.blue_legacy_shutdown_failed_usb_receiver_not_detec_d6d1b2,
        "正在等待节点关机确认…" to R.string.blue_legacy_waiting_for_tracker_shutdown_confirmat_eaf1a8,
        "关机失败：USB 接收器尚未授权或连接" to R.string.blue_legacy_shutdown_failed_usb_receiver_not_autho_07419c,
        "关机失败：USB 连接中断" to R.string.blue_legacy_shutdown_failed_usb_connection_interru_ac0645,
        "关机指令已确认" to R.string.blue_legacy_shutdown_command_confirmed_70d510,
        "关机指令已发送，节点仍在线" to R.string.blue_legacy_shutdown_command_sent_trackers_are_sti_8ae103,
        "关机指令发送失败" to R.string.blue_legacy_failed_to_send_shutdown_command_113156,
        "固件升级期间暂不能发送关机指令" to R.string.blue_legacy_cannot_send_shutdown_command_during_a_70d484,
        "动作输出参数未应用，请检查 IP 地址和参数范围" to R.string.blue_legacy_output_settings_were_not_applied_check_211c3b,
        "重定向参数未应用，请查看核心日志" to R.string.blue_legacy_retargeting_settings_were_not_applied_2098f3,
        "WebSocket 已开始监听" to R.string.blue_legacy_websocket_is_listening_863548,
        "WebSocket 监听已停止" to R.string.blue_legacy_websocket_stopped_listening_9e49fa,
        "WebSocket 配置为开启但尚未监听，请检查端口和核心状态" to R.string.blue_legacy_websocket_is_enabled_but_not_listening_18be8b,
        "无法创建录制目录" to R.string.blue_legacy_cannot_create_recordings_directory_9abdcb,
        "3D 预览已开启" to R.string.blue_legacy_3d_preview_enabled_e6182c,
        "3D 预览已关闭" to R.string.blue_legacy_3d_preview_disabled_4000b0,
        "固件升级已提交；升级期间请勿拔出 USB" to R.string.blue_legacy_firmware_update_requested_do_not_disco_ec57de,
        "已请求取消固件升级" to R.string.blue_legacy_firmware_update_cancellation_requested_76c245,
        "正在打开本地离线文件选择器" to R.string.blue_legacy_opening_local_offline_file_picker_e69ba7,
        "已请求开始离线播放" to R.string.blue_legacy_offline_playback_start_requested_f2d894,
        "已请求暂停离线播放" to R.string.blue_legacy_offline_playback_pause_requested_c5b3ce,
        "离线数据已清除" to R.string.blue_legacy_offline_data_cleared_201b0b,
        "已清除离线数据" to R.string.blue_legacy_offline_data_cleared_a6e76e,
        "骨架参数已恢复默认值并同步到 3D" to R.string.blue_legacy_skeleton_parameters_restored_to_defaul_192ed6,
        "骨架默认值写入失败，请查看核心日志" to R.string.blue_legacy_failed_to_write_skeleton_defaults_chec_7c8f9d,
        "骨架参数应用失败，请查看核心日志" to R.string.blue_legacy_failed_to_apply_skeleton_parameters_ch_04f59a,
        "骨架参数更新失败，请查看核心日志" to R.string.blue_legacy_failed_to_update_skeleton_parameters_c_21bb37,
        "重定向参数更新失败，请查看核心日志" to R.string.blue_legacy_failed_to_update_retargeting_settings_690f8c,
        "大腿补偿已恢复默认值并已应用" to R.string.blue_legacy_thigh_compensation_restored_to_default_4964f5,
        "小腿补偿已恢复默认值并已应用" to R.string.blue_legacy_lower_leg_compensation_restored_to_def_b85386,
        "肩部与 IK 已恢复默认值并已应用" to R.string.blue_legacy_shoulder_and_ik_settings_restored_to_d_a3f2b6,
        "全部重定向参数已恢复默认值并已应用" to R.string.blue_legacy_all_retargeting_settings_restored_to_d_ed3b31,
        "动作输出参数已恢复默认值" to R.string.blue_legacy_output_settings_restored_to_defaults_77ad02,
        "陀螺仪校准：保持所有传感器静止，先准备 2 秒，再采集约 6 秒" to R.string.blue_legacy_gyroscope_calibration_keep_all_sensors_5923ed,
        "陀螺仪校准：静止采样中" to R.string.blue_legacy_gyroscope_calibration_sampling_while_s_4c6fc5,
        "陀螺仪校准取消：USB 连接中断" to R.string.blue_legacy_gyroscope_calibration_cancelled_usb_co_90707a,
        "陀螺仪校准结果已回写传感器" to R.string.blue_legacy_gyroscope_calibration_results_written_fb2d92,
        "陀螺仪校准失败：采样不足、节点移动或 USB 写入失败" to R.string.blue_legacy_gyroscope_calibration_failed_insuffici_c9abf0,
        "磁校准：请按画面将节点放入充电盒，触点朝上并间隔一个孔位，准备 6 秒" to R.string.blue_legacy_magnetic_calibration_place_trackers_in_26ccd0,
        "磁校准等待：正在检查节点方向" to R.string.blue_legacy_magnetic_calibration_checking_tracker_50ced8,
        "磁校准等待：部分节点数据暂不可用" to R.string.blue_legacy_magnetic_calibration_some_tracker_data_b15a91,
        "磁校准取消：节点朝向不一致，请检查后重试" to R.string.blue_legacy_magnetic_calibration_cancelled_tracker_46e120,
        "磁校准取消：USB 连接中断" to R.string.blue_legacy_magnetic_calibration_cancelled_usb_con_4db48b,
        "磁校准完成，磁场偏移已回写传感器" to R.string.blue_legacy_magnetic_calibration_complete_magnetic_7c3435,
        "磁校准失败：数据不足或拟合失败" to R.string.blue_legacy_magnetic_calibration_failed_insufficie_1d9da6,
        "完整磁校准：远离磁性物体，按照视频姿态逐步旋转充电盒" to R.string.blue_legacy_full_magnetic_calibration_stay_away_fr_e9cfd0,
        "简易磁校准：远离磁性物体；听到提示后拿起充电盒画 8 字，采集 7 秒" to R.string.blue_legacy_simple_magnetic_calibration_stay_away_1f9777,
        "简易磁校准取消：USB 连接中断" to R.string.blue_legacy_simple_magnetic_calibration_cancelled_fc2af4,
        "简易磁校准完成，磁场偏移已回写传感器" to R.string.blue_legacy_simple_magnetic_calibration_complete_m_0de993,
        "简易磁校准失败：数据不足或拟合失败" to R.string.blue_legacy_simple_magnetic_calibration_failed_ins_fc5c57,
        "商标朝上" to R.string.blue_legacy_logo_facing_up_31b85c,
        "商标朝下" to R.string.blue_legacy_logo_facing_down_87a1b9,
        "正面开口朝上" to R.string.blue_legacy_front_opening_facing_up_2876da,
        "正面开口朝下" to R.string.blue_legacy_front_opening_facing_down_7ca230,
        "充电口朝上" to R.string.blue_legacy_charging_port_facing_up_d869fc,
        "充电口朝下" to R.string.blue_legacy_charging_port_facing_down_80af9f,
        "动作校准取消：USB 连接中断" to R.string.blue_legacy_motion_calibration_cancelled_usb_conne_459a2d,
        "动作校准取消：传感器抗磁/射频配置发送失败" to R.string.blue_legacy_motion_calibration_cancelled_failed_to_9a374f,
        "动作校准取消：传感器方向重置指令发送失败" to R.string.blue_legacy_motion_calibration_cancelled_failed_to_348cdd,
        "动作校准取消：六轴/九轴模式指令发送失败" to R.string.blue_legacy_motion_calibration_cancelled_failed_to_e0e8e6,
        "动作校准取消：传感器未确认六轴/九轴模式切换" to R.string.blue_legacy_motion_calibration_cancelled_sensors_d_427124,
        "动作校准失败：A/T/S 姿势中需要持续佩戴腰部或胸部节点" to R.string.blue_legacy_motion_calibration_failed_wear_the_wai_693799,
        "动作校准失败：姿态参数计算被拒绝" to R.string.blue_legacy_motion_calibration_failed_pose_paramet_01cee1,
        "动作校准：正在应用传感器校准参数" to R.string.blue_legacy_motion_calibration_applying_sensor_cal_671e43,
        "动作校准：请立即摆出 A-Pose 并尽可能保持静止" to R.string.blue_legacy_motion_calibration_assume_a_pose_now_a_ed0048,
        "未检测到脚底节点，已按桌面逻辑启用 no_foot AI 模型" to R.string.blue_legacy_no_foot_tracker_detected_the_no_foot_a_07e320,
        "航向校准取消：USB 连接中断" to R.string.blue_legacy_heading_calibration_cancelled_usb_conn_982c55,
        "航向校准取消：传感器 AHRS 模式设置失败" to R.string.blue_legacy_heading_calibration_cancelled_failed_t_8c8260,
        "航向校准取消：传感器方向重置指令发送失败" to R.string.blue_legacy_heading_calibration_cancelled_failed_t_d91e59,
        "航向校准失败：请先完成动作校准" to R.string.blue_legacy_heading_calibration_failed_complete_mo_b26b46,
        "航向校准失败：需要佩戴腰部或胸部节点（ID 0 或 7）" to R.string.blue_legacy_heading_calibration_failed_wear_the_wa_2eff1b,
        "航向校准失败：8 秒内未检测到静止，请保持传感器稳定后重试" to R.string.blue_legacy_heading_calibration_failed_no_stationa_16dd45,
        "航向校准：请勿侧歪，双手保持 A-Pose，3 秒后开始" to R.string.blue_legacy_heading_calibration_stand_straight_and_94f03d,
        "当前姿态无法计算有效航向，请检查站姿后重试" to R.string.blue_legacy_cannot_calculate_a_valid_heading_from_0dfa93,
        "未检测到新鲜的腰部或胸部姿态" to R.string.blue_legacy_no_recent_waist_or_chest_pose_detected_ae511e,
        "姿态数据不可用" to R.string.blue_legacy_pose_data_unavailable_952674,
        "请先完成动作校准" to R.string.blue_legacy_complete_motion_calibration_first_3c4188,
        "需要佩戴腰部或胸部节点（ID 0 或 7）" to R.string.blue_legacy_wear_the_waist_or_chest_tracker_id_0_o_2acde5,
        "核心骨架已加载，但 3D 未接受 24 关节点数据" to R.string.blue_legacy_core_skeleton_loaded_but_3d_did_not_ac_fab72f,
        "骨架模板加载失败，实时骨架输出暂不可用" to R.string.blue_legacy_failed_to_load_skeleton_template_live_1db7af,
        "系统时间异常，网络验证失败，应用将退出" to R.string.blue_legacy_system_time_is_incorrect_network_verif_5ea775,
        "授权验证失败，应用将退出" to R.string.blue_legacy_authorization_failed_the_app_will_exit_d0394a,
        "网络验证失败且本地缓存不可用，应用将退出" to R.string.blue_legacy_network_verification_failed_and_the_lo_771a48,
        "无法打开离线文件" to R.string.blue_legacy_cannot_open_offline_file_eea692,
        "本地文件" to R.string.blue_legacy_local_file_57e88a,
        "屏幕方向策略：跟随设备自然方向，并允许旋转" to R.string.blue_legacy_screen_orientation_follows_the_device_b1f5ba,
        "大腿补偿" to R.string.blue_legacy_thigh_compensation_ae9e65,
        "小腿补偿" to R.string.blue_legacy_lower_leg_compensation_5af865,
        "应用大腿补偿" to R.string.blue_legacy_apply_thigh_compensation_1ff6b7,
        "应用小腿补偿" to R.string.blue_legacy_apply_lower_leg_compensation_89438f,
        "大腿校准时自动计算" to R.string.blue_legacy_auto_calculate_thigh_compensation_duri_f2ced1,
        "小腿校准时自动计算" to R.string.blue_legacy_auto_calculate_lower_leg_compensation_baca9b,
        "重置大腿补偿" to R.string.blue_legacy_reset_thigh_compensation_2eb6c6,
        "重置小腿补偿" to R.string.blue_legacy_reset_lower_leg_compensation_2728c2,
        "仍在监听" to R.string.blue_legacy_still_listening_33e3d7,
        "已监听" to R.string.blue_legacy_listening_ccb46e,
        "未监听" to R.string.blue_legacy_not_listening_82bcf3,
    )

    /**
     * Ordered list of parameterized messages; order is match priority, because localize returns on
     * the first hit. A placeholder matches any non-empty text, so a broad template such as
     * "{0}已准备" or "{0}已停止" catches every CJK string ending that way that has no exact key. Fixed
     * strings with those endings therefore belong in exact. The two OSCQuery templates have no CJK
     * and reach this list only through the prefix check in localize.
     */
    private val templates = listOf(
        Template("OSCQuery mDNS registration failed: {0}", R.string.blue_legacy_oscquery_registration),
        Template("OSCQuery mDNS: {0}", R.string.blue_legacy_oscquery_error),
        Template("{0}已准备", R.string.blue_legacy_action_ready, setOf(0)),
        Template("{0}已停止", R.string.blue_legacy_0_stopped_480845, setOf(0)),
        Template("将写入 v_{0}。请保持 USB 连接，不要关闭应用或断电；跟踪器升级完成后会发送重启指令。", R.string.blue_legacy_version_v_0_will_be_written_keep_usb_c_ac4c0c),
        Template("输出配置已提交：WebSocket {0}；VRChat OSC {1}；膝盖位置 {2}；八点选择 0x{3}", R.string.blue_legacy_output_configuration_submitted_websock_7b7fa3, setOf(0, 1, 2)),
        Template("接收器 v_{0} 升级已确认，请重新插拔接收器使新固件生效", R.string.blue_legacy_receiver_v_0_update_confirmed_unplug_a_3c115b),
        Template("跟踪器固件已写入 v_{0}，但重启指令发送失败，请手动重启", R.string.blue_legacy_tracker_firmware_v_0_written_but_the_r_ad3f29),
        Template("跟踪器固件已写入 v_{0}；重启指令未确认，请手动重启", R.string.blue_legacy_tracker_firmware_v_0_written_restart_c_33a3b5),
        Template("最新日志自动跟随 · 最多保留 {0} 条（本次运行）", R.string.blue_legacy_log_follows_the_latest_event_up_to_0_e_c28862),
        Template("磁校准等待：节点朝向不一致（差值 {0}），请检查摆放", R.string.blue_legacy_magnetic_calibration_tracker_orientati_b088c1),
        Template("离线播放中 · {0}/{1} 帧 · WebSocket {2}", R.string.blue_legacy_offline_playback_0_1_frames_websocket_564ba1, setOf(2)),
        Template("节点 {0} 关机请求失败：未检测到 USB 接收器", R.string.blue_legacy_tracker_0_shutdown_failed_usb_receiver_1c660a),
        Template("动作校准：请摆出 {0} 并保持，倒计时后开始记录", R.string.blue_legacy_motion_calibration_hold_0_recording_st_73b1e9),
        Template("动作校准：请摆出 {0} 并保持静止，静止后开始记录", R.string.blue_legacy_motion_calibration_keep_0_still_record_09e453),
        Template("腿部节点需同时佩戴 1、2、3、4；当前为 {0}", R.string.blue_legacy_leg_trackers_1_2_3_and_4_must_all_be_w_4de1fc),
        Template("磁校准最多支持 8 个在线节点，当前 {0} 个", R.string.blue_legacy_magnetic_calibration_supports_at_most_044758),
        Template("离线播放结束：{0}/{1} 帧；WebSocket {2}", R.string.blue_legacy_offline_playback_finished_0_1_frames_w_94ee9f, setOf(2)),
        Template("动作校准：正在读取 {0} 最近 60 帧姿态", R.string.blue_legacy_motion_calibration_reading_the_last_60_67c63e),
        Template("动作校准：请摆出 {0} 并保持，倒计时 {1} 秒", R.string.blue_legacy_motion_calibration_hold_0_countdown_1_60fafd),
        Template("USB 连接稳定中 · {0} 秒后开始校准", R.string.blue_legacy_waiting_for_usb_connection_to_stabiliz_2f6cb2),
        Template("航向校准完成：已更新 {0} 个节点参考方向", R.string.blue_legacy_heading_calibration_complete_updated_r_8e5ee0),
        Template("磁校准 {0}/6：{1}，水平旋转两圈（7 秒）", R.string.blue_legacy_magnetic_calibration_0_6_1_rotate_hori_13eacc, setOf(1)),
        Template("{0} 校准失败：节点 {1} 姿态或磁场数据无效", R.string.blue_legacy_0_calibration_failed_tracker_1_pose_or_543342, setOf(0)),
        Template("动作校准：等待节点信号稳定（{0}/35）", R.string.blue_legacy_motion_calibration_waiting_for_stable_10313d),
        Template("{0} 校准失败：节点 {1} 最近姿态历史不足", R.string.blue_legacy_0_calibration_failed_tracker_1_has_ins_9d3a95, setOf(0)),
        Template("跟踪器固件 v_{0} 写入完成，等待重启", R.string.blue_legacy_tracker_firmware_v_0_written_waiting_t_a14d1c),
        Template("USB 已连接 · {0} · 后台解码中", R.string.blue_legacy_usb_connected_0_decoding_in_background_f58f4d),
        Template("接口授权失败，当前设备未加入白名单：{0}", R.string.blue_legacy_interface_authorization_failed_device_f5bd6e),
        Template("节点信号质量低于 {0}% 或暂不可用：{1}", R.string.blue_legacy_tracker_signal_quality_is_below_0_or_u_62a553),
        Template("USB 已连接 · {0} · 只读模式", R.string.blue_legacy_usb_connected_0_read_only_mode_052a51),
        Template("{0}请求失败：未检测到 USB 接收器", R.string.blue_legacy_0_request_failed_usb_receiver_not_dete_76b2ff, setOf(0)),
        Template("航向校准：请保持静止（{0}/8 秒）", R.string.blue_legacy_heading_calibration_keep_still_0_8_sec_0be31e),
        Template("跟踪器已写入，{0} 秒后发送重启指令", R.string.blue_legacy_tracker_firmware_written_restart_comma_397a65),
        Template("已提交接收器固件升级请求：v_{0}", R.string.blue_legacy_receiver_firmware_update_requested_v_0_9a2abf),
        Template("已提交跟踪器固件升级请求：v_{0}", R.string.blue_legacy_tracker_firmware_update_requested_v_0_e7ac9d),
        Template("六轴输出节点 · {0}/15  {1}", R.string.blue_legacy_six_axis_output_nodes_0_15_1_c49bf9),
        Template("第 {0}/{1} 个扇区 · 准备写入", R.string.blue_legacy_sector_0_1_preparing_to_write_614c21),
        Template("离线播放已开始：{0} 帧（循环）", R.string.blue_legacy_offline_playback_started_0_frames_loop_f4fac5),
        Template("离线样例加载失败：{0}，错误码 {1}", R.string.blue_legacy_failed_to_load_offline_sample_0_error_95e9f8),
        Template("固件写入中 · {0}/{1} 个扇区", R.string.blue_legacy_writing_firmware_sector_0_1_5a7f5f),
        Template("离线样例已加载：{0}，共 {1} 帧", R.string.blue_legacy_offline_sample_loaded_0_1_frames_d09da4),
        Template("离线文件已加载：{0}，共 {1} 帧", R.string.blue_legacy_offline_file_loaded_0_1_frames_343559),
        Template("离线文件读取失败：错误码 {0}", R.string.blue_legacy_failed_to_read_offline_file_error_0_870c10),
        Template("{0} 个在线 · 版本读取中", R.string.blue_legacy_0_online_reading_versions_b1dfbe),
        Template("正在升级接收器固件 v_{0}", R.string.blue_legacy_updating_receiver_firmware_v_0_d46455),
        Template("正在升级跟踪器固件 v_{0}", R.string.blue_legacy_updating_tracker_firmware_v_0_6465e3),
        Template("第 {0} 个扇区多次写入失败", R.string.blue_legacy_sector_0_write_failed_repeatedly_a90907),
        Template("跟踪器固件升级成功 v_{0}", R.string.blue_legacy_tracker_firmware_update_succeeded_v_0_d43c61),
        Template("加载 {0} 失败（错误码 {1}）", R.string.blue_legacy_failed_to_load_0_error_1_de6bcc),
        Template("{0}；动作输出参数被核心拒绝", R.string.blue_legacy_0_the_core_rejected_the_output_paramet_111dc3, setOf(0)),
        Template("不支持的固件版本 v_{0}", R.string.blue_legacy_unsupported_firmware_version_v_0_67d1a0),
        Template("节点 {0} 关机指令已提交", R.string.blue_legacy_shutdown_requested_for_tracker_0_b64d2e),
        Template("内置离线样例读取失败：{0}", R.string.blue_legacy_failed_to_read_built_in_offline_sample_c3699d),
        Template("动作校准：开始记录 {0}", R.string.blue_legacy_motion_calibration_recording_0_d26ee9),
        Template("动作校准未开始：{0}", R.string.blue_legacy_motion_calibration_not_started_0_32690f, setOf(0)),
        Template("动作校准失败：节点 {0} 未检测到", R.string.blue_legacy_motion_calibration_failed_trackers_0_n_8c4b64),
        Template("未找到内置固件 v_{0}", R.string.blue_legacy_built_in_firmware_v_0_not_found_f3e77d),
        Template("离线播放已开始：{0} 帧", R.string.blue_legacy_offline_playback_started_0_frames_5ec718),
        Template("当前 {0} 个传感器在线", R.string.blue_legacy_0_sensors_currently_online_d82a75),
        Template("输出原点已重置 · {0}", R.string.blue_legacy_output_origin_reset_0_7fe58a, setOf(0)),
        Template("节点固件低于 v{0}：{1}", R.string.blue_legacy_tracker_firmware_is_older_than_v_0_1_d166a7),
        Template("固件升级请求失败：{0}", R.string.blue_legacy_firmware_update_request_failed_0_75f0b7),
        Template("离线文件读取失败：{0}", R.string.blue_legacy_failed_to_read_offline_file_0_4fb037),
        Template("服务验证失败：{0}；{1}", R.string.blue_legacy_service_validation_failed_0_1_6a959b, setOf(1)),
        Template("OSC {0} · {1}", R.string.blue_legacy_osc_0_1_8ebf43, setOf(1)),
        Template("{0} 个在线 · {1}", R.string.blue_legacy_0_online_1_85b733),
        Template("航向校准失败：{0}", R.string.blue_legacy_heading_calibration_failed_0_87f78f, setOf(0)),
        Template("固件升级失败：{0}", R.string.blue_legacy_firmware_update_failed_0_7f3bd3),
        Template("录制完成：{0} 帧", R.string.blue_legacy_recording_complete_0_frames_e7556d),
        Template("录制保存失败：{0}", R.string.blue_legacy_failed_to_save_recording_0_fe7933),
        Template("已加载 {0}：{1} 帧", R.string.blue_legacy_loaded_0_1_frames_f294ef),
        Template("{0} · 进行中", R.string.blue_legacy_0_in_progress_fcae58, setOf(0)),
        Template("已加载 {0} 帧", R.string.blue_legacy_loaded_0_frames_307b2d),
        Template("校准取消：{0}", R.string.blue_legacy_calibration_cancelled_0_02a056, setOf(0)),
        Template("校准失败：{0}", R.string.blue_legacy_calibration_failed_0_dc8450, setOf(0)),
        Template("{0}请求已提交", R.string.blue_legacy_0_requested_d9ff1c, setOf(0)),
        Template("开始录制：{0}", R.string.blue_legacy_recording_started_0_56fd17),
        Template("开启 · {0}", R.string.blue_legacy_on_0_ae60ab),
        Template("原始{0}", R.string.blue_legacy_original_0_56615a, setOf(0)),
    )
}

// Turns a template such as "{0} · {1}" into a regex whose groups capture the placeholders.
internal fun blueLegacyPattern(source: String): Regex {
    // Walks the source left to right, with index marking the first character not yet emitted.
    // Literal stretches go through Regex.escape, so characters such as "(", "." or "+" in message
    // text match themselves instead of acting as regex syntax.
    val pattern = buildString {
        var index = 0
        while (index < source.length) {
            // Finds the next opening brace. Whatever sits between it and the closing brace is
            // dropped, so "{0}", "{1}" and "{name}" all become the same kind of capture group.
            // Argument order is therefore the order of appearance in the source.
            val marker = source.indexOf("{", index)
            // When no placeholders remain, the tail is emitted literally and the loop ends. A
            // source without braces becomes one literal, and its regex matches only that exact
            // text.
            if (marker < 0) {
                append(Regex.escape(source.substring(index)))
                break
            }
            // The search for "}" starts at the opening brace, so the nearest closing brace ends
            // the placeholder; a second "{" before it is swallowed into the placeholder.
            val end = source.indexOf("}", marker)
            // An opening brace without a closing one is not a placeholder. The text from index
            // onward, brace included, is kept literal.
            if (end < 0) {
                append(Regex.escape(source.substring(index)))
                break
            }
            // Emits the literal part before the brace, which is empty when the source starts with
            // a placeholder or two placeholders touch. It then emits a greedy group that needs at
            // least one character.
            append(Regex.escape(source.substring(index, marker)))
            append("(.+)")
            // Continues just past the closing brace. For example, "{0} · {1}" yields a group, the
            // quoted literal " · ", and a second group, so "a · b" gives groups "a" and "b".
            index = end + 1
        }
    }
    // No anchors are added, because localize uses the regex only with matchEntire; find or
    // containsMatchIn would instead match inside longer text.
    return Regex(pattern)
}

/**
 * Composable form of localize that uses the composition's LocalContext, so strings follow that
 * context's resources and locale. Nothing is cached, so the lookup runs on every recomposition
 * that calls it.
 */
@Composable
fun blueLocalizedText(text: String): String {
    val context = LocalContext.current
    return BlueLegacyText.localize(context, text)
}

/**
 * For code outside composition: strings are resolved through the context returned by
 * AppLanguage.context for the given context, not through the given context itself.
 */
fun blueLocalizedForApp(context: Context, text: String): String = BlueLegacyText.localize(AppLanguage.context(context), text)

/**
 * Returns the Simplified Chinese form of a string resource, whatever the device locale. The result
 * is in the language of the exact and template keys, so when it equals one of them, localize can
 * later turn stored text back into the viewer's language.
 */
fun blueCanonicalStatus(context: Context, @StringRes id: Int): String {
    // Works on a copy of the configuration, so the caller's context and its resources keep their
    // own locale; only the temporary context made below sees the change.
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
    // createConfigurationContext builds a fresh context on every call. The id is resolved against
    // zh-CN resources, and Android falls back to the default resources when that locale defines
    // none.
    return context
        .createConfigurationContext(configuration)
        .getString(id)
}

/**
 * Formats a log entry in the context's language. An entry without a resource id is legacy free
 * text and goes through localize. An entry with a resource id is formatted from that resource,
 * with each argument resolved first.
 */
fun localizedLogMessage(context: Context, entry: KeyLogEntry): String {
    // The elvis return makes the legacy path the fallback for any entry whose resource is null.
    val logResource = entry.resource ?: return BlueLegacyText.localize(context, entry.message)
    // Resource arguments become strings from this context, and legacy-text arguments are localized
    // like whole messages, at depth 0. Any other argument object is handed to the formatter
    // unchanged, so its own formatting applies.
    val values = logResource.arguments.map { argument ->
        when (argument) {
            is KeyLogResourceArgument -> context.getString(argument.id)
            is KeyLogLegacyArgument -> BlueLegacyText.localize(context, argument.text)
            else -> argument
        }
    }
    // The mapped values keep the argument order, so positional specifiers in the resource line up
    // with the entry's arguments.
    return context.getString(logResource.id, *values.toTypedArray())
}
