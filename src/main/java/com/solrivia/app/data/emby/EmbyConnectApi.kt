package com.solrivia.app.data.emby

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** Emby Connect endpoints; every call carries the X-Application header. */
interface EmbyConnectApi {

    /** Signs in with account name or e-mail and password. */
    @FormUrlEncoded
    @POST("user/authenticate")
    suspend fun authenticate(
        @Header("X-Application") application: String,
        @Field("nameOrEmail") nameOrEmail: String,
        @Field("rawpw") rawpw: String
    ): ConnectAuth

    /** Creates a pin for this device. */
    @FormUrlEncoded
    @POST("pin")
    suspend fun createPin(
        @Header("X-Application") application: String,
        @Field("deviceId") deviceId: String
    ): ConnectPin

    /** Reads the status of a pin for this device. */
    @GET("pin")
    suspend fun pinStatus(
        @Header("X-Application") application: String,
        @Query("deviceId") deviceId: String,
        @Query("pin") pin: String
    ): ConnectPin

    /** Redeems a pin for this device. */
    @FormUrlEncoded
    @POST("pin/authenticate")
    suspend fun pinAuthenticate(
        @Header("X-Application") application: String,
        @Field("deviceId") deviceId: String,
        @Field("pin") pin: String
    ): ConnectPinAuth

    /** The user's servers. */
    @GET("servers")
    suspend fun servers(
        @Header("X-Application") application: String,
        @Header("X-Connect-UserToken") userToken: String,
        @Query("userId") userId: String
    ): List<ConnectServer>
}
