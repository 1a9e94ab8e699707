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
 * Each lambda is created once and held as a val, so every recomposition passes the same instance
 * to its slot.
 */
internal object ComposableSingletons {

    // Shared composable lambdas for the manage screens: button labels, texts, icons and empty states.
    internal object ManageScreensKt {

        internal val lambda97568295: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_wallet, stringResource(R.string.manage_payouts)) }
        internal val lambda183872309: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_mail, stringResource(R.string.faq_contact)) }
        internal val lambda332017349: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_settings, stringResource(R.string.manage_payment)) }
        internal val lambda485355140: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_trash, stringResource(R.string.manage_delete)) }
        internal val lambda646901243: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_refresh_cw, stringResource(R.string.manage_more)) }
        /**
         * Icon-only content at 16.dp; the contentDescription is its only accessible label, since
         * no text is shown.
         */
        internal val lambda653330076: @Composable () -> Unit = { LIcon(R.drawable.lc_circle_x, tint = Layar.muted, contentDescription = stringResource(R.string.action_delete), size = 16.dp) }
        internal val lambda899916411: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_check, stringResource(R.string.manage_read_all)) }
        /**
         * No receiver: fits slots typed () -> Unit. Moving it to a RowScope slot needs the
         * receiver added.
         */
        internal val lambda1432372569: @Composable () -> Unit = { Text(stringResource(R.string.manage_statement)) }
        internal val lambda1522126398: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_check, stringResource(R.string.manage_save)) }
        internal val lambda1631236123: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_circle_x, stringResource(R.string.manage_cancel_payout)) }
        internal val lambda1958011577: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_send, stringResource(R.string.manage_counter)) }
        /**
         * Same icon and text as lambda1522126398; the two are separate instances, so editing one
         * leaves the other unchanged.
         */
        internal val lambda2086657525: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_check, stringResource(R.string.manage_save)) }
        internal val lambdaNeg848340223: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_lock, stringResource(R.string.manage_password)) }
        internal val lambdaNeg897925876: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_external_link, stringResource(R.string.prem_manage_web)) }
        /**
         * Shares manage_counter text with lambda1958011577 but uses a different icon, so the two
         * are not interchangeable.
         */
        internal val lambdaNeg916312258: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_file_text, stringResource(R.string.manage_counter)) }
        internal val lambdaNeg1094354239: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_refresh_cw, stringResource(R.string.action_retry)) }
        internal val lambdaNeg1242237151: @Composable ColumnScope.() -> Unit = { Empty(R.drawable.lc_users) }
        internal val lambdaNeg1403434795: @Composable () -> Unit = { Text(stringResource(R.string.manage_confirm)) }
        internal val lambdaNeg1537368659: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_trash, stringResource(R.string.manage_google_reauth)) }
        internal val lambdaNeg1694309620: @Composable RowScope.() -> Unit = { ButtonLabel(R.drawable.lc_share, stringResource(R.string.action_share)) }
        internal val lambdaNeg1709309239: @Composable ColumnScope.() -> Unit = { Empty(R.drawable.lc_bell) }
        /**
         * Plain Text with a RowScope receiver, so it fits slots typed RowScope.() -> Unit, such as
         * a Material3 Button's content.
         */
        internal val lambdaNeg2106974768: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.manage_cancel)) }
        /**
         * ColumnScope stacks children in call order, so the header renders above the body text.
         */
        internal val lambda1774005397: @Composable ColumnScope.() -> Unit = {
            SectionHeader(
                stringResource(R.string.rates_how),
                icon = R.drawable.lc_info,
            )
            Text(
                stringResource(R.string.rates_how_body),
                style = MaterialTheme.typography.bodySmall, color = Layar.muted,
            )
        }
        internal val lambda1422752913: @Composable ColumnScope.() -> Unit = {
            EmptyState(R.drawable.lc_shield_check, stringResource(R.string.dmca_clean))
        }
    }
}
