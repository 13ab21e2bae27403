/*
 * Keeps MainActivity's shared tracker preview state in step with the SurfaceHolder lifecycle. A
 * valid surface is handed to the native renderer. A lost or invalid surface sets tracker status to
 * 0 and the arm preview mask to -1, and zeroes the status-sent timestamp.
 */
package com.dradebex.androidui

import android.view.SurfaceHolder

internal class TrackerPreviewSurfaceCallback : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        MainActivity.trackerPreviewSurfaceAvailable = holder.surface.isValid
        MainActivity.lastTrackerStatusSentMs = 0L
        if (MainActivity.trackerPreviewSurfaceAvailable) {
            MainActivity.nativeOgreSetSurface(holder.surface)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        MainActivity.trackerPreviewSurfaceAvailable = holder.surface.isValid
        // An invalid changed surface is handled like a destroyed one, except that the native
        // surface is not cleared.
        if (MainActivity.trackerPreviewSurfaceAvailable) {
            MainActivity.nativeOgreSetSurface(holder.surface)
        } else {
            MainActivity.lastTrackerStatusSentMs = 0L
            MainActivity.nativeOgreSetTrackerStatus(0)
            MainActivity.updateArmPreviewTrackerMask(-1)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        MainActivity.trackerPreviewSurfaceAvailable = false
        MainActivity.lastTrackerStatusSentMs = 0L
        MainActivity.nativeOgreSetTrackerStatus(0)
        MainActivity.updateArmPreviewTrackerMask(-1)
        // The native surface is cleared only after the tracker status and mask have been reset.
        MainActivity.nativeOgreClearSurface()
    }
}
