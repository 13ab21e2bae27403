/*
 * Loads a bundled offline sample through MainActivity, shows a localized toast with the frame
 * count or a failure message, and returns the frame count.
 */
package com.dradebex.androidui

import android.widget.Toast

internal class BundledOfflineLoader(
    private val activity: MainActivity
) : (String) -> Long {
    override fun invoke(assetName: String): Long {
        val frames = MainActivity.loadBundledOffline(activity, assetName)
        // A count of zero or less counts as failure and gets the longer toast.
        if (frames > 0L) {
            Toast.makeText(
                activity,
                blueLocalizedForApp(activity,
                    "已加载 $assetName：$frames 帧"
                ),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                activity,
                blueLocalizedForApp(activity, "内置离线样例读取失败：$assetName"),
                Toast.LENGTH_LONG
            ).show()
        }
        return frames
    }
}
