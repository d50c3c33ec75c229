/*
 * Embeds a YouTubePlayerView in Compose through AndroidView and drives it from player callbacks.
 * The factory builds the view, attaches it to the current lifecycle and registers a listener;
 * onReady starts playback, and onError may hand off to an external app. The remembered flag is
 * shared by recompositions and that listener, so it keeps the fallback to one attempt. onRelease
 * undoes the lifecycle registration.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * Plays a YouTube trailer in the embedded player. If the embedded player refuses the video (not
 * playable in an embedded player, or an unknown error), the video is opened once via its
 * `watch?v=` URL in an external app, and the screen is left when that launch succeeds.
 */
@Composable
fun TrailerScreen(videoId: String, nav: NavController) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // Being remembered, the flag survives recomposition, so repeated player errors cannot launch
    // the external app twice.
    var watchFallbackAttempted by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    AndroidView(
        factory = { ctx ->
            YouTubePlayerView(ctx).apply {
                // This pairs with removeObserver in onRelease; without that removal, the lifecycle
                // would keep a reference to a released view.
                lifecycleOwner.lifecycle.addObserver(this)
                addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                    override fun onReady(youTubePlayer: YouTubePlayer) {
                        // The second argument is the start time in seconds, so playback begins at
                        // 0.
                        youTubePlayer.loadVideo(videoId, 0f)
                    }
                    override fun onError(
                        youTubePlayer: YouTubePlayer,
                        error: com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError,
                    ) {
                        // Any other error kind skips the fallback and leaves the player on screen.
                        val embedRefused =
                            error == com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER ||
                                error == com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError.UNKNOWN
                        if (embedRefused && !watchFallbackAttempted) {
                            // The flag is set before the launch, so a failed launch also counts
                            // and is not retried.
                            watchFallbackAttempted = true
                            // A failed startActivity, such as when no app handles the URL, is
                            // swallowed, and the screen then stays open.
                            runCatching {
                                // FLAG_ACTIVITY_NEW_TASK is added because LocalContext need not be
                                // an Activity.
                                context.startActivity(
                                    android.content.Intent(
                                        android.content.Intent.ACTION_VIEW,
                                        android.net.Uri.parse("https://www.youtube.com/watch?v=$videoId"),
                                    ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }.onSuccess { nav.popBackStack() }
                        }
                    }
                })
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { view -> lifecycleOwner.lifecycle.removeObserver(view); view.release() },
    )
}
