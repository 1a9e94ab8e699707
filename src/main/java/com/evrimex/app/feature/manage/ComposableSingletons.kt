/*
 * Holds the manage screens' fixed composable content as lambdas stored in vals: button labels,
 * plain texts, an icon and empty-state blocks. Each lambda is built once, and the same instance is
 * handed to every caller on every recomposition. Text is looked up through stringResource only
 * when a lambda runs, so it follows the configuration in effect at that moment. Each receiver
 * matches the slot the lambda fits: RowScope for button content, ColumnScope for column sections,
 * and none for plain slots.
 */
package com.evrimex.app.feature.manage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.evrimex.app.R
import com.evrimex.app.core.ui.ButtonLabel
import com.evrimex.app.core.ui.EmptyState
import com.evrimex.app.core.ui.LIcon
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.SectionHeader

/**
 * Carries no state of its own; it only namespaces the nested object, so members are reached as
 * ComposableSingletons.ManageScreensKt.name.
 */
internal object ComposableSingletons {

    // Shared composable lambdas for the manage screens: button labels, texts, icons and empty states.
    internal object ManageScreensKt {

        internal val payoutsLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_wallet, stringResource(R.string.manage_payouts)) }
        internal val contactLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_mail, stringResource(R.string.faq_contact)) }
        internal val paymentSettingsLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_settings, stringResource(R.string.manage_payment)) }
        internal val deleteAccountLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_trash, stringResource(R.string.manage_delete)) }
        /**
         * Uses the same refresh icon as retryLabel; only the string differs.
         */
        internal val moreLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_refresh_cw, stringResource(R.string.manage_more)) }
        /**
         * Has no RowScope receiver, so it fits plain icon slots. The contentDescription gives
         * screen readers the delete text, and the size of 16.dp keeps it smaller than the label
         * icons.
         */
        internal val removeIcon: @Composable () -> Unit = { LIcon(R.drawable.lc_circle_x, tint = Layar.muted, contentDescription = stringResource(R.string.action_delete), size = 16.dp) }
        internal val readAllLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_check, stringResource(R.string.manage_read_all)) }
        /**
         * Without a receiver, this type is not interchangeable with the RowScope labels, since a
         * receiver lambda takes one more parameter.
         */
        internal val statementLabel: @Composable () -> Unit = { Text(stringResource(R.string.manage_statement)) }
        internal val saveLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_check, stringResource(R.string.manage_save)) }
        internal val cancelPayoutLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_circle_x, stringResource(R.string.manage_cancel_payout)) }
        internal val sendCounterLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_send, stringResource(R.string.manage_counter)) }
        /**
         * Same icon and text as saveLabel; the two are separate instances, so editing one
         * leaves the other unchanged.
         */
        internal val savePasswordLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_check, stringResource(R.string.manage_save)) }
        internal val passwordLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_lock, stringResource(R.string.manage_password)) }
        internal val manageOnWebLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_external_link, stringResource(R.string.prem_manage_web)) }
        /**
         * Shares manage_counter text with sendCounterLabel but uses a different icon, so the two
         * are not interchangeable.
         */
        internal val counterLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_file_text, stringResource(R.string.manage_counter)) }
        internal val retryLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_refresh_cw, stringResource(R.string.action_retry)) }
        /**
         * Passes only a drawable to Empty, unlike noTakedowns, which passes a message to
         * EmptyState.
         */
        internal val noReferrals: @Composable ColumnScope.() -> Unit = { Empty(R.drawable.lc_users) }
        internal val confirmLabel: @Composable () -> Unit = { Text(stringResource(R.string.manage_confirm)) }
        internal val deleteWithGoogleLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_trash, stringResource(R.string.manage_google_reauth)) }
        internal val shareLabel: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_share, stringResource(R.string.action_share)) }
        internal val noNotifications: @Composable ColumnScope.() -> Unit = { Empty(R.drawable.lc_bell) }
        /**
         * Typed for a RowScope slot but renders text only, with no icon, unlike the ButtonLabel
         * entries.
         */
        internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.manage_cancel)) }
        /**
         * Emits two children, header then muted body, which the calling Column stacks in that
         * order.
         */
        internal val ratesHowItWorks: @Composable ColumnScope.() -> Unit = {
            SectionHeader(
                stringResource(R.string.rates_how),
                icon = R.drawable.lc_info,
            )
            Text(
                stringResource(R.string.rates_how_body),
                style = MaterialTheme.typography.bodySmall, color = Layar.muted,
            )
        }
        /**
         * Renders text from the dmca_clean string.
         */
        internal val noTakedowns: @Composable ColumnScope.() -> Unit = {
            EmptyState(R.drawable.lc_shield_check, stringResource(R.string.dmca_clean))
        }
    }
}
