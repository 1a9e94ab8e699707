package com.evrimex.app.feature.home

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evrimex.app.AppContainer
import com.evrimex.app.R
import com.evrimex.app.ads.AdAccountOptions
import com.evrimex.app.core.network.Me
import com.evrimex.app.core.ui.ErrorLine
import com.evrimex.app.core.ui.GhostButton
import com.evrimex.app.core.ui.GlassTopBar
import com.evrimex.app.core.ui.GradientButton
import com.evrimex.app.core.ui.GradientText
import com.evrimex.app.core.ui.HBar
import com.evrimex.app.core.ui.KeyValue
import com.evrimex.app.core.ui.LIcon
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.Panel
import com.evrimex.app.core.ui.SectionHeader
import com.evrimex.app.core.ui.SegmentedControl
import com.evrimex.app.core.ui.formatCount
import com.evrimex.app.core.ui.formatUsd
import com.evrimex.app.feature.library.DayAreaChart
import com.evrimex.app.feature.library.HomeViewModel
import com.evrimex.app.feature.library.StatusChip
import com.evrimex.app.feature.library.VideoRow
import java.util.Locale

private val RANGES = listOf(7, 30, 90)

/** Dashboard: today, pending balance, the last 7 days, processing and recent videos, first steps and insights. */
@Composable
fun HomeScreen(c: AppContainer, me: Me, nav: HomeNav, onMe: (Me) -> Unit) {
    val vm = viewModel { HomeViewModel(c.library) { fresh -> fresh?.let(onMe) } }
    val sessionId = c.tokens.read()?.sessionId.orEmpty()
    val insightsVm = viewModel { InsightsViewModel(c.api, sessionId) }
    val ui by vm.ui.collectAsStateWithLifecycle()
    val insights by insightsVm.ui.collectAsStateWithLifecycle()
    val folders by c.library.folders.collectAsStateWithLifecycle()
    val home = ui.home
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { GlassTopBar(stringResource(R.string.home_title, me.username), subtitle = me.email) }
        item { ErrorLine(ui.error) }
        if (ui.error != null) item { GhostButton({ vm.load() }, content = retryTextLabel) }
        if (home == null) {
            if (ui.loading) item { CircularProgressIndicator(Modifier.padding(24.dp)) }
        } else {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Panel(Modifier.weight(1f), padding = 14.dp) {
                        Text(stringResource(R.string.home_today), color = Layar.muted, style = MaterialTheme.typography.labelMedium)
                        GradientText(formatUsd(home.today.earnedMicros), MaterialTheme.typography.titleLarge)
                        Text(stringResource(R.string.dash_valid_views, formatCount(home.today.views)), style = MaterialTheme.typography.bodySmall)
                        kpiTodayFooter()
                    }
                    Panel(Modifier.weight(1f), padding = 14.dp) {
                        Text(stringResource(R.string.home_pending), color = Layar.muted, style = MaterialTheme.typography.labelMedium)
                        GradientText(formatUsd(home.pendingMicros), MaterialTheme.typography.titleLarge)
                        GhostButton({ nav.manage("payouts") }, content = requestPayoutButtonLabel)
                    }
                }
            }
            item { GradientButton(nav.upload, Modifier.fillMaxWidth(), content = uploadButtonLabel) }
            item {
                Panel {
                    SectionHeader(stringResource(R.string.home_last7), R.drawable.lc_chart_line)
                    DayAreaChart(home.last7)
                }
            }
            if (home.processing.isNotEmpty()) item {
                Panel {
                    SectionHeader(stringResource(R.string.home_processing), R.drawable.lc_hourglass)
                    home.processing.forEach { s ->
                        Row(
                            Modifier.fillMaxWidth().clickable { nav.video(s.code) },
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(home.recent.firstOrNull { it.code == s.code }?.title ?: s.code, Modifier.weight(1f), maxLines = 1)
                            StatusChip(s.status, s.progress)
                        }
                    }
                }
            }
            item { SectionHeader(stringResource(R.string.home_recent), R.drawable.lc_film) }
            if (home.recent.isEmpty()) item { Panel(content = emptyPanelContent) }
            items(home.recent, key = { it.code }) { v -> VideoRow(v, false, { nav.video(v.code) }, {}) }
            item {
                val steps = listOf(
                    Step(R.string.step_upload, home.me.filesTotal > 0) { it.upload() },
                    Step(R.string.step_payment, insights.data?.paymentReady == true) { it.manage("account") },
                    Step(R.string.step_folders, folders?.items?.isNotEmpty() == true) { it.folders() },
                )
                Panel {
                    SectionHeader(stringResource(R.string.home_steps), R.drawable.lc_check)
                    steps.forEach { step ->
                        Row(
                            Modifier.fillMaxWidth().clickable { step.open(nav) }.padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            LIcon(if (step.done) R.drawable.lc_circle_check else R.drawable.lc_circle_alert, tint = if (step.done) Layar.ok else Layar.muted, size = 18.dp)
                            Text(stringResource(step.title), color = if (step.done) Layar.muted else Layar.text)
                        }
                    }
                }
            }
        }
        insights(insights, insightsVm, nav)
    }
}

