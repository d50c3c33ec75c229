package com.solrivia.app.ui.live

import android.content.Context
import android.view.View
import android.view.accessibility.CaptioningManager
import androidx.media3.ui.PlayerView

/**
 * Sizes the captions of a [PlayerView]'s [androidx.media3.ui.SubtitleView] from
 * the SubtitleView's actual pixel height relative to the root view's height,
 * multiplied by [scale] and the user's caption font scale.
 *
 * The size is re-applied whenever the SubtitleView's height changes, so the
 * captions follow the player as it is laid out at different sizes.
 */
internal class CaptionSizer : View.OnLayoutChangeListener {

    private var view: PlayerView? = null

    /** Extra caption-size multiplier; changing it re-applies the caption size. */
    var scale: Float = 1.0f
        set(value) {
            if (field != value) {
                field = value
                apply()
            }
        }

    /** Hooks the SubtitleView inside [v] so captions are re-sized at its real pixel height. */
    fun attach(v: PlayerView) {
        view = v
        v.subtitleView?.addOnLayoutChangeListener(this)
        // The size is applied at once because a view that is already laid out may report no
        // further layout change.
        apply()
    }

    fun detach(v: PlayerView) {
        if (v.subtitleView != null) {
            v.subtitleView?.removeOnLayoutChangeListener(this)
        }
        // Detaching a PlayerView other than the attached one only removes its listener and keeps
        // the current attachment.
        if (view === v) view = null
    }

    private fun apply() {
        val v = view ?: return
        val st = v.subtitleView ?: return
        val captionScale = captionScaleFor(scale, st.height, v.rootView.height)
        st.setFractionalTextSize(userCaptionFontScale(v.context) * CAPTION_TEXT_BASE_FRACTION * captionScale)
    }

    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        // Only a height change re-sizes the captions, because captionScaleFor is fed the
        // SubtitleView's height, not its width. Moves and width-only changes keep the current
        // size.
        if (bottom - top != oldBottom - oldTop) apply()
    }
}

private const val CAPTION_TEXT_BASE_FRACTION = 0.0533f

/**
 * The caption text scale the user set in the system caption settings, as media3's SubtitleView
 * reads it for its default size: 1 while system captions are off or the service is missing.
 */
internal fun userCaptionFontScale(context: Context): Float {
    val manager = context.getSystemService(Context.CAPTIONING_SERVICE) as? CaptioningManager ?: return 1f
    return if (manager.isEnabled) manager.fontScale else 1f
}
