/*
 * Runs one upload through slot reservation, credential checks, TUS creation, offset probing, byte
 * transfer and confirmation, and turns each failure into a Retry or Failed outcome. Each step
 * writes its result to the store, so a later run can resume from the saved code, URL and offset.
 * When slot or fresh fails, it sets lastOutcome and returns null, and run reads that value right
 * after the call.
 */
package com.evrimex.app.feature.upload

import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.network.TusCredentials
import com.evrimex.app.core.network.UploadSlot
import com.evrimex.app.core.network.VideoStatus
import com.evrimex.app.feature.upload.TusException.Kind
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Drives one queued upload from slot to completion, persisting the active
 * TUS URL after creation and the sent offset as the transfer advances.
 *
 * `POST uploads` reserves an upload code and TUS credentials. The bytes are
 * sent from the file's source to that TUS server, and `complete` asks the API
 * to confirm the upload.
 */
class UploadEngine(
  private val api: ApiClient,
  private val tus: TusClient,
  private val store: UploadStore,
  private val open: (UploadItem) -> ByteSource,
  private val now: () -> Instant = { Instant.now() },
) {
  // Set only by slot and fresh just before they return null; it is meaningful only right after
  // such a return.
  private var lastOutcome: Outcome = Outcome.Retry("")

  suspend fun run(id: String, onProgress: suspend (UploadItem) -> Unit = {}): Outcome {
    var item = store.get(id) ?: return Outcome.Failed("Upload not found.")
    try {
      // Only items without a code reserve a slot; the item id serves as the idempotency key.
      if (item.code == null) item = slot(item) ?: return lastOutcome
      // Counts every TusException, of any kind; the sixth one returns Retry.
      var auth = 0
      while (true) {
        // When a URL exists and sent has reached size (for example 1000 of 1000), all bytes are
        // stored, so only confirmation remains.
        item.tusUrl?.takeIf { item.sent >= item.size }?.let { return complete(item) }
        // A 409 on refresh yields FINISHED, which is treated as already uploaded and goes to
        // completion.
        val credentials = fresh(item) ?: return if (lastOutcome == FINISHED) complete(item) else lastOutcome
        item = store.update(id) { it.copy(credentials = credentials) } ?: return Outcome.Failed("Upload removed.")
        try {
          // A new URL resets sent to 0, because any earlier offset belonged to another URL.
          val url = item.tusUrl ?: tus.create(credentials, item.size).also { created ->
            item = store.update(id) { it.copy(tusUrl = created, sent = 0L) } ?: throw CancellationException("Upload removed")
          }
          // The server's offset decides where sending resumes, whether the stored sent value is
          // ahead of it or behind it.
          val offset = tus.offset(url, credentials)
          // For example, offset 1200 for a 1000-byte file fails here instead of being sent.
          if (offset < 0 || offset > item.size) return Outcome.Failed("Storage returned an invalid file offset.")
          item = store.update(id) { it.copy(sent = offset) } ?: return Outcome.Failed("Upload removed.")
          onProgress(item)
          tus.send(url, credentials, open(item), offset, item.size) { sent ->
            item = store.update(id) { it.copy(sent = sent) } ?: item
            onProgress(item)
          }
          return complete(item)
        } catch (error: TusException) {
          if (++auth > 5) return Outcome.Retry(error.message ?: "Upload failed.")
          when (error.kind) {
            // AUTH clears credentials so fresh fetches new ones on the next pass, GONE drops the
            // URL so a new one is created from offset 0, and CONFLICT just loops back to re-read
            // the offset.
            Kind.AUTH -> item = store.update(id) { it.copy(credentials = null) } ?: throw CancellationException("Upload removed")
            Kind.GONE -> item = store.update(id) { it.copy(tusUrl = null, sent = 0L) } ?: throw CancellationException("Upload removed")
            Kind.CONFLICT -> Unit
            Kind.RETRY -> return Outcome.Retry(error.message ?: "Upload failed.")
            Kind.INVALID -> return Outcome.Failed(error.message ?: "Storage refused this file.")
          }
        }
      }
    } catch (error: FileNotFoundException) {
      return Outcome.Failed("The file can no longer be read. Choose it again.")
    } catch (error: SecurityException) {
      return Outcome.Failed("The app may no longer read this file. Choose it again.")
    } catch (error: IOException) {
      return Outcome.Retry(error.message ?: "Network error.")
    }
  }

  private suspend fun slot(item: UploadItem): UploadItem? {
    val body = buildJsonObject {
      put("filename", item.name)
      put("size", item.size)
      put("mime", item.mime)
      put("title", item.title)
      put("folder_id", item.folderId)
    }
    return when (
      val result = api.post("uploads", body, UploadSlot.serializer(), headers = mapOf("Idempotency-Key" to item.id), sessionId = item.sessionId)
    ) {
      is ApiResult.Ok -> store.update(item.id) { it.copy(code = result.value.code, credentials = result.value.tus) }
      is ApiResult.Err -> { lastOutcome = classify(result.error); null }
    }
  }

  private suspend fun fresh(item: UploadItem): TusCredentials? {
    item.credentials?.let { existing ->
      if (runCatching { Instant.parse(existing.expiresAt) }.getOrNull()?.isAfter(now().plusSeconds(600)) == true) return existing
    }
    return when (val result = api.post("uploads/${item.code}/refresh", null, UploadSlot.serializer(), sessionId = item.sessionId)) {
      is ApiResult.Ok -> result.value.tus
      is ApiResult.Err -> { lastOutcome = result.error.http.takeIf { it == 409 }?.let { FINISHED } ?: classify(result.error); null }
    }
  }

  private suspend fun complete(item: UploadItem): Outcome = when (
    val result = api.post<VideoStatus>("uploads/${item.code}/complete", null, VideoStatus.serializer(), sessionId = item.sessionId)
  ) {
    is ApiResult.Ok -> Outcome.Done
    is ApiResult.Err -> classify(result.error)
  }

  private fun classify(error: ApiError): Outcome = when {
    // Network errors, 5xx, 429, 401 and maintenance are retried; for example, a 404 fails
    // permanently.
    error.isNetwork || error.http >= 500 || error.http == 429 || error.http == 401 || error.code == "maintenance" -> Outcome.Retry(error.message)
    else -> Outcome.Failed(error.message)
  }

  private companion object {
    /**
     * Marks a 409 from refresh; run checks for it with ==.
     */
    val FINISHED = Outcome.Retry("finished")
  }
}
