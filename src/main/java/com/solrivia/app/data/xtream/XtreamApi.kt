package com.solrivia.app.data.xtream

import kotlinx.serialization.json.JsonElement
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The panel's `player_api.php` calls. Lists come back as a raw [ResponseBody] so they can be
 * streamed and checked for an auth object before decoding; the rest are decoded by Retrofit.
 */
interface XtreamApi {
    /** Sign-in: no action, answers with user_info and server_info. */
    @GET("player_api.php")
    suspend fun handshake(
        @Query("username") username: String,
        @Query("password") password: String,
    ): XtHandshake

    /** A category or stream list; a null [categoryId] asks for every category. */
    @Streaming
    @GET("player_api.php")
    suspend fun listBody(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("category_id") categoryId: String?,
    ): ResponseBody

    @GET("player_api.php")
    suspend fun seriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("series_id") seriesId: Int,
    ): JsonElement

    @GET("player_api.php")
    suspend fun vodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("vod_id") vodId: Int,
    ): XtVodInfoEnvelope

    @GET("player_api.php")
    suspend fun shortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String,
        @Query("stream_id") streamId: Int,
        @Query("limit") limit: Int,
    ): XtShortEpgEnvelope

    /** The channel's full listing table, with has_archive flags for catch-up. */
    @GET("player_api.php?action=get_simple_data_table")
    suspend fun archiveEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
    ): XtShortEpgEnvelope
}
