/*
 * Supplies Media3 data sources, each a new SchemeDataSource wrapping one shared OkHttp-backed
 * default factory.
 */
package com.solrivia.app.playback

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.solrivia.app.data.recordings.SmbTarget
import okhttp3.Call

class AppDataSourceFactory(
    context: Context,
    http: Call.Factory,
    private val smbTarget: () -> SmbTarget?,
) : DataSource.Factory {
    private val base = DefaultDataSource.Factory(context, OkHttpDataSource.Factory(http))
    /**
     * The SMB target supplier is handed over unevaluated, so it is not read when this factory is
     * built.
     */
    override fun createDataSource(): DataSource = SchemeDataSource(base, smbTarget)
}
