/*
 * Renders each account management page inside one scrolling column, choosing the page body by the
 * page string and sharing one view model whose flows drive the display: error, busy, actionDone,
 * and one data flow per page. ManageScreen calls load when the page key changes, except on the
 * password and delete pages, and offers a retry after errors on the other pages apart from
 * account. Each data-backed page body draws nothing until its flow is non-null. Submissions go
 * through calls such as saveSettings, password, requestPayout, cancel, counter and deleteAccount.
 * Success is shown through actionDone, and per-field messages are read from error.fields keyed by
 * server field name.
 */
package com.evrimex.app.feature.manage

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrimex.app.R
import com.evrimex.app.core.navigation.SafeLinks
import com.evrimex.app.core.network.AppConfig
import com.evrimex.app.core.network.Me
import com.evrimex.app.core.ui.ErrorLine
import com.evrimex.app.core.ui.Field
import com.evrimex.app.core.ui.FilterPill
import com.evrimex.app.core.ui.GhostButton
import com.evrimex.app.core.ui.GlassTopBar
import com.evrimex.app.core.ui.GradientButton
import com.evrimex.app.core.ui.KeyValue
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.Panel
import com.evrimex.app.core.ui.formatDate
import com.evrimex.app.core.ui.formatUsd
import kotlinx.coroutines.launch
import com.evrimex.app.feature.manage.ComposableSingletons.ManageScreensKt as L

/** The page titles, by the page name a ManageRoute carries. */
private val TITLES = mapOf(
    "account" to R.string.manage_payment,
    "password" to R.string.manage_password,
    "payouts" to R.string.manage_payouts,
    "notifications" to R.string.account_notifications,
    "referral" to R.string.acct_referral_stats,
    "premium" to R.string.account_premium,
    "dmca" to R.string.account_dmca,
    "rates" to R.string.account_rates,
    "delete" to R.string.manage_delete,
)

/** One account page; [openLink] follows an in-app link, [me] is the signed-in account. */
@Composable
fun ManageScreen(page: String, vm: ManageViewModel, config: AppConfig, me: Me, back: () -> Unit, openLink: (String) -> Unit) {
    // error and busy are shared by every page, so the progress bar and error line reflect
    // whichever call updated them last.
    val error by vm.error.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Keyed on page, so moving to another page starts a new load. The password and delete pages
    // are excluded and never call load here.
    LaunchedEffect(page) { if (page != "password" && page != "delete") vm.load(page) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A page missing from TITLES falls back to the payment title, and because the when below
        // has no else branch, its body stays empty.
        GlassTopBar(stringResource(TITLES[page] ?: R.string.manage_payment), back)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        ErrorLine(error)
        // Retry calls load(page) again. It is hidden on the password, delete and account pages,
        // which show their field messages inline from error.fields instead.
        if (error != null && page !in setOf("password", "delete", "account")) GhostButton({ vm.load(page) }, content = L.retryLabel)
        when (page) {
            "account" -> PaymentPage(vm)
            "password" -> PasswordPage(vm, me)
            "payouts" -> PayoutsPage(vm)
            "notifications" -> NotificationsPage(vm, openLink)
            "referral" -> ReferralPage(vm)
            "premium" -> PremiumPage(vm)
            "dmca" -> DmcaPage(vm)
            "rates" -> RatesPage(vm)
            "delete" -> DeletePage(vm, config, me)
        }
    }
}

/**
 * Hands the URL to whichever app handles ACTION_VIEW; startActivity throws
 * ActivityNotFoundException when no app does.
 */
