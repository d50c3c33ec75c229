/*
 * Sealed set of playback events: most are payload-free singletons, while buffering carries a
 * percentage, track add and delete carry an integer track type, and the expiry events carry an
 * armId.
 */
package com.solrivia.app.playback.engine

sealed class VlcEvent {
    data class Buffering(val percent: Float) : VlcEvent()
    data class EsAdded(val trackType: Int) : VlcEvent()
    data class EsDeleted(val trackType: Int) : VlcEvent()
    object EsSelected : VlcEvent()
    object EncounteredError : VlcEvent()

    object EndReached : VlcEvent()
    object FirstPicture : VlcEvent()
    object Load : VlcEvent()
    object Paused : VlcEvent()
    object Playing : VlcEvent()
    object Seek : VlcEvent()
    object Stopped : VlcEvent()
    object TimeChanged : VlcEvent()

    object EndReachedEarly : VlcEvent()

    /**
     * As data classes, two expiry events with the same armId compare equal, so value checks cannot
     * tell them apart.
     */
    data class StallExpired(val armId: Int) : VlcEvent()
    data class NoVideoExpired(val armId: Int) : VlcEvent()
    object Opening : VlcEvent()
    data class OpeningExpired(val armId: Int) : VlcEvent()
}
