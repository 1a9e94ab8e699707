/*
 * Shared Compose building blocks for form-style screens. FormScreen gives a centered, scrollable
 * column that respects system bars and the keyboard and caps its width, and CenterMessage reuses
 * it to stack an optional spinner, title and body above caller actions. Field wraps a single-line
 * outlined text field whose keyboard type, IME action and masking come from its flags. BusyButton
 * locks itself and shows a spinner while busy. errorText turns an ApiError into display text,
 * which ErrorLine shows in the theme's error color.
 */
package com.evrimex.app.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evrimex.app.R
import com.evrimex.app.core.network.ApiError

/** Layout layar form: scrollable + aman dari status/nav bar & keyboard edge-to-edge. */
@Composable
fun FormScreen(content: @Composable ColumnScope.() -> Unit) {
    // Insets and IME padding come before verticalScroll, so the scroll viewport shrinks above the
    // keyboard; the 24dp padding comes after it and so scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Content caps at 440dp wide and fills up to that. On wider screens the outer
        // CenterHorizontally centers this block, while children stay start-aligned with 12dp
        // between them.
        Column(
            modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Input standar app: password otomatis jadi toggle show/hide.
 * Autocorrect dimatikan.
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    error: String? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    last: Boolean = false,
    onDone: () -> Unit = {},
    leadingIcon: ImageVector? = null,
    leadingRes: Int? = null,
) {
    val shapeField = RoundedCornerShape(14.dp)
    // rememberSaveable keeps the reveal state across configuration changes. It is only read when
    // password is true.
    var show by rememberSaveable { mutableStateOf(false) }
    // leadingRes wins when both leadingRes and leadingIcon are given. With neither, the slot is
    // null and no leading icon is drawn.
    val leading: @Composable (() -> Unit)? = when {
        leadingRes != null -> {
            { LIcon(leadingRes, tint = Layar.muted, size = 19.dp) }
        }
        leadingIcon != null -> { { Icon(leadingIcon, contentDescription = null) } }
        else -> null
    }
    // An error string both sets isError and fills supportingText, so an empty string still marks
    // the field as invalid. password forces KeyboardType.Password over the keyboard argument. Only
    // the last field gets ImeAction.Done, so onDone fires only when last is true; other fields
    // show Next.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        leadingIcon = leading,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        isError = error != null,
        visualTransformation = if (password && !show) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = if (password) KeyboardType.Password else keyboard,
            imeAction = if (last) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        trailingIcon = if (password) {
            {
                // One flag drives both masking and the icon. While the text is shown, the icon and
                // its description offer hiding, and the other way round.
                IconButton(onClick = { show = !show }) {
                    Icon(
                        painterResource(if (show) R.drawable.ic_visibility_off else R.drawable.ic_visibility),
                        contentDescription = if (show) stringResource(R.string.action_hide) else stringResource(
                            R.string.action_show
                        ),
                    )
                }
            }
        } else null,
        supportingText = if (error != null) {
            { Text(error) }
        } else null,
        shape = shapeField,
        colors = glassFieldColors(),
    )
}

/** Tombol gradien lebar penuh: menampilkan spinner saat memproses. */
@Composable
fun BusyButton(text: String, busy: Boolean, onClick: () -> Unit) {
    // enabled = !busy stops further onClick calls while work is running.
    GradientButton(
        onClick = onClick,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().height(54.dp),
    ) {
        // The spinner replaces the label. The fixed 54dp height keeps the button the same size in
        // both states.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text(text)
        }
    }
}

/** Error jaringan pakai teks lokal; kode lain langsung pakai message dari ApiError. */
@Composable
fun errorText(e: ApiError): String =
    if (e.isNetwork && e.code == "network") {
        stringResource(R.string.error_network)
    } else {
        e.message
    }

/**
 * Renders nothing for null, so callers can pass their error state directly. For non-null errors it
 * uses errorText for the wording.
 */
@Composable
fun ErrorLine(e: ApiError?, modifier: Modifier = Modifier) {
    if (e != null) {
        Text(
            text = errorText(e),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
            modifier = modifier,
        )
    }
}

/** Layar status tunggal: loading / kosong / error + aksi. */
@Composable
fun CenterMessage(
    title: String?,
    body: String? = null,
    loading: Boolean = false,
    actions: @Composable ColumnScope.() -> Unit = {},
) {
    // Inherits FormScreen's scrolling, insets, 440dp cap and 12dp child spacing.
    FormScreen {
        if (loading) {
            // Overrides the inner column's Start alignment so only the spinner is centered. Title
            // and body fill the width and center their text instead.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        }
        if (title != null) {
            Text(
                title,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (body != null) {
            Text(
                body,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Together with the 12dp spacing on both sides, this puts 32dp (12 + 8 + 12) between the
        // last text and the first action. The spacer is still added when actions is empty.
        Spacer(Modifier.height(8.dp))
        actions()
    }
}
