package com.solrivia.app.testing

import okhttp3.Headers.Companion.headersOf
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/** One canned answer: status, body and extra headers. */
data class Canned(val code: Int, val body: ByteArray = ByteArray(0), val headers: List<String> = emptyList()) {
    constructor(code: Int, body: String, headers: List<String> = emptyList()) : this(code, body.toByteArray(), headers)
}

/**
 * An OkHttp client whose calls never leave the process: [answer] sees each request and gives the
 * response, so clients can be driven without a server.
 */
fun fakeHttp(answer: (Request) -> Canned): OkHttpClient = OkHttpClient.Builder()
    .addInterceptor { chain ->
        val canned = answer(chain.request())
        Response.Builder()
            .request(chain.request())
            .protocol(Protocol.HTTP_1_1)
            .code(canned.code)
            .message("canned")
            .headers(headersOf(*canned.headers.toTypedArray()))
            .body(canned.body.toResponseBody())
            .build()
    }
    .build()
