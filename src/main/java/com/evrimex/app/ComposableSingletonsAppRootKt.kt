/*
 * Holds button content lambdas, each showing one string resource as Text inside RowScope, so
 * callers can pass a shared instance.
 */
package com.evrimex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Button labels shared by AppRoot's retry and update buttons. */
internal object ComposableSingletonsAppRootKt {
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry))
    }

    /**
     * Shows the same retry string as retryLabel.
     */
    internal val retryLabelSecond: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry))
    }

    internal val updateLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_update))
    }

    /**
     * Uses its own update-apk string, separate from updateLabel's.
     */
    internal val updateApkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_update_apk))
    }
}
