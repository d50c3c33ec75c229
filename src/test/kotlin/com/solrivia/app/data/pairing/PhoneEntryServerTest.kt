/*
 * Starts a PhoneEntryServer on the loopback address and drives it with OkHttp to check the tokened
 * form. Requests need the matching t parameter. The page prefills plain fields but leaves secret
 * ones empty. A POST is accepted once and passes only the declared fields to onSubmit. The server
 * is stopped in finally, so a failing assertion does not leave it running.
 */
package com.solrivia.app.data.pairing

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneEntryServerTest {
    @Test
    fun theTokenedFormTakesOneSubmissionOfItsOwnFields() {
        val submitted = mutableListOf<Map<String, String>>()
        val fields = listOf(EntryField("user", "Username", initial = "bob"), EntryField("pass", "Password", secret = true))
        val server = PhoneEntryServer("127.0.0.1", "Sign in", fields, "tok", onSubmit = { submitted += it })
        server.start()
        try {
            val http = OkHttpClient()
            // The port is read from the started server rather than fixed in the test.
            val base = "http://127.0.0.1:${server.listeningPort}/"
            fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body!!.string() }
            fun post(vararg kv: Pair<String, String>) = http.newCall(
                Request.Builder().url("$base?t=tok")
                    .post(FormBody.Builder().apply { kv.forEach { add(it.first, it.second) } }.build()).build(),
            ).execute().use { it.code }

            assertEquals(404, get("$base?t=wrong").first)
            val form = get("$base?t=tok").second
            assertTrue(form.contains("value=\"bob\"") && form.contains("type=\"password\" value=\"\""))
            // A post with none of the declared fields is rejected with 400, and nothing is
            // submitted.
            assertEquals(400, post("other" to "x"))
            // Undeclared keys such as extra are dropped from the map handed to onSubmit.
            assertEquals(200, post("user" to "alice", "pass" to "pw", "extra" to "1"))
            // After one accepted submission, a second post still gets 200, but it is not passed
            // on.
            assertEquals(200, post("user" to "mallory"))
            assertEquals(listOf(mapOf("user" to "alice", "pass" to "pw")), submitted)
            // Once a submission is accepted, the page no longer renders any inputs.
            assertFalse(get("$base?t=tok").second.contains("<input"))
        } finally {
            server.stop()
        }
    }
}
