/*
 * Persists the app's UI settings in one private SharedPreferences file, with typed get/put pairs
 * keyed by the string constants in the companion object. Callers pair each key with its DEFAULT_
 * constant, and a missing key yields that default without writing it. Each put opens a fresh
 * editor and calls apply, so the new value is visible to the next get at once while the disk write
 * happens in the background. Internal callers can observe changes through listeners.
 * oscTrackerMask uses the companion's key and default helpers to fold eight per-slot booleans into
 * one bitmask.
 */
package com.dradebex.androidui

import android.content.Context
import android.content.SharedPreferences

class UiSettingsStore(context: Context) {
    /**
     * Taking applicationContext means the store keeps no reference to whatever Activity or Service
     * context was passed in. Because preferences are looked up by name, every UiSettingsStore
     * instance reads and writes the same file.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns defaultValue only when the key is absent. A key stored under another type makes
     * SharedPreferences throw ClassCastException, so each key must always be written with the same
     * typed put.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        // apply updates the in-memory map before returning, so a getBoolean right after sees the
        // new value even though the disk write is not finished.
        preferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Float settings such as KEY_VMC_SCALE go through this pair. A key that was written with
     * putInt cannot be read back here.
     */
    fun getFloat(key: String, defaultValue: Float): Float = preferences.getFloat(key, defaultValue)

