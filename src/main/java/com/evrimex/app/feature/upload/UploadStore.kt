package com.evrimex.app.feature.upload

import com.evrimex.app.core.network.apiJson
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * The upload queue as a StateFlow mirrored to one file.
 *
 * Writes go to a temp sibling, are fd.sync'ed and then renamed over the queue file, so a crash
 * never truncates the queue. change() is a read-modify-write under one lock and is a no-op (no
 * write, no emission) when f returns an equal list.
 */
class UploadStore(
    private val file: File,
) {
    private val lock = Any()

    /**
     * A missing, unreadable or undecodable file starts an empty queue, and the next change
     * overwrites that file.
     */
    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<UploadItem>> = _items.asStateFlow()

    private fun load(): List<UploadItem> {
        val stored = runCatching {
            if (!file.exists()) emptyList() else apiJson.decodeFromString(LIST, file.readText())
        }.getOrDefault(emptyList())
        // An item left UPLOADING by a process death is stepped back to QUEUED so it is picked up again.
        return stored.map { item ->
            if (item.state == UploadState.UPLOADING) item.copy(state = UploadState.QUEUED) else item
        }
    }

    /** The item with this id, if it is still in the queue. */
    fun get(id: String): UploadItem? = _items.value.firstOrNull { it.id == id }

    /**
     * Append items: duplicate ids within [new] are collapsed to the first, and ids already
     * present in the queue are dropped.
     */
    fun add(new: List<UploadItem>) = change { current ->
        current + new.distinctBy { it.id }.filter { candidate -> current.none { it.id == candidate.id } }
    }

    /**
     * Apply [f] to the item with this id and return the updated item, or null if it is not in
     * the queue. f returning its input unchanged results in no write and no emission.
     */
    fun update(id: String, f: (UploadItem) -> UploadItem): UploadItem? {
        // Stays null when no item has this id. It is only assigned inside the lock, before change
        // returns.
        var result: UploadItem? = null
        change { list ->
            list.map { item ->
                if (item.id != id) item else f(item).also { result = it }
            }
        }
        return result
    }

    /** Drop multiple items in one rewrite. */
    fun remove(ids: Set<String>) = change { list -> list.filter { it.id !in ids } }

    /**
     * The next item to upload: the oldest QUEUED item, or null if nothing is queued.
     */
    fun next(): UploadItem? = _items.value
        .filter { it.state == UploadState.QUEUED }
        .minByOrNull { it.createdAt }

    private fun change(f: (List<UploadItem>) -> List<UploadItem>) {
        synchronized(lock) {
            val current = _items.value
            val updated = f(current)
            // Compares the lists element by element, so an update that yields equal items writes
            // nothing.
            if (updated == current) return   // no write for a no-op
            file.parentFile?.mkdirs()
            // One fixed temp name is safe here because the lock lets only one writer of this store
            // run at a time.
            val tmp = File("${file.path}.tmp")
            FileOutputStream(tmp).use { stream ->
                stream.write(apiJson.encodeToString(LIST, updated).toByteArray())
                stream.fd.sync()
            }
            // On failure the exception leaves _items unchanged, so memory never runs ahead of the
            // file.
            if (!tmp.renameTo(file)) error("Could not persist upload queue")
            // Observers only see the new list after it is durably on disk.
            _items.value = updated
        }
    }

    private companion object {
        val LIST: KSerializer<List<UploadItem>> = ListSerializer(UploadItem.serializer())
    }
}
