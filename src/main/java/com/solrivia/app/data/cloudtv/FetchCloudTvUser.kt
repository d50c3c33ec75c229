package com.solrivia.app.data.cloudtv

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

/** The account object from the IMS. */
internal suspend fun fetchCloudTvUser(
    http: OkHttpClient,
    json: Json,
    config: CloudTvConfig,
    userId: String,
    password: String,
): JsonObject = CloudTvUserObject(http, json).fetch(config.ims, userId, password)
