/*
 * Application that builds the AppGraph once the VPN base class has started, and gives Coil an
 * image loader with memory and disk caches and a call factory that sends each request to one of
 * two HTTP clients by its origin.
 */
package com.solrivia.app

import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.solrivia.app.data.emby.EmbyTls
import de.blinkt.openvpn.core.ICSOpenVPNApplication
import okhttp3.Call
import okhttp3.OkHttpClient

class App : ICSOpenVPNApplication(), ImageLoaderFactory {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        // Any exception from this preference write is swallowed, so startup still continues.
        runCatching {
            getSharedPreferences(
                packageName + "_preferences",
                Context.MODE_PRIVATE
            ).edit().putBoolean("allow_translation", true).apply()
        }
        super.onCreate()
        // Reading graph before this assignment throws UninitializedPropertyAccessException.
        graph = AppGraph(this)
    }

    override fun newImageLoader(): ImageLoader {
        val app = this
        return ImageLoader.Builder(app)
            .memoryCache {
                MemoryCache.Builder(app).maxSizePercent(0.12).build()
            }
            .diskCache {
                // 192 * 1024 * 1024 = 201,326,592 bytes.
                DiskCache.Builder().directory(app.cacheDir.resolve("image_cache"))
                    .maxSizeBytes(192L * 1024 * 1024).build()
            }
            .crossfade(true)
            .callFactory {
                val fallback = OkHttpClient()
                // Requests to the trusted Emby origin go through the Emby client; everything else uses a plain client.
                Call.Factory { request ->
                    val origin = app.graph.embyHttp.trust?.origin
                    if (origin != null && EmbyTls.origin(request.url) == origin) {
                        app.graph.embyHttp.newCall(request)
                    } else {
                        fallback.newCall(request)
                    }
                }
            }
            .build()
    }
}
