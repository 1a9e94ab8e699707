/*
 * Keeps two composable lambdas in top-level fields so each is built once: a retry label that pairs
 * the refresh icon with the localized retry text, and a heading that draws the watch_more string
 * in titleMedium.
 */
package com.evrimex.app.feature.explore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evrimex.app.R
import com.evrimex.app.core.ui.ButtonLabel

// ─────────────────────────────────────────────────────────────────────────────
// Error state
// ─────────────────────────────────────────────────────────────────────────────

@kotlin.jvm.JvmField
internal val watchRetryLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_refresh_cw, androidx.compose.ui.res.stringResource(R.string.action_retry)) }

/**
 * The LazyItemScope receiver lets this serve directly as item content inside a lazy list.
 */
@kotlin.jvm.JvmField
internal val moreVideosHeading: @Composable LazyItemScope.() -> Unit = { Text(
        text  = androidx.compose.ui.res.stringResource(R.string.watch_more),
        style = MaterialTheme.typography.titleMedium,
    ) }
