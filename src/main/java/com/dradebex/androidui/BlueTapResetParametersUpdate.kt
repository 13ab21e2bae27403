package com.dradebex.androidui

/**
 * Stops following and restores default TapParameters; the enabled flag is kept.
 */
private data object BlueTapResetParametersUpdate : (TapNodeConfiguration) -> TapNodeConfiguration {
    override fun invoke(it: TapNodeConfiguration): TapNodeConfiguration =
        it.copy(follow = false, parameters = TapParameters())
}
