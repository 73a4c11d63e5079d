package com.britevel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by WebViewScreen.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$WebViewScreenKt` {
    /**
     * Held in a singleton so every recomposition reuses one instance; false marks the lambda as
     * untracked.
     */
    internal val `lambda-1`: (Composer, Int) -> Unit = composableLambdaInstance(
        1284163137, false, `ComposableSingletons$WebViewScreenKt$1`.INSTANCE
    ) as (Composer, Int) -> Unit

    /**
     * Takes a RowScope receiver, so it only fits RowScope content slots.
     */
    internal val `lambda-2`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        1128499798, false, `ComposableSingletons$WebViewScreenKt$2`.INSTANCE
    ) as (RowScope, Composer, Int) -> Unit
}
