package com.dradebex.androidui

/** No content-type bucketing; every bridge log row renders as a single generic type. */
internal object BridgeLogPanelNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every row into one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
