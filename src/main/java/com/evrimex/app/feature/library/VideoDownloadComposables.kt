/*
 * Text-only button contents for download actions, each showing one localized string and needing a
 * RowScope receiver.
 */
package com.evrimex.app.feature.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evrimex.app.R

@Composable
fun RowScope.CancelTextContent() {
    Text(stringResource(R.string.action_cancel))
}

@Composable
fun RowScope.OpenTextContent() {
    // Takes its text from the download_open string, not a shared action string.
    Text(stringResource(R.string.download_open))
}
