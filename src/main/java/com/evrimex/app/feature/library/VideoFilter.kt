package com.evrimex.app.feature.library

/**
 * Library filters, sent as URL query parameters:
 * - [query]: 検索語（空白のみなら送らない）
 * - [status]: "all" は送らない
 * - [folder]: フォルダID（null なら送らない）
 * - [sort]/[dir]: 並び替え（既定値 "date"/"desc" は送らない）
 */
data class VideoFilter(
    val query: String = "",
    val status: String = "all",
    val folder: String? = null,
    val sort: String = "date",
    val dir: String = "desc",
) {
    /** 全フィルタを結合したクエリ文字列（cursor/limit込み）。 */
    fun toQuery(cursor: String?, limit: Int): String = buildList {
        // limit is always sent, and the other parameters only when set or different from their
        // defaults.
        add("limit=$limit")
        cursor?.let { add("cursor=${enc(it)}") }
        if (query.isNotBlank()) add("q=${enc(query.trim())}")
        // status, sort and dir are appended without encoding, so their values must already be
        // URL-safe.
        if (status != "all") add("status=$status")
        folder?.let { add("folder_id=${enc(it)}") }
        if (sort != "date") add("sort=$sort")
        if (dir != "desc") add("dir=$dir")
    }.joinToString("&")

    companion object { const val ROOT = "0" }
}