private fun open(context: android.content.Context, url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/**
 * Shows the saved line whenever actionDone is true. Several pages place it under their submit
 * button.
 */
@Composable
private fun Saved(vm: ManageViewModel) {
    val done by vm.actionDone.collectAsStateWithLifecycle()
    if (done) Text(stringResource(R.string.manage_saved), color = Layar.ok)
}

@Composable
private fun ColumnScope.PaymentPage(vm: ManageViewModel) {
    val settings by vm.settings.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // Nothing is drawn until settings have loaded.
    val s = settings ?: return
    // Keyed on the loaded values, so when settings reload with a different method or address, the
    // local edits reset to the new values. A null becomes an empty field.
    var method by rememberSaveable(s.method) { mutableStateOf(s.method.orEmpty()) }
    var address by rememberSaveable(s.address) { mutableStateOf(s.address.orEmpty()) }
    Panel {
        Text(stringResource(R.string.manage_method), style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Choosing a pill only changes local state; nothing is sent until Save.
            s.methods.forEach { m -> FilterPill(m, method == m, { method = m }) }
        }
        // A method error has no text field to attach to, so it is shown as a separate line under
        // the pills.
        error?.fields?.get("payout_method")?.let { Text(it, color = Layar.danger) }
        Field(address, { address = it }, stringResource(R.string.manage_address), error?.fields?.get("payout_address"), last = true)
        if (s.domains.isNotEmpty()) Text(stringResource(R.string.manage_domains, s.domains.joinToString()), color = Layar.muted, style = MaterialTheme.typography.bodySmall)
    }
    // The body leaves out payout_method while none is chosen, but always includes payout_address,
    // trimmed, even when it is empty.
    GradientButton({
        vm.saveSettings(kotlinx.serialization.json.buildJsonObject {
            if (method.isNotEmpty()) put("payout_method", kotlinx.serialization.json.JsonPrimitive(method))
            put("payout_address", kotlinx.serialization.json.JsonPrimitive(address.trim()))
        })
    }, Modifier.fillMaxWidth(), content = L.saveLabel)
    Saved(vm)
}

@Composable
private fun ColumnScope.PasswordPage(vm: ManageViewModel, me: Me) {
    val error by vm.error.collectAsStateWithLifecycle()
    var current by rememberSaveable { mutableStateOf("") }
    var new by rememberSaveable { mutableStateOf("") }
    // The current-password field appears only when hasPassword is true. Otherwise current stays
    // empty and is still passed to password().
    if (me.hasPassword) Field(current, { current = it }, stringResource(R.string.manage_current_password), error?.fields?.get("current_password"), password = true)
    Field(new, { new = it }, stringResource(R.string.manage_new_password), error?.fields?.get("new_password"), password = true, last = true)
    GradientButton({ vm.password(current, new) }, Modifier.fillMaxWidth(), content = L.savePasswordLabel)
    Saved(vm)
}

@Composable
private fun ColumnScope.PayoutsPage(vm: ManageViewModel) {
    // Both page and unresolved are collected, and unresolved changes the request button below.
    val page by vm.payouts.collectAsStateWithLifecycle()
    val unresolved by vm.unresolved.collectAsStateWithLifecycle()
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Nothing is drawn until the payouts page has loaded.
    val p = page ?: return
    Panel {
        KeyValue(stringResource(R.string.manage_balance), formatUsd(p.balance), R.drawable.lc_wallet)
        KeyValue(stringResource(R.string.manage_payable), formatUsd(p.payable), R.drawable.lc_coins)
        KeyValue(stringResource(R.string.manage_minimum), formatUsd(p.minimum))
        // Joins whichever of method and address are non-null with " · ". With both null the row
        // shows "—".
        KeyValue(stringResource(R.string.manage_method), listOfNotNull(p.method, p.address).joinToString(" · ").ifEmpty { "—" })
        KeyValue(stringResource(R.string.manage_next_pay_day), p.nextDay, R.drawable.lc_calendar_clock)
        p.reason?.let { Text(it, color = Layar.muted, style = MaterialTheme.typography.bodySmall) }
    }
    if (unresolved) Text(stringResource(R.string.manage_unresolved), color = Layar.pink)
    // unresolved enables the button even when canRequest is false and switches its label to
    // manage_retry_request.
    GradientButton({ vm.requestPayout() }, Modifier.fillMaxWidth(), enabled = p.canRequest || unresolved) {
        Text(stringResource(if (unresolved) R.string.manage_retry_request else R.string.dash_request_payout))
    }
    p.items.forEach { item ->
        Panel(padding = 12.dp) {
            KeyValue(formatDate(item.created), formatUsd(item.amount))
            Text("${item.status} · ${item.method} · ${item.payDay}", color = Layar.muted, style = MaterialTheme.typography.bodySmall)
            // Only items whose status is exactly "pending" offer a cancel button.
            if (item.status == "pending") GhostButton({ vm.cancel(item) }, danger = true, content = L.cancelPayoutLabel)
        }
    }
    // A non-null nextCursor means more items exist, and load with more = true asks for the next
    // page.
    if (p.nextCursor != null) GhostButton({ vm.load("payouts", more = true) }, content = L.moreLabel)
    if (p.items.isNotEmpty()) TextButton({
        // Builds a tab-separated statement with one line per loaded payout: the first ten
        // characters of created, the formatted amount, the status and the method. Only payouts
        // already loaded are included.
        val lines = p.items.joinToString("\n") { "${it.created.take(10)}\t${formatUsd(it.amount)}\t${it.status}\t${it.method}" }
        // The copy runs in the remembered coroutine scope because the Compose Clipboard API is
        // suspending.
        scope.launch { copyLineToClipboard(clipboard, "statement", lines) }
    }) { L.statementLabel() }
}

@Composable
private fun ColumnScope.NotificationsPage(vm: ManageViewModel, openLink: (String) -> Unit) {
    val notices by vm.notices.collectAsStateWithLifecycle()
    val n = notices ?: return
    // Read-all only appears while the unread count is above zero.
    if (n.unread > 0) GhostButton({ vm.readAll() }, content = L.readAllLabel)
    if (n.items.isEmpty()) L.noNotifications(this)
    n.items.forEach { item ->
        val link = item.deeplink.takeIf { SafeLinks.parse(it) != null }
        Panel(Modifier.clickable(enabled = link != null) { link?.let(openLink) }, padding = 12.dp) {
            // Read notifications use the muted colour and unread ones the normal text colour.
            Text(item.title, style = MaterialTheme.typography.titleSmall, color = if (item.read) Layar.muted else Layar.text)
            if (item.body.isNotBlank()) Text(item.body, style = MaterialTheme.typography.bodySmall)
            Text(formatDate(item.created), color = Layar.muted, style = MaterialTheme.typography.labelSmall)
        }
    }
    if (n.nextCursor != null) GhostButton({ vm.load("notifications", more = true) }, content = L.moreLabel)
}

@Composable
private fun ColumnScope.ReferralPage(vm: ManageViewModel) {
    val referral by vm.referral.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Nothing is drawn until the referral data has loaded.
    val r = referral ?: return
    Panel {
        Text(r.link, color = Layar.cyan)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton({ scope.launch { copyLineToClipboard(clipboard, "referral", r.link) } }) { Text(stringResource(R.string.manage_copy)) }
            GhostButton({
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, r.link), null))
            }, content = L.shareLabel)
        }
        // toInt truncates rather than rounds, so a percent of 12.9 shows as "12%".
        KeyValue(stringResource(R.string.manage_referral_share), "${r.percent.toInt()}%")
        KeyValue(stringResource(R.string.manage_referral_people), r.count.toString(), R.drawable.lc_users)
        KeyValue(stringResource(R.string.manage_referral_earned), formatUsd(r.total), R.drawable.lc_coins)
    }
    if (r.items.isEmpty()) L.noReferrals(this)
    r.items.forEach { KeyValue(it.username, formatUsd(it.earned)) }
}

