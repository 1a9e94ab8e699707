/*
 * Top-level composable lambdas for the home feature's buttons, empty state, KPI footer, logout
 * dialog and lazy-list items, built once at file level so screens can pass them as slot content.
 * Each one reads its strings through stringResource during composition, so the text follows the
 * current configuration rather than being fixed when the value is created. Row-scoped values fill
 * button content, column-scoped ones fill panels, and LazyItemScope ones are list items.
 */
package com.evrimex.app.feature.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evrimex.app.R
import com.evrimex.app.core.ui.ButtonLabel
import com.evrimex.app.core.ui.EmptyState
import com.evrimex.app.core.ui.LIcon
import com.evrimex.app.core.ui.Layar

internal val retryTextLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_retry)) }
/**
 * Shows the same retry string as retryTextLabel, as a separate value for a second retry slot.
 */
internal val secondaryRetryTextLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.action_retry)) }
/**
 * The title comes from a home string and the body from a dashboard string, under a clapperboard
 * drawable.
 */
internal val emptyPanelContent: @Composable ColumnScope.() -> Unit = {
    EmptyState(
        R.drawable.lc_clapperboard,
        stringResource(id = R.string.home_no_videos),
        body = stringResource(id = R.string.dash_no_videos_body),
    )
}
internal val uploadButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(
        R.drawable.lc_upload,
        stringResource(id = R.string.dash_upload),
    )
}
internal val requestPayoutButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(
        R.drawable.lc_wallet,
        stringResource(id = R.string.dash_request_payout),
    )
}
/**
 * Muted labelSmall text, so the footer sits visually below the KPI value it annotates.
 */
internal val kpiTodayFooter: @Composable ColumnScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.dash_today_foot),
        color = Layar.muted,
        style = MaterialTheme.typography.labelSmall,
    )
}
internal val shareButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(
        R.drawable.lc_share,
        stringResource(id = R.string.action_share),
    )
}
internal val referralStatsButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(
        R.drawable.lc_users,
        stringResource(id = R.string.acct_referral_stats),
    )
}
/**
 * The icon, title, text and both button labels form one logout dialog; the icon and confirm label
 * share Layar.danger.
 */
internal val logoutDialogIcon: @Composable () -> Unit = { LIcon(R.drawable.lc_log_out, tint = Layar.danger) }
internal val logoutDialogTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.action_logout)) }
internal val logoutDialogText: @Composable () -> Unit = { Text(text = stringResource(R.string.acct_logout_confirm)) }
internal val logoutConfirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.action_logout),
        color = Layar.danger,
    )
}
/**
 * Cancel reuses the manage_cancel string rather than a logout-specific one.
 */
internal val logoutCancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.manage_cancel)) }
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // align(Center) overrides the Box's TopStart default, so the spinner is centred across the
        // full width and the Box height wraps the indicator.
        CircularProgressIndicator(Modifier.align(Alignment.Center))
    }
}
internal val signOutDeviceButtonLabel: @Composable RowScope.() -> Unit = {
    ButtonLabel(
        R.drawable.lc_log_out,
        stringResource(id = R.string.action_sign_out_device),
    )
}
/**
 * Adds 16dp of trailing space after the last list item.
 */
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
