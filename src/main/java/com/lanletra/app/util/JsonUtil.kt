/*
 * Shared Json configuration plus null-tolerant readers for loosely shaped JSON. Each reader looks
 * up a key only when the receiver is a JsonObject. It returns a default or null when the key is
 * absent, has the wrong shape or won't parse. jsonPrimitive throws on objects and arrays, and
 * runCatching absorbs that. The f(j, key) forms delegate to these extensions.
 */
package com.lanletra.app.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Lenient JSON: never crash on a surprise field. */
val lanletraJson = Json {
    ignoreUnknownKeys = true
    // Accepts unquoted keys and unquoted string values when decoding.
    isLenient = true
    encodeDefaults = false
    // When decoding, a missing nullable property becomes null. When encoding, null properties are
    // left out, just as encodeDefaults leaves out default values.
    explicitNulls = false
}

fun JsonElement.str(key: String, default: String = ""): String =
    runCatching { (this as? JsonObject)?.get(key)?.jsonPrimitive?.contentOrNull }
        .getOrNull() ?: default

fun JsonElement.strOrNull(key: String): String? =
    runCatching { (this as? JsonObject)?.get(key)?.jsonPrimitive?.contentOrNull }.getOrNull()

/**
 * The number is parsed from the primitive's text, so "42" and 42 both give 42, while 4.5 or a JSON
 * null gives the default.
 */
fun JsonElement.intOr(key: String, default: Int = 0): Int =
    runCatching { (this as? JsonObject)?.get(key)?.jsonPrimitive?.content?.toIntOrNull() }
        .getOrNull() ?: default

fun JsonElement.dblOr(key: String, default: Double = 0.0): Double =
    runCatching { (this as? JsonObject)?.get(key)?.jsonPrimitive?.content?.toDoubleOrNull() }
        .getOrNull() ?: default

/**
 * Only the exact text true or false counts; "True" or "1" gives the default.
 */
fun JsonElement.boolOr(key: String, default: Boolean = false): Boolean =
    runCatching { (this as? JsonObject)?.get(key)?.jsonPrimitive?.content?.toBooleanStrictOrNull() }
        .getOrNull() ?: default

fun JsonElement.obj(key: String): JsonObject? = (this as? JsonObject)?.get(key) as? JsonObject

/**
 * A missing or non-array value gives an empty array, so callers can iterate without a null check.
 */
fun JsonElement.arr(key: String): JsonArray =
    (this as? JsonObject)?.get(key) as? JsonArray ?: JsonArray(emptyList())

// The same helpers in the form f(j, key) that LanletraRepo calls; a null j gives the default.
@JvmName("strOf") fun str(j: JsonElement?, key: String, default: String = ""): String = j?.str(key, default) ?: default
@JvmName("strOrNullOf") fun strOrNull(j: JsonElement?, key: String): String? = j?.strOrNull(key)
@JvmName("intOrOf") fun intOr(j: JsonElement?, key: String, default: Int = 0): Int = j?.intOr(key, default) ?: default
@JvmName("dblOrOf") fun dblOr(j: JsonElement?, key: String, default: Double = 0.0): Double = j?.dblOr(key, default) ?: default
@JvmName("boolOrOf") fun boolOr(j: JsonElement?, key: String, default: Boolean = false): Boolean = j?.boolOr(key, default) ?: default
@JvmName("objOf") fun obj(j: JsonElement?, key: String): JsonObject? = j?.obj(key)
@JvmName("arrOf") fun arr(j: JsonElement?, key: String): JsonArray = j?.arr(key) ?: JsonArray(emptyList())