private fun LazyListScope.insights(ui: InsightsUi, vm: InsightsViewModel, nav: HomeNav) {
    item {
        SectionHeader(stringResource(R.string.home_insights), R.drawable.lc_trending_up)
    }
    item {
        SegmentedControl(
            RANGES.map { stringResource(R.string.reports_days, it) },
            RANGES.indexOf(ui.range),
            { vm.setRange(RANGES[it]) },
        )
    }
    if (ui.error != null) item {
        ErrorLine(ui.error)
        GhostButton({ vm.load() }, content = secondaryRetryTextLabel)
    }
    val data = ui.data ?: return
    if (ui.loading) item { CircularProgressIndicator() }
    item {
        Panel {
            KeyValue(stringResource(R.string.reports_earned), formatUsd(data.total.earnedMicros) + delta(data.earnedDelta), R.drawable.lc_badge_dollar_sign)
            KeyValue(stringResource(R.string.reports_views), formatCount(data.total.views) + delta(data.viewsDelta), R.drawable.lc_eye)
            KeyValue(stringResource(R.string.dash_rpm), formatUsd(data.rpmMicros), R.drawable.lc_coins)
            KeyValue(stringResource(R.string.insights_valid_rate), String.format(Locale.US, "%.0f%%", data.validRate * 100), R.drawable.lc_shield_check)
        }
    }
    if (data.countries.isNotEmpty()) item {
        Panel {
            SectionHeader(stringResource(R.string.reports_countries), R.drawable.lc_globe)
            val peak = data.countries.maxOf { it.earnedMicros }.coerceAtLeast(1L)
            data.countries.forEach {
                HBar(it.country, formatUsd(it.earnedMicros), it.earnedMicros.toFloat() / peak, stringResource(R.string.dash_valid_views, formatCount(it.views)))
            }
        }
    }
    if (data.top.isNotEmpty()) item {
        Panel {
            SectionHeader(stringResource(R.string.reports_top), R.drawable.lc_film)
            data.top.forEach { v ->
                Row(Modifier.fillMaxWidth().clickable { nav.video(v.code) }.padding(vertical = 4.dp)) {
                    Text(v.title, Modifier.weight(1f), maxLines = 1)
                    Text(formatUsd(v.netMicros), style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
    item {
        Panel {
            data.payouts?.let { p ->
                KeyValue(stringResource(R.string.manage_payouts), formatUsd(p.balance), R.drawable.lc_wallet)
                p.items.firstOrNull()?.let { KeyValue(it.payDay, "${formatUsd(it.amount)} · ${it.status}") }
            }
            KeyValue(
                stringResource(R.string.step_payment),
                stringResource(if (data.paymentReady) R.string.insights_payment_ready else R.string.insights_payment_missing),
                if (data.paymentReady) R.drawable.lc_circle_check else R.drawable.lc_circle_alert,
            )
            data.library?.let { l ->
                KeyValue(stringResource(R.string.library_title), formatCount(l.total), R.drawable.lc_film)
                KeyValue(stringResource(R.string.status_ready), formatCount(l.ready))
                KeyValue(stringResource(R.string.status_processing), formatCount(l.working))
                KeyValue(stringResource(R.string.status_failed), formatCount(l.failed))
            }
        }
    }
}

@Composable
private fun delta(percent: Double?): String =
    if (percent == null) "" else "  " + stringResource(R.string.insights_delta, String.format(Locale.US, "%+.0f%%", percent))

/** Who is signed in, the referral link, the account's pages, ad options and sign-out. */
@Composable
fun AccountScreen(c: AppContainer, me: Me, nav: AccountNav) {
    val context = LocalContext.current
    var confirm by rememberSaveable { mutableStateOf(false) }
    val share = remember(me.referralLink) {
        {
            context.startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, me.referralLink), null),
            )
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { GlassTopBar(me.username, subtitle = me.email) }
        item {
            Panel {
                KeyValue(stringResource(R.string.home_pending), me.balance, R.drawable.lc_wallet)
                SectionHeader(stringResource(R.string.account_referral), R.drawable.lc_gift)
                Text(me.referralLink, color = Layar.cyan, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GhostButton(share, content = shareButtonLabel)
                    GhostButton({ nav.manage("referral") }, content = referralStatsButtonLabel)
                }
            }
        }
        val links = listOf(
            Triple(R.string.manage_payment, R.drawable.lc_settings) { nav.manage("account") },
            Triple(R.string.manage_payouts, R.drawable.lc_wallet) { nav.manage("payouts") },
            Triple(R.string.account_notifications, R.drawable.lc_bell) { nav.manage("notifications") },
            Triple(R.string.account_premium, R.drawable.lc_sparkles) { nav.manage("premium") },
            Triple(R.string.account_dmca, R.drawable.lc_shield_alert) { nav.manage("dmca") },
            Triple(R.string.account_rates, R.drawable.lc_coins) { nav.manage("rates") },
            Triple(R.string.reports_title, R.drawable.lc_chart_column) { nav.manage("reports") },
            Triple(R.string.devices_title, R.drawable.lc_smartphone) { nav.devices() },
            Triple(R.string.folders_title, R.drawable.lc_folder) { nav.folders() },
            Triple(R.string.manage_password, R.drawable.lc_lock) { nav.manage("password") },
            Triple(R.string.manage_delete, R.drawable.lc_trash) { nav.manage("delete") },
        )
        items(links) { (label, icon, open) ->
            Row(
                Modifier.fillMaxWidth().clickable(onClick = open).padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LIcon(icon, tint = Layar.cyan, size = 20.dp)
                Text(stringResource(label), Modifier.weight(1f))
                if (label == R.string.account_notifications && me.unreadNotifications > 0) {
                    Text(formatCount(me.unreadNotifications), color = Layar.pink, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        item { Panel { AdAccountOptions(c.ads) } }
        item {
            TextButton({ confirm = true }, Modifier.fillMaxWidth()) {
                LIcon(R.drawable.lc_log_out, Modifier.padding(end = 8.dp), tint = Layar.danger, size = 18.dp)
                Text(stringResource(R.string.action_logout), color = Layar.danger)
            }
        }
    }
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        icon = logoutDialogIcon,
        title = logoutDialogTitle,
        text = logoutDialogText,
        confirmButton = { TextButton({ confirm = false; nav.logout() }, content = logoutConfirmButtonLabel) },
        dismissButton = { TextButton({ confirm = false }, content = logoutCancelButtonLabel) },
    )
}

/** The account's signed-in devices; signing out this one signs out of the app. */
@Composable
fun DevicesScreen(vm: DevicesViewModel, back: () -> Unit) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GlassTopBar(stringResource(R.string.devices_title), back)
        ErrorLine(ui.error)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(ui.items.size, key = ItemKeyLambda({ (it as com.evrimex.app.core.network.DeviceSession).id }, ui.items), itemContent = devicesItemContent(ui.items, vm))
            if (ui.loading) item(content = loadingItem)
            item(content = bottomSpacerItem)
        }
    }
}
