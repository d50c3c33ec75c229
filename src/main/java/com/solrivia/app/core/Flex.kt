package com.solrivia.app.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Collapses a JsonElement (single string or array) to a list of trimmed, non-empty, non-"null" strings. */
fun flexStrings(el: JsonElement?): List<String> = when (el) {
    null, is JsonNull -> emptyList()
    is JsonPrimitive -> listOfNotNull(el.flexEntry())
    is JsonArray -> el.mapNotNull { (it as? JsonPrimitive)?.flexEntry() }
    else -> emptyList()
}

/**
 * JsonNull is itself a JsonPrimitive, so it is checked first. Blank strings and "null" in any
 * letter case are dropped.
 */
private fun JsonPrimitive.flexEntry(): String? =
    if (this is JsonNull) null else content.trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