@Composable
private fun ColumnScope.PremiumPage(vm: ManageViewModel) {
    val premium by vm.premium.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val p = premium ?: return
    Panel {
        // An active plan shows the formatted until date, or an empty slot when until is null.
        Text(
            if (p.active) stringResource(R.string.manage_premium_active, p.until?.let(::formatDate).orEmpty()) else stringResource(R.string.manage_premium_inactive),
            style = MaterialTheme.typography.titleSmall,
        )
    }
    // The premium page only links out: the button opens p.webUrl through open.
    GhostButton({ open(context, p.webUrl) }, content = L.manageOnWebLabel)
}

@Composable
private fun ColumnScope.DmcaPage(vm: ManageViewModel) {
    val dmca by vm.dmca.collectAsStateWithLifecycle()
    val d = dmca ?: return
    // countering holds the id of the takedown whose counter form is open, so only one form shows
    // at a time. statement is a single field shared by all forms, so switching to another takedown
    // keeps the typed text.
    var countering by rememberSaveable { mutableStateOf<String?>(null) }
    var statement by rememberSaveable { mutableStateOf("") }
    val error by vm.error.collectAsStateWithLifecycle()
    val done by vm.actionDone.collectAsStateWithLifecycle()
    // When actionDone becomes true while a form is open, the form closes, the text clears and the
    // list reloads. Keyed on done, so it fires only when the value changes.
    LaunchedEffect(done) { if (done && countering != null) { countering = null; statement = ""; vm.load("dmca") } }
    // Shows strikes against the limit, for example "2 / 3".
    KeyValue(stringResource(R.string.manage_strikes), "${d.strikes} / ${d.limit}", R.drawable.lc_shield_alert)
    if (d.items.isEmpty()) Panel(content = L.noTakedowns)
    d.items.forEach { t ->
        Panel(padding = 12.dp) {
            Text(t.title, style = MaterialTheme.typography.titleSmall)
            Text("${t.kind} · ${t.claimant} · ${t.state}", color = Layar.muted, style = MaterialTheme.typography.bodySmall)
            // Only items whose state is "taken_down" offer a counter action.
            if (t.state == "taken_down") {
                if (countering == t.id) {
                    // The field turns red when error.fields has a "statement" entry, and that
                    // message is shown right below it.
                    OutlinedTextField(statement, { statement = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.manage_counter_statement)) }, minLines = 3, isError = error?.fields?.get("statement") != null)
                    error?.fields?.get("statement")?.let { Text(it, color = Layar.danger) }
                    // Sends the takedown id and a JSON body holding the trimmed statement.
                    GradientButton({ vm.counter(t.id, kotlinx.serialization.json.buildJsonObject { put("statement", kotlinx.serialization.json.JsonPrimitive(statement.trim())) }) }, content = L.sendCounterLabel)
                } else {
                    GhostButton({ countering = t.id }, content = L.counterLabel)
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.RatesPage(vm: ManageViewModel) {
    val rates by vm.rates.collectAsStateWithLifecycle()
    val r = rates ?: return
    r.tiers.forEach { t ->
        Panel(padding = 12.dp) {
            // usdPer10k is multiplied by 1_000_000 and truncated to Long before formatUsd, so 1.25
            // becomes 1_250_000.
            KeyValue(stringResource(R.string.manage_tier, t.tier), stringResource(R.string.manage_per_10k, formatUsd((t.usdPer10k * 1_000_000).toLong())))
            // A tier with an empty country list shows manage_other_countries in its place.
            Text(t.countries.ifEmpty { listOf(stringResource(R.string.manage_other_countries)) }.joinToString(), color = Layar.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
    KeyValue(stringResource(R.string.manage_minimum), formatUsd(r.minPayout), R.drawable.lc_wallet)
    Panel(content = L.ratesHowItWorks)
}

@Composable
private fun ColumnScope.DeletePage(vm: ManageViewModel, config: AppConfig, me: Me) {
    val context = LocalContext.current
    val error by vm.error.collectAsStateWithLifecycle()
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf(false) }
    // Unlike the password, these two states use plain remember and are passed as MutableState into
    // deleteAccountWithGoogle, which can set them. They reset when the page leaves composition.
    val googleBusy = remember { mutableStateOf(false) }
    val googleError = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Text(stringResource(R.string.manage_delete_body), style = MaterialTheme.typography.bodyMedium)
    // The password route appears only for accounts with a password. Its button opens a
    // confirmation dialog instead of deleting right away, and it stays disabled while the field is
    // empty.
    if (me.hasPassword) {
        Field(password, { password = it }, stringResource(R.string.field_password), error?.fields?.get("password"), password = true, last = true)
        GradientButton({ confirm = true }, Modifier.fillMaxWidth(), enabled = password.isNotEmpty(), content = L.deleteAccountLabel)
    }
    if (me.googleLinked) {
        // Google deletion runs in the page's coroutine scope and is disabled while googleBusy is
        // true. google_unavailable shows once googleError is set.
        GhostButton({ scope.launch { deleteAccountWithGoogle(context, config, vm, googleBusy, googleError) } }, enabled = !googleBusy.value, danger = true, content = L.deleteWithGoogleLabel)
        if (googleError.value) Text(stringResource(R.string.google_unavailable), color = Layar.danger)
    }
    GhostButton({ open(context, config.urls.support) }, content = L.contactLabel)
    // Confirming closes the dialog and calls deleteAccount with the typed password and null as the
    // second argument.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = { Text(stringResource(R.string.manage_delete)) },
        text = { Text(stringResource(R.string.manage_delete_body)) },
        confirmButton = { TextButton({ confirm = false; vm.deleteAccount(password, null) }) { L.confirmLabel() } },
        dismissButton = { TextButton({ confirm = false }, content = L.cancelLabel) },
    )
}
