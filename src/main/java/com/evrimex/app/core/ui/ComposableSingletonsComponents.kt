/*
 * Holds one shared empty composable body for column content.
 */
package com.evrimex.app.core.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ComponentsSingletons {
	internal val emptyColumn: @Composable ColumnScope.() -> Unit = {
	}
}
