/*
 * Maps each PictureMode to the matching resize setting of ExoPlayer and of VLC, so both engines
 * follow one aspect-ratio preference.
 */
package com.solrivia.app.playback.engine

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import com.solrivia.app.playback.PictureMode
import org.videolan.libvlc.MediaPlayer

/** ExoPlayer resize mode for this [PictureMode]; see androidx.media3.ui.AspectRatioFrameLayout. */
@OptIn(UnstableApi::class)
fun exoResizeMode(mode: PictureMode): Int =
    when (mode) {
        PictureMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Zoom keeps the aspect ratio but fills the whole view, so the picture's edges are
        // cropped.
        PictureMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        // FILL ignores the aspect ratio and stretches the picture to the view's shape.
        PictureMode.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
    }

/** VLC scale type for this [PictureMode]; see `MediaPlayer.ScaleType`. */
fun vlcScaleType(mode: PictureMode): MediaPlayer.ScaleType =
    when (mode) {
        PictureMode.FIT -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
        PictureMode.ZOOM -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
        PictureMode.STRETCH -> MediaPlayer.ScaleType.SURFACE_FILL
    }
