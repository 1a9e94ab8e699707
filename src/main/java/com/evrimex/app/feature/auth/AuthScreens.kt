/*
 * Builds the sign-in, registration and password-reset screens as Compose functions. Each public
 * screen collects its view model's UI state, reads field text and field errors by string key,
 * sends edits through vm.set and submits through vm::submit, from both the main button and the
 * keyboard's done action on the last field. All three screens share AuthScreen for the centered,
 * scrollable logo-and-card layout and Title for headings. The Google button appears only when the
 * config both enables Google login and supplies a server client id. It runs googleSignIn in a
 * coroutine scope tied to the composition and reports either a token or an error message back to
 * the view model.
 */
package com.evrimex.app.feature.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrimex.app.R
import com.evrimex.app.core.auth.SignOutReason
import com.evrimex.app.core.network.AppConfig
import com.evrimex.app.core.ui.BusyButton
import com.evrimex.app.core.ui.ErrorLine
import com.evrimex.app.core.ui.Field
import com.evrimex.app.core.ui.GradientText
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.glassPanel
import kotlinx.coroutines.launch

/** Shared auth chrome: the logo and one glass card. */
@Composable
private fun AuthScreen(content: @Composable ColumnScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The safe-drawing and IME insets are applied before verticalScroll, so the scrollable area
    // itself stays clear of system bars and the on-screen keyboard. When the keyboard opens, the
    // form can then scroll instead of ending up hidden behind it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // widthIn comes before fillMaxWidth, so the form fills a phone's width but stops at 440dp
        // on wider screens.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // contentDescription is null, so the logo is treated as decorative. Color.Unspecified
            // draws the drawable in its own colors instead of tinting it with the content color.
            Icon(
                painterResource(R.drawable.logo_mark),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = Color.Unspecified,
            )
            Row(verticalAlignment = Alignment.Top) {
                Text("Nova", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                GradientText("Vision", MaterialTheme.typography.headlineSmall)
            }
            Text(
                stringResource(R.string.auth_tagline),
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
            // The card is clipped before glassPanel, so the panel effect is drawn inside the
            // rounded corners. The caller's content runs in this ColumnScope, so every child of a
            // screen is spaced 14dp apart.
            Column(
                modifier = Modifier
                    .padding(top = 18.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .glassPanel()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                content = content,
            )
            Text(
                "novavision.example",
                modifier = Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant,
            )
        }
    }
}

/**
 * Title emits its lines straight into the card's column, so they share the card's 14dp spacing. A
 * null subtitle leaves out the second line entirely rather than rendering an empty Text.
 */
@Composable
private fun Title(text: String, subtitle: String? = null) {
    Text(text, style = MaterialTheme.typography.headlineMedium)
    if (subtitle != null) {
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = Layar.muted)
    }
}

/** Google button — only built when the server advertises the flow. */
@Composable
private fun GoogleButton(
    config: AppConfig,
    busy: Boolean,
    onToken: (String) -> Unit,
    onError: (String) -> Unit,
) {
    // clientId is copied to a local value so the null check below smart-casts it to a non-null
    // String. That lets it be captured by the launched lambda.
    val clientId = config.googleServerClientId
    // The function returns before emitting anything, so callers can always call GoogleButton and
    // it simply draws nothing when the flow is off.
    if (!config.googleLogin || clientId == null) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // stringResource is resolved here during composition because it is composable and cannot be
    // called inside the onClick coroutine.
    val unavailable = stringResource(R.string.google_unavailable)
    // The coroutine runs in rememberCoroutineScope, so leaving the screen cancels a sign-in that
    // is still in flight. The button is disabled while the form is busy, so a Google attempt
    // cannot start alongside a pending submit.
    OutlinedButton(
        onClick = {
            scope.launch { googleButtonSignIn(context, clientId, onToken, onError, unavailable) }
        },
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White,
            contentColor = Color(0xFF1F1F1F),
        ),
    ) {
        // The "G" badge is drawn as a red circle holding a white letter rather than loaded from a
        // drawable.
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(Color(0xFFEA4335)),
            contentAlignment = Alignment.Center,
        ) {
            Text("G", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.action_continue_google), fontWeight = FontWeight.Medium)
    }
}

