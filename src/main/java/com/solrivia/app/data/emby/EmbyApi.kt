/*
 * Declares the Emby server's HTTP endpoints as Retrofit suspend calls, covering name sign-in, the
 * Connect exchange, library browsing, playback negotiation and session reporting. Every call
 * receives its credentials as header arguments, so callers supply X-Emby-Token,
 * X-Emby-Authorization or both on each request. Path placeholders are filled from the matching
 * annotated arguments, and each QueryMap entry is sent as its own query parameter. Calls that
 * decode a body or return Unit throw on a non-2xx status, while stopActiveEncodings returns the
 * raw Response so the caller can inspect the status.
 */
package com.solrivia.app.data.emby

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface EmbyApi {
    /**
     * The only call that sends no X-Emby-Token; just the X-Emby-Authorization header goes with the
     * username and password body.
     */
    @POST("Users/AuthenticateByName")
    suspend fun authenticateByName(
        @Header("X-Emby-Authorization") authHeader: String,
        @Body body: EmbyAuthRequest,
    ): EmbyAuthResponse

    /**
     * The access key travels in the token header, while format and ConnectUserId are sent as query
     * parameters.
     */
    @GET("Connect/Exchange")
    suspend fun connectExchange(
        @Header("X-Emby-Token") accessKey: String,
        @Query("format") format: String,
        @Query("ConnectUserId") connectUserId: String,
    ): ConnectExchange

    /**
     * The three session reports share one body type and both headers, and differ only in their
     * path.
     */
    @POST("Sessions/Playing")
    suspend fun reportStart(
        @Header("X-Emby-Token") token: String,
        @Header("X-Emby-Authorization") auth: String,
        @Body body: EmbyPlaybackReport,
    )

    @POST("Sessions/Playing/Progress")
    suspend fun reportProgress(
        @Header("X-Emby-Token") token: String,
        @Header("X-Emby-Authorization") auth: String,
        @Body body: EmbyPlaybackReport,
    )

    @POST("Sessions/Playing/Stopped")
    suspend fun reportStopped(
        @Header("X-Emby-Token") token: String,
        @Header("X-Emby-Authorization") auth: String,
        @Body body: EmbyPlaybackReport,
    )

    /**
     * The caller picks filters, fields and paging, because each params entry is sent unchanged as
     * a query parameter.
     */
    @GET("Users/{userId}/Items")
    suspend fun items(
        @Header("X-Emby-Token") token: String,
        @retrofit2.http.Path("userId") userId: String,
        @QueryMap params: Map<String, String>,
    ): EmbyItemsPage

    @GET("Users/{userId}/Views")
    suspend fun views(
        @Header("X-Emby-Token") token: String,
        @retrofit2.http.Path("userId") userId: String,
    ): EmbyItemsPage

    /**
     * Unlike the Users/{userId} calls, this one sends the user id in the UserId query parameter.
     */
    @GET("Shows/NextUp")
    suspend fun nextUp(
        @Header("X-Emby-Token") token: String,
        @Query("UserId") userId: String,
        @Query("Limit") limit: Int,
        @Query("Fields") fields: String,
    ): EmbyItemsPage

    @GET("Users/{userId}/Items/Resume")
    suspend fun resumeItems(
        @Header("X-Emby-Token") token: String,
        @retrofit2.http.Path("userId") userId: String,
        @QueryMap params: Map<String, String>,
    ): EmbyItemsPage

    /**
     * Returns Unit, so a non-2xx reply surfaces as an exception rather than a value the caller can
     * check.
     */
    @POST("Users/{userId}/Items/{itemId}/HideFromResume")
    suspend fun hideFromResume(
        @Header("X-Emby-Token") token: String,
        @retrofit2.http.Path("userId") userId: String,
        @retrofit2.http.Path("itemId") itemId: String,
        @Query("Hide") hide: Boolean,
    )

    /**
     * The series id fills the path, while the user and requested fields go in as query parameters.
     */
    @GET("Shows/{seriesId}/Episodes")
    suspend fun episodes(
        @Header("X-Emby-Token") token: String,
        @retrofit2.http.Path("seriesId") seriesId: String,
        @Query("UserId") userId: String,
        @Query("Fields") fields: String,
    ): EmbyItemsPage

    @GET("Users/{userId}/Items/{itemId}")
    suspend fun item(
        @Header("X-Emby-Token") token: String,
        @retrofit2.http.Path("userId") userId: String,
        @retrofit2.http.Path("itemId") itemId: String,
    ): EmbyItem

    @GET("Genres")
    suspend fun genres(
        @Header("X-Emby-Token") token: String,
        @QueryMap params: Map<String, String>,
    ): EmbyItemsPage

    /**
     * Decodes a bare JSON array, unlike the paged EmbyItemsPage replies of the other listing
     * calls.
     */
    @GET("Users/{userId}/Items/{itemId}/LocalTrailers")
    suspend fun localTrailers(
        @Header("X-Emby-Token") token: String,
        @retrofit2.http.Path("userId") userId: String,
        @retrofit2.http.Path("itemId") itemId: String,
    ): List<EmbyItem>

    /**
     * The direct-play, direct-stream and transcoding switches are query flags sent alongside the
     * PlaybackInfoRequest body, so each request sets both. StartTimeTicks is a Long, while
     * MaxStreamingBitrate is an Int.
     */
    @POST("Items/{itemId}/PlaybackInfo")
    suspend fun playbackInfo(
        @Header("X-Emby-Token") token: String,
        @Header("X-Emby-Authorization") auth: String,
        @retrofit2.http.Path("itemId") itemId: String,
        @Query("UserId") userId: String,
        @Query("IsPlayback") isPlayback: Boolean,
        @Query("AutoOpenLiveStream") autoOpen: Boolean,
        @Query("StartTimeTicks") startTimeTicks: Long,
        @Query("MaxStreamingBitrate") maxBitrate: Int,
        @Query("EnableDirectPlay") directPlay: Boolean,
        @Query("EnableDirectStream") directStream: Boolean,
        @Query("EnableTranscoding") transcoding: Boolean,
        @Query("AllowVideoStreamCopy") allowVideoCopy: Boolean,
        @Query("AllowAudioStreamCopy") allowAudioCopy: Boolean,
        @Body body: PlaybackInfoRequest,
    ): PlaybackInfoResponse

    /** Stop a play session's server-side transcode. */
    @DELETE("Videos/ActiveEncodings")
    suspend fun stopActiveEncodings(
        @Header("X-Emby-Token") token: String,
        @Header("X-Emby-Authorization") auth: String,
        @Query("DeviceId") deviceId: String,
        @Query("PlaySessionId") playSessionId: String,
    ): Response<Unit>

    /**
     * Marks the item unplayed by issuing a DELETE on its PlayedItems entry.
     */
    @DELETE("Users/{userId}/PlayedItems/{itemId}")
    suspend fun markUnplayed(
        @Header("X-Emby-Token") token: String,
        @retrofit2.http.Path("userId") userId: String,
        @retrofit2.http.Path("itemId") itemId: String,
    )
}
