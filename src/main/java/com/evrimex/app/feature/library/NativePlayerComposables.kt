/*
 * Retry-button content, callable only inside a RowScope such as a button's content lambda.
 */
package com.evrimex.app.feature.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evrimex.app.R
import com.evrimex.app.core.ui.ButtonLabel

@Composable
fun RowScope.RetryButtonContent() {
    // Icon resource comes first, then the localized retry label.
    ButtonLabel(
        R.drawable.lc_refresh_cw,
        stringResource(R.string.action_retry),
    )
}
