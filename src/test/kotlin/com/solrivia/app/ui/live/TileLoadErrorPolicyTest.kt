/*
 * Checks TileLoadErrorPolicy's retry decision against Media3 load errors. A 403 response wrapped
 * as the cause of a plain IOException, and any error while the allowed lambda returns false, get
 * C.TIME_UNSET, meaning no retry; a bare network error on an allowed line gets a real delay.
 */
package com.solrivia.app.ui.live

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A multiview tile stops at once on a refused channel, even when the refusal comes wrapped. */
@RunWith(RobolectricTestRunner::class)
class TileLoadErrorPolicyTest {
    /**
     * Any URL serves here; the DataSpec is only carried inside the load event.
     */
    private val spec = DataSpec(Uri.parse("http://127.0.0.1:18080/live/demo/demo-pass/101.ts"))

    /**
     * Wraps the exception in a LoadErrorInfo whose last argument, the error count, is 1, i.e. the
     * first failure of that load.
     */
    private fun info(e: IOException) = LoadErrorHandlingPolicy.LoadErrorInfo(
        LoadEventInfo(LoadEventInfo.getNewId(), spec, 0L),
        MediaLoadData(C.DATA_TYPE_MEDIA),
        e,
        1,
    )

    @Test
    fun aWrappedRefusalIsNotRetriedWhileANetworkErrorIs() {
        val policy = TileLoadErrorPolicy(allowed = { true })
        // A 403 refusal, with no headers and an empty body.
        val refused = HttpDataSource.InvalidResponseCodeException(403, "Forbidden", null, emptyMap(), spec, ByteArray(0))
        // The refusal is only the cause of the outer IOException, so the policy has to look past
        // the top-level exception to find it.
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(info(IOException("wrapped", refused))))
        assertNotEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(info(IOException("connection reset"))))
        // A line that can't carry the tiles gets no retry either.
        assertEquals(C.TIME_UNSET, TileLoadErrorPolicy(allowed = { false }).getRetryDelayMsFor(info(IOException("reset"))))
    }
}
