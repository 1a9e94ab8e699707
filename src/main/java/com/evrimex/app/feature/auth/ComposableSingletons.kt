/*
 * Composable RowScope lambdas, each drawing one button's contents from string resources, with an
 * icon only for the Google entry. Because they live in vals of an object, every caller and every
 * recomposition gets the same lambda instance rather than a new one.
 */
@file:Suppress("TestFunctionName", "ClassName", "ktlint")

package com.evrimex.app.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evrimex.app.R
import com.evrimex.app.core.ui.Layar

/**
 * Button contents of the auth screens that capture nothing, created once and shared.
 */
internal object ComposableSingletons {

    /**
     * Color.Unspecified keeps the drawable's own colors instead of tinting it with the content
     * color. The 12dp end padding separates the 20dp icon from the label.
     */
    val googleLabel: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_google),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 12.dp)
                .size(20.dp),
            tint = Color.Unspecified,
        )
        Text(stringResource(R.string.action_google))
    }

    /**
     * Layar.cyan colors this label and the create-account and to-login labels; the terms, privacy
     * and back labels keep the default text color.
     */
    val forgotLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_forgot), color = Layar.cyan)
    }

    val createAccountLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.auth_create_account), color = Layar.cyan)
    }

    val termsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_terms))
    }

    val privacyLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_privacy))
    }

    val toLoginLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_to_login), color = Layar.cyan)
    }

    val backLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_back))
    }
}
