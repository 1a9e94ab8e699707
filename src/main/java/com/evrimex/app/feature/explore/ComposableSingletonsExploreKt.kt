/*
 * Holds a reusable retry button label made of the refresh icon and the localized retry text.
 */
package com.evrimex.app.feature.explore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.evrimex.app.R
import com.evrimex.app.core.ui.ButtonLabel

/**
 * A top-level val keeps a single lambda instance shared by every use, and JvmField exposes it
 * without a getter.
 */
@kotlin.jvm.JvmField
internal val exploreRetryLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_refresh_cw, androidx.compose.ui.res.stringResource(R.string.action_retry)) }
