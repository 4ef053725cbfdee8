package com.lanletra.app.data.repo

import kotlinx.serialization.json.JsonObject

/** A single table page: row objects and the total row count. */
data class TablePage(
    val array: List<JsonObject>,
    val totalCount: Int,
)