@Composable
fun LoginScreen(
    vm: LoginViewModel,
    config: AppConfig,
    signedOut: SignOutReason?,
    toRegister: () -> Unit,
    toForgot: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting the view model's flow while the screen is below
    // the started lifecycle state.
    val state by vm.ui.collectAsStateWithLifecycle()
    AuthScreen {
        Title(stringResource(R.string.login_title), stringResource(R.string.login_subtitle))

        // A null signedOut, or any reason other than these two, shows no notice. EXPIRED uses the
        // secondary color and SUSPENDED uses the error color.
        when (signedOut) {
            SignOutReason.EXPIRED -> Text(
                stringResource(R.string.signed_out_expired),
                color = MaterialTheme.colorScheme.secondary,
            )
            SignOutReason.SUSPENDED -> Text(
                stringResource(R.string.signed_out_suspended),
                color = MaterialTheme.colorScheme.error,
            )
            else -> {}
        }

        // The key "login" must match the key the view model stores. The same key is used for the
        // value, for set and for fieldError, so renaming it means changing all three.
        Field(
            value = state["login"],
            onChange = { vm.set("login", it) },
            label = stringResource(R.string.field_login),
            error = state.fieldError("login"),
            keyboard = KeyboardType.Email,
            leadingRes = R.drawable.lc_mail,
        )
        // The password field is the last input, so done = true with onDone = vm::submit makes the
        // keyboard action submit exactly as the login button does.
        Field(
            value = state["password"],
            onChange = { vm.set("password", it) },
            label = stringResource(R.string.field_password),
            error = state.fieldError("password"),
            password = true,
            last = true,
            leadingRes = R.drawable.lc_lock,
            onDone = vm::submit,
        )
        ErrorLine(state.formError)
        BusyButton(stringResource(R.string.action_login), state.busy, onClick = vm::submit)

        // This guard repeats GoogleButton's own check, so the "or" divider appears only when the
        // button does. Both conditions must change together.
        if (config.googleLogin && config.googleServerClientId != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                HorizontalDivider(Modifier.weight(1f), color = Layar.stroke)
                Text(
                    stringResource(R.string.auth_or),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                HorizontalDivider(Modifier.weight(1f), color = Layar.stroke)
            }
        }
        // A successful Google flow passes its token to vm.google. Any failure message, including
        // the unavailable text, goes to vm.failure, which keeps the error handling in the view
        // model.
        GoogleButton(config, state.busy, { vm.google(it) }, vm::fail)

        TextButton(onClick = toRegister, modifier = Modifier.align(Alignment.End)) {
            Text(stringResource(R.string.auth_to_register))
        }
        TextButton(onClick = toForgot, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.auth_to_forgot), color = Layar.muted)
        }
    }
}

@Composable
fun RegisterScreen(
    vm: RegisterViewModel,
    config: AppConfig,
    toLogin: () -> Unit,
) {
    val state by vm.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The remember is keyed on context, so the link-opening lambda is rebuilt only when the
    // context changes. It fires an ACTION_VIEW intent for whatever URL it receives.
    val openUrl = remember(context) {
        { url: String ->
            val uri = Uri.parse(url)
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    AuthScreen {
        Title(stringResource(R.string.register_title))
        Field(
            value = state["username"],
            onChange = { vm.set("username", it) },
            label = stringResource(R.string.field_username),
            error = state.fieldError("username"),
            leadingRes = R.drawable.lc_user_round,
        )
        Field(
            value = state["email"],
            onChange = { vm.set("email", it) },
            label = stringResource(R.string.field_email),
            error = state.fieldError("email"),
            keyboard = KeyboardType.Email,
            leadingRes = R.drawable.lc_mail,
        )
        // Unlike on the login screen, the password field here is not the last input, so it does
        // not set done; the keyboard action belongs to the ref field below.
        Field(
            value = state["password"],
            onChange = { vm.set("password", it) },
            label = stringResource(R.string.field_password),
            error = state.fieldError("password"),
            password = true,
            leadingRes = R.drawable.lc_lock,
        )
        // ref is the final field, so its done action submits the registration.
        Field(
            value = state["ref"],
            onChange = { vm.set("ref", it) },
            label = stringResource(R.string.field_ref),
            error = state.fieldError("ref"),
            last = true,
            leadingRes = R.drawable.lc_gift,
            onDone = vm::submit,
        )
        ErrorLine(state.formError)

        // The terms notice and its two links sit above the register button, so they are visible
        // before the user submits.
        Text(
            stringResource(R.string.register_terms),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row {
            // The terms and privacy links come from the server-provided config.urls rather than
            // from resources.
            TextButton(onClick = { openUrl(config.urls.terms) }) { Text(stringResource(R.string.settings_terms)) }
            TextButton(onClick = { openUrl(config.urls.privacy) }) { Text(stringResource(R.string.settings_privacy)) }
        }

        BusyButton(stringResource(R.string.action_register), state.busy, onClick = vm::submit)

        // This divider uses the same guard as GoogleButton, so it appears exactly when the button
        // is shown.
        if (config.googleLogin && config.googleServerClientId != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                HorizontalDivider(Modifier.weight(1f), color = Layar.stroke)
                Text(
                    stringResource(R.string.auth_or),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                HorizontalDivider(Modifier.weight(1f), color = Layar.stroke)
            }
        }
        GoogleButton(config, state.busy, { vm.google(it) }, vm::fail)

        TextButton(onClick = toLogin, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.auth_to_login))
        }
    }
}

@Composable
fun ForgotScreen(vm: ForgotViewModel, back: () -> Unit) {
    val state by vm.ui.collectAsStateWithLifecycle()
    AuthScreen {
        Title(stringResource(R.string.forgot_title), stringResource(R.string.forgot_body))
        Field(
            value = state["email"],
            onChange = { vm.set("email", it) },
            label = stringResource(R.string.field_email),
            error = state.fieldError("email"),
            keyboard = KeyboardType.Email,
            last = true,
            leadingRes = R.drawable.lc_mail,
            onDone = vm::submit,
        )
        ErrorLine(state.formError)
        // A non-null done shows the view model's success message in the secondary color, below any
        // form error.
        state.done?.let {
            Text(it, color = MaterialTheme.colorScheme.secondary)
        }
        BusyButton(stringResource(R.string.action_send_link), state.busy, onClick = vm::submit)
        TextButton(onClick = back, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.action_back))
        }
    }
}