    fun putFloat(key: String, value: Float) {
        preferences.edit().putFloat(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    /**
     * The platform call returns a nullable String. The elvis fallback keeps this method's result
     * non-null, so callers never handle null.
     */
    fun getString(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * SharedPreferences holds listeners weakly, so the caller must keep its own reference or the
     * callback can silently stop firing.
     */
    internal fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Pass the same listener instance that was registered, so each registerListener has a matching
     * call here.
     */
    internal fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    // Bit i is set when OSC tracker slot i is enabled.
    fun oscTrackerMask(): Int {
        // Starts with no bits set. Only slots 0 to 7 are examined, so bits 8 and above are always
        // zero.
        var mask = 0
        for (index in 0 until 8) {
            // A slot with nothing stored falls back to the default mask's bit. With an empty store
            // the result is 0x3F (63), meaning slots 0 to 5 are on and 6 to 7 are off. If slot 2
            // is stored as false, bit 4 is dropped and the mask becomes 59.
            if (getBoolean(oscTrackerKey(index), oscTrackerDefaultEnabled(index))) {
                mask = mask or (1 shl index)
            }
        }
        return mask
    }

    fun clear() {
        // Removes every key in the file, including per-slot OSC tracker entries and switch or
        // slider keys. Afterwards each getter returns its caller-supplied default.
        preferences.edit().clear().apply()
    }

    companion object {
        /**
         * Renaming this file name would leave every previously stored value behind in the old
         * file.
         */
        const val PREFS_NAME = "dradebex_android_ui"

        /**
         * Stored values are found only by these exact strings, so editing a key makes the app read
         * the default instead of the user's saved value.
         */
        const val KEY_APP_LANGUAGE = "system.language"
        const val KEY_AI_MODEL_VERSION = "capture.ai_engine.model_version"
        const val KEY_AI_ENGINE_ENABLED = "capture.ai_engine.enabled"
        const val KEY_3D_PREVIEW_ENABLED = "render.preview.enabled"
        const val KEY_3D_VR_HEAD = "render.vr.head"
        const val KEY_3D_VR_CONTROLLERS = "render.vr.controllers"
        const val KEY_3D_CAMERA_FOLLOW = "render.camera.follow_hips"
        const val KEY_HMD_AUTO_HEIGHT = "capture.hmd.auto_height"
        const val KEY_HMD_RECEIVE = "capture.hmd.receive"
        const val KEY_HMD_PORT = "capture.hmd.port"
        const val KEY_HMD_MINIMAL = "capture.hmd.minimal"
        const val KEY_HMD_RECENTER_EXPERIMENT = "capture.hmd.recenter_experiment"
        const val KEY_HMD_RECENTER_AUTO_RECOVERY = "capture.hmd.recenter_auto_recovery"
        const val KEY_HMD_RECENTER_DETAILED_LOG = "capture.hmd.recenter_detailed_log"
        const val KEY_HMD_RECENTER_SHOW_NOTICE = "capture.hmd.recenter_show_notice"
        const val KEY_BRIDGE_ENABLED = "capture.bridge.enabled"
        const val KEY_BRIDGE_ROOM = "capture.bridge.room"
        const val KEY_BRIDGE_RANDOM_ROOM = "capture.bridge.random_room"
        const val KEY_BRIDGE_GENERATED_ROOM = "capture.bridge.generated_room"
        const val KEY_BRIDGE_PEER = "capture.bridge.peer"
        const val KEY_BRIDGE_PORT = "capture.bridge.port"
        const val KEY_BRIDGE_COMMAND_PORT = "capture.bridge.command_port"
        const val KEY_BRIDGE_P2P = "capture.bridge.p2p"
        const val KEY_BRIDGE_LEGACY_ROOM = "capture.bridge.legacy_room_mode"
        const val KEY_WS_ENABLED = "output.websocket.enabled"
        const val KEY_WS_PORT = "output.websocket.port"
        const val KEY_VMC_ENABLED = "output.vmc.enabled"
        const val KEY_VMC_HOST = "output.vmc.host"
        const val KEY_VMC_PORT = "output.vmc.port"
        const val KEY_VMC_SCALE = "output.vmc.scale"
        const val KEY_APPLY_IMPORTED_SKELETON = "switch.skeleton.apply_imported"
        const val KEY_OUTPUT_MIRROR = "output.pc.mirror"
        const val KEY_OUTPUT_FREEZE = "output.pc.freeze_pose"
        const val KEY_OUTPUT_FIX_POSITION = "output.pc.fix_position"
        const val KEY_OUTPUT_FIX_HEIGHT = "output.pc.fix_height"
        const val KEY_OUTPUT_AUTO_RESET_MINUTES = "output.pc.auto_reset_minutes"
        const val KEY_OUTPUT_HEADING_DEGREES = "output.pc.heading_degrees"
        const val KEY_OUTPUT_OFFSET_X = "output.pc.offset_x"
        const val KEY_OUTPUT_OFFSET_Y = "output.pc.offset_y"
        const val KEY_OUTPUT_OFFSET_Z = "output.pc.offset_z"
        const val KEY_OSC_ENABLED = "output.vrchat_osc.enabled"
        const val KEY_OSC_HOST = "output.vrchat_osc.host"
        const val KEY_OSC_PORT = "output.vrchat_osc.port"
        const val KEY_OSC_KNEE_POSITION = "output.vrchat_osc.knee_position"
        const val KEY_OFFLINE_LOOPING = "offline.playback.looping"
        const val KEY_ANTI_MAGNETIC_MODE = "sensor.anti_magnetic.enabled"
        const val KEY_MAGNETIC_REJECT = "sensor.magnetic_reject"
        const val KEY_RF_POWER = "sensor.rf_power"
        const val KEY_CAL_EQUAL_MODE = "calibration.symmetric.enabled"
        const val KEY_CAL_NO_VR_CACHE = "calibration.no_vr_cache.enabled"
        const val KEY_REPLACE_FOOT_AS_SHOULDER = "calibration.replace_feet_as_shoulders"
        const val KEY_CAL_ADAPTIVE = "calibration.adaptive.enabled"
        const val KEY_CAL_VOICE_PARALLEL = "calibration.voice_prepare_parallel.enabled"
        const val KEY_USE_NEW_SIX_AXIS = "calibration.six_axis.new_algorithm"
        const val KEY_SIX_AXIS_OUTPUT_NODES = "calibration.six_axis.output_nodes"
        const val KEY_CAL_SIX_AXIS_MODE = "calibration.six_axis.enabled"
        const val KEY_USE_NEW_NINE_AXIS = "calibration.nine_axis.new_algorithm"
        const val KEY_CAL_USE_FILTER = "calibration.pose_filter.enabled"
        const val KEY_CAL_PREPARE_SECONDS = "calibration.prepare_seconds"
        const val KEY_CAL_ADAPTIVE_ANGLE = "calibration.adaptive.angle"
        const val KEY_CAL_ADAPTIVE_WINDOW = "calibration.adaptive.window"
        const val KEY_CAL_ADAPTIVE_FIRST_WAIT = "calibration.adaptive.first_wait"
        const val KEY_CAL_ADAPTIVE_NEXT_WAIT = "calibration.adaptive.next_wait"
        const val KEY_APP_AUDIO_VOLUME = "audio.app_volume"
        const val KEY_APP_AUDIO_LAST_VOLUME = "audio.app_last_volume"

        const val DEFAULT_AI_ENGINE_ENABLED = true
        const val DEFAULT_AI_MODEL_VERSION = 0
        const val DEFAULT_3D_VR_HEAD = true
        const val DEFAULT_3D_PREVIEW_ENABLED = true
        const val DEFAULT_3D_VR_CONTROLLERS = true
        const val DEFAULT_3D_CAMERA_FOLLOW = true
        /**
         * This is a getter, not a constant, so it asks AndroidDeviceProfile on every read and can
         * differ between device types.
         */
        val DEFAULT_HMD_AUTO_HEIGHT: Boolean
            get() = AndroidDeviceProfile.isHeadset()
        const val DEFAULT_BRIDGE_PORT = 19800
        const val DEFAULT_BRIDGE_COMMAND_PORT = 19801
        const val DEFAULT_WS_ENABLED = true
        const val DEFAULT_WS_PORT = 7690
        const val DEFAULT_VMC_ENABLED = true
        const val DEFAULT_VMC_HOST = "127.0.0.1"
        const val DEFAULT_VMC_PORT = 39539
        const val DEFAULT_VMC_SCALE = 1f
        const val DEFAULT_OUTPUT_HEADING_DEGREES = 0
        const val DEFAULT_HMD_RECENTER_EXPERIMENT = false
        const val DEFAULT_HMD_RECENTER_AUTO_RECOVERY = true
        const val DEFAULT_HMD_RECENTER_DETAILED_LOG = false
        const val DEFAULT_HMD_RECENTER_SHOW_NOTICE = true
        const val DEFAULT_OSC_ENABLED = true
        const val DEFAULT_OSC_HOST = "127.0.0.1"
        const val DEFAULT_OSC_PORT = 9000
        const val DEFAULT_OSC_KNEE_POSITION = true
        /**
         * Bits 0 to 5 are set, so OSC tracker slots 0 to 5 default to enabled and slots 6 and 7 to
         * disabled.
         */
        const val DEFAULT_OSC_TRACKER_MASK = 0x3F
        const val DEFAULT_OFFLINE_LOOPING = false
        const val DEFAULT_ANTI_MAGNETIC_MODE = true
        const val DEFAULT_MAGNETIC_REJECT = 12f
        const val DEFAULT_RF_POWER = 18f
        const val DEFAULT_REPLACE_FOOT_AS_SHOULDER = false
        const val DEFAULT_CAL_EQUAL_MODE = true
        const val DEFAULT_CAL_NO_VR_CACHE = true
        const val DEFAULT_CAL_ADAPTIVE = false
        const val DEFAULT_CAL_VOICE_PARALLEL = false
        const val DEFAULT_USE_NEW_SIX_AXIS = true
        /**
         * Fifteen comma-separated indices, 0 through 14, stored as a single string under
         * KEY_SIX_AXIS_OUTPUT_NODES.
         */
        const val DEFAULT_SIX_AXIS_OUTPUT_NODES = "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14"
        const val DEFAULT_CAL_SIX_AXIS_MODE = false
        const val DEFAULT_USE_NEW_NINE_AXIS = true
        const val DEFAULT_CAL_USE_FILTER = true
        const val DEFAULT_CAL_PREPARE_SECONDS = 4
        const val DEFAULT_CAL_ADAPTIVE_ANGLE = 8
        const val DEFAULT_CAL_ADAPTIVE_WINDOW = 0.5f
        const val DEFAULT_CAL_ADAPTIVE_FIRST_WAIT = 2.0f
        const val DEFAULT_CAL_ADAPTIVE_NEXT_WAIT = 1.0f
        const val DEFAULT_OUTPUT_MIRROR = true
        const val DEFAULT_OUTPUT_FREEZE = false
        const val DEFAULT_OUTPUT_FIX_POSITION = false
        const val DEFAULT_OUTPUT_FIX_HEIGHT = false
        const val DEFAULT_OUTPUT_AUTO_RESET_MINUTES = 0
        const val DEFAULT_APP_AUDIO_VOLUME = 100
        const val TEXT_MAX_LENGTH = 64

        /**
         * Prefixes a caller-chosen name, for example "foo" becomes "switch.foo". These keys share
         * the "switch." namespace with KEY_APPLY_IMPORTED_SKELETON, which equals
         * switchKey("skeleton.apply_imported").
         */
        fun switchKey(key: String): String = "switch.$key"

        fun sliderKey(key: String): String = "slider.$key"

        /**
         * Slots are zero-based while stored keys are one-based. Slot 0 maps to
         * "output.vrchat_osc.tracker.1" and slot 7 to "output.vrchat_osc.tracker.8".
         */
        fun oscTrackerKey(slot: Int): String = "output.vrchat_osc.tracker.${slot + 1}"

        fun oscTrackerDefaultEnabled(slot: Int): Boolean {
            // Tests the slot's bit in DEFAULT_OSC_TRACKER_MASK. For slot 5, 0x20 and 0x3F is
            // nonzero, giving true. For slot 6, 0x40 and 0x3F is zero, giving false.
            return (DEFAULT_OSC_TRACKER_MASK and (1 shl slot)) != 0
        }
    }
}
