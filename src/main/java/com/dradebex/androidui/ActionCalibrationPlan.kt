package com.dradebex.androidui

/**
 * Builds the ordered pose stages: A-Pose as the reference, then T and S, and B only when needed.
 * Without arms, T-Pose has no code and replaces nothing.
 */
internal object ActionCalibrationPlan {
    fun poseStages(armsPresent: Boolean, needsBPose: Boolean): List<ActionPoseStage> = buildList {
        add(ActionPoseStage("A-Pose", referencePose = true))
        add(ActionPoseStage("T-Pose", if (armsPresent) "T" else null, replaceExistingT = armsPresent))
        add(ActionPoseStage("S-Pose", "S"))
        if (needsBPose) add(ActionPoseStage("B-Pose", "B"))
    }
}
