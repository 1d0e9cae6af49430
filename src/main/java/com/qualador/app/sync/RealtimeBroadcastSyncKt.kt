@file:JvmName("RealtimeBroadcastSyncKt")

package com.qualador.app.sync

import com.qualador.app.data.model.LocationPayload
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * These keys must match the ones toLocationPayload reads, or the other side's messages stop
 * parsing.
 */
internal fun LocationPayload.toJson() = buildJsonObject {
    put("userId", userId)
    put("name", name)
    put("lat", lat)
    put("lng", lng)
    put("accuracy", accuracy)
    put("timestamp", timestamp)
}

/**
 * Returns null if any field is missing or fails to convert. For example, "lat":"abc" fails, and so
 * does accuracy 3.5, which is not an int.
 */
internal fun JsonObject.toLocationPayload(): LocationPayload? = try {
    LocationPayload(
        userId = this["userId"]!!.jsonPrimitive.content,
        name = this["name"]!!.jsonPrimitive.content,
        lat = this["lat"]!!.jsonPrimitive.double,
        lng = this["lng"]!!.jsonPrimitive.double,
        accuracy = this["accuracy"]!!.jsonPrimitive.int,
        timestamp = this["timestamp"]!!.jsonPrimitive.long,
    )
} catch (_: Exception) { null }
