/*
 * Persists a TapConfiguration as one JSON string in UiSettingsStore under KEY. save writes the
 * global parameters, every node and every rule, and load parses that string back through decode.
 * decode always rebuilds 15 nodes, drops rules it cannot use and normalizes all parameters. Both
 * calls hold one lock shared across instances.
 */
package com.dradebex.androidui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class TapAssignmentStore(context: Context) {
    private val settings = UiSettingsStore(context)

    fun load(): TapConfiguration = synchronized(lock) {
        val value = settings.getString(KEY, "")
        // An empty or unparsable value yields the default configuration instead of an error.
        if (value.isEmpty()) return TapConfiguration()
        try {
            decode(JSONObject(value))
        } catch (_: Exception) {
            TapConfiguration()
        }
    }

    fun save(configuration: TapConfiguration) = synchronized(lock) {
        val nodes = JSONArray()
        configuration.nodes.forEach { node ->
            nodes.put(JSONObject()
                .put("enabled", node.enabled)
                .put("followGlobal", node.followGlobal)
                .put("parameters", encodeParameters(node.parameters)))
        }
        val rules = JSONArray()
        configuration.rules.forEach { rule ->
            rules.put(JSONObject().put("id", rule.id)
                .put("node", rule.nodeId)
                .put("action", rule.action.name))
        }
        // A node's position in the array is its node id, because decode reads nodes by index.
        val document = JSONObject()
            .put("version", 2)
            .put("global", encodeParameters(configuration.global))
            .put("nodes", nodes)
            .put("rules", rules)
        settings.putString(KEY, document.toString())
    }

    private fun decode(json: JSONObject): TapConfiguration {
        val global = decodeParameters(json.optJSONObject("global"))
        val rawNodes = json.optJSONArray("nodes") ?: JSONArray()
        // There are always 15 nodes: missing entries become disabled nodes that follow the global
        // parameters, and entries past index 14 are ignored.
        val nodes = (0 until 15).map { index ->
            val item = rawNodes.optJSONObject(index)
            TapNodeConfiguration(
                enabled = item?.optBoolean("enabled", false) ?: false,
                followGlobal = item?.optBoolean("followGlobal", true) ?: true,
                parameters = decodeParameters(item?.optJSONObject("parameters"))
            )
        }
        val rawRules = json.optJSONArray("rules") ?: JSONArray()
        val rules = (0 until rawRules.length()).mapNotNull { index ->
            val item = rawRules.optJSONObject(index) ?: return@mapNotNull null
            // A rule with a missing or out-of-range node, such as 15 or -1, is dropped, while an
            // unknown action name becomes NONE instead.
            val nodeId = item.optInt("node", -1).takeIf { it in 0 until 15 } ?: return@mapNotNull null
            val action = runCatching { TapAction.valueOf(item.optString("action")) }
                .getOrDefault(TapAction.NONE)
            // A blank or missing id gets a fresh random UUID, so it changes on every load until
            // the rule is saved.
            TapRule(item.optString("id").ifBlank { UUID.randomUUID().toString() }, nodeId, action)
        }
        return TapConfiguration(global, nodes, rules)
    }

    private fun encodeParameters(parameters: TapParameters): JSONObject {
        val value = parameters.normalized()
        return JSONObject()
            .put("sensitivity", value.sensitivity)
            .put("intervalPreset", value.intervalPreset)
            .put("motionFilter", value.motionFilter)
            .put("impactLimit", value.impactLimit)
    }

    /**
     * Missing fields default to sensitivity 1.0, intervalPreset 0, motionFilter 1 and impactLimit
     * 2.0, then go through normalized, as encoded values do.
     */
    private fun decodeParameters(json: JSONObject?): TapParameters = TapParameters(
        sensitivity = json?.optDouble("sensitivity", 1.0) ?: 1.0,
        intervalPreset = json?.optInt("intervalPreset", 0) ?: 0,
        motionFilter = json?.optInt("motionFilter", 1) ?: 1,
        impactLimit = json?.optDouble("impactLimit", 2.0) ?: 2.0
    ).normalized()

    companion object {
        // The lock lives in the companion, so separate store instances still serialize their reads
        // and writes.
        private val lock = Any()
        const val KEY = "calibration.tap_assignment.v2"
    }
}
