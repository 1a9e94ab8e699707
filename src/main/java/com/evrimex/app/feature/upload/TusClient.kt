/*
 * Uploads a file to a tus server in three steps: create posts the total length and encoded
 * metadata and returns a same-origin upload address, offset asks that address how many bytes are
 * stored, and send patches chunks from that offset on. Every request carries the version and
 * credential headers through tus, and every response passes through check, which turns a failed
 * status into a TusException kind.
 */
package com.evrimex.app.feature.upload

import com.evrimex.app.core.network.TusCredentials
import com.evrimex.app.feature.upload.TusException.Kind
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source

/**
 * Client for tus 1.0.0 resumable uploads: creates the upload, asks for the
 * stored offset and sends the file in chunks, checking each offset that
 * Storage confirms.
 */
class TusClient(
  base: OkHttpClient,
  private val chunkBytes: Long = 8 * 1024 * 1024,
) {
  /**
   * With redirects off, a 3xx reply reaches check as a failure and, being outside 400..499, ends
   * as Kind.RETRY instead of being followed.
   */
  private val http = base.newBuilder()
    .followRedirects(false)
    .followSslRedirects(false)
    .readTimeout(120, TimeUnit.SECONDS)
    .writeTimeout(120, TimeUnit.SECONDS)
    .build()

  /**
   * header replaces earlier values, so a credential header named Tus-Resumable would override the
   * version set first.
   */
  private fun Request.Builder.tus(c: TusCredentials): Request.Builder {
    header("Tus-Resumable", "1.0.0")
    c.headers.forEach { (k, v) -> header(k, v) }
    return this
  }

  /** Creates the upload and returns its address, which must stay on the endpoint's origin. */
  suspend fun create(c: TusCredentials, length: Long): String {
    // Each pair becomes the key, a space and the Base64 of the value, joined by commas, so name to
    // "a" gives "name YQ==".
    val metadata = c.metadata.entries.joinToString(",") { (k, v) ->
      "$k ${Base64.getEncoder().encodeToString(v.toByteArray())}"
    }
    // The POST body is empty; the size travels only in Upload-Length.
    val req = Request.Builder().url(c.endpoint).tus(c)
      .header("Upload-Length", length.toString())
      .header("Upload-Metadata", metadata)
      .post(ByteArray(0).toRequestBody()).build()
    http.newCall(req).await().use { res ->
      check(res, "create")
      val location = res.header("Location")
        ?: throw TusException(Kind.RETRY, "Storage did not return an upload address.")
      val base = c.endpoint.toHttpUrl()
      // A relative Location such as "/files/x" resolves against the endpoint; null means the text
      // is not a usable URL.
      val rel = base.resolve(location)
        ?: throw TusException(Kind.INVALID, "Invalid upload address.")
      // Scheme, host and port must all match, so the same host on another port is still rejected.
      if (rel.scheme != base.scheme || rel.host != base.host || rel.port != base.port) {
        throw TusException(Kind.INVALID, "Storage returned an untrusted upload address.")
      }
      return rel.toString()
    }
  }

  /** Returns the offset that Storage reports for the upload. */
  suspend fun offset(url: String, c: TusCredentials): Long {
    val req = Request.Builder().url(url).tus(c).head().build()
    http.newCall(req).await().use { res ->
      check(res, "check")
      return res.header("Upload-Offset")?.toLongOrNull() ?: throw TusException(
        Kind.RETRY, "Storage did not say how much it has.")
    }
  }

  /**
   * When from equals length the loop never runs and onProgress is not called.
   */
  suspend fun send(
    url: String,
    c: TusCredentials,
    source: ByteSource,
    from: Long,
    length: Long,
    onProgress: suspend (Long) -> Unit,
  ) {
    require(from in 0..length && chunkBytes > 0)
    var offset = from
    while (offset < length) {
      // For length 20 MiB with 8 MiB chunks from 0, targets are 8, 8 and 4 MiB.
      val target = min(chunkBytes, length - offset)
      val body = ChunkBody(source, offset, target)
      val req = Request.Builder().url(url).tus(c)
        .header("Upload-Offset", offset.toString())
        .patch(body).build()
      http.newCall(req).await().use { res ->
        check(res, "send")
        val next = res.header("Upload-Offset")?.toLongOrNull()
        // A reply that accepts only part of the chunk also counts as a conflict.
        if (next == null || next != offset + target) throw TusException(
          Kind.CONFLICT, "Storage offset did not match the sent chunk.")
        offset = next
      }
      // Reports only offsets that Storage has confirmed.
      onProgress(offset)
    }
  }

  private fun check(res: Response, what: String) {
    if (res.isSuccessful) return
    throw TusException(
      kind = when (res.code) {
        401, 403 -> Kind.AUTH
        404, 410 -> Kind.GONE
        409, 412 -> Kind.CONFLICT
        // Placed before the 400..499 branch, because when picks the first match.
        408, 423, 429 -> Kind.RETRY
        in 400..499 -> Kind.INVALID
        else -> Kind.RETRY
      },
      message = "Storage refused to $what the upload (HTTP ${res.code}).",
    )
  }

  /** Streams [length] bytes of [source] starting at [offset]. */
  private class ChunkBody(
    private val source: ByteSource,
    private val offset: Long,
    private val length: Long,
  ) : RequestBody() {
    override fun contentType() = OCTET
    override fun contentLength() = length
    override fun writeTo(sink: BufferedSink) {
      // Each chunk reopens the source at its own offset, so nothing is kept open between requests.
      source.open(offset).use { input ->
        val src = input.source()
        var left = length
        while (left > 0) {
          // Reads at most 64 KiB at a time into the sink's buffer, and emitting complete segments
          // keeps the whole chunk from piling up in memory.
          val read = src.read(sink.buffer, minOf(left, 64 * 1024L))
          if (read == -1L) throw IOException(
            "The file ended early: was it changed or deleted?")
          left -= read
          sink.emitCompleteSegments()
        }
      }
    }

    /**
     * Because the body is one-shot, OkHttp will not replay it on its own.
     */
    override fun isOneShot() = true
  }

  private companion object {
    val OCTET: MediaType = "application/offset+octet-stream".toMediaType()
  }
}
