/*
 * A closed set of two cases: New carries no data, and Rename holds a Folder.
 */
package com.evrimex.app.feature.library

import com.evrimex.app.core.network.Folder

internal sealed interface NameEdit {
    data object New : NameEdit

    data class Rename(val folder: Folder) : NameEdit
}
