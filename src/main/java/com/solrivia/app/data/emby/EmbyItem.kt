package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An Emby item DTO (movie, series, episode, view, genre, trailer…). Every field has a default, so
 * the server may leave out any key that the requested `Fields` did not ask for.
 */
@Serializable
data class EmbyItem(
    @SerialName("Id") val id: String = "",
    @SerialName("Name") val name: String = "",
    @SerialName("Type") val type: String = "",
    @SerialName("SeriesId") val seriesId: String? = null,
    @SerialName("SeriesName") val seriesName: String? = null,
    @SerialName("IndexNumber") val indexNumber: Int? = null,
    @SerialName("ParentIndexNumber") val parentIndexNumber: Int? = null,
    /** Duration in Emby ticks (100 ns). */
    @SerialName("RunTimeTicks") val runTimeTicks: Long? = null,
    @SerialName("Overview") val overview: String? = null,
    /** Image type (e.g. `Primary`) to its tag. */
    @SerialName("ImageTags") val imageTags: Map<String, String> = emptyMap(),
    @SerialName("BackdropImageTags") val backdropTags: List<String> = emptyList(),
    @SerialName("UserData") val userData: EmbyUserData? = null,
    /** Set on library views: `movies`, `tvshows`, `boxsets`… */
    @SerialName("CollectionType") val collectionType: String? = null,
    @SerialName("People") val people: List<EmbyPerson> = emptyList(),
    @SerialName("Genres") val genres: List<String> = emptyList(),
    @SerialName("PremiereDate") val premiereDate: String? = null,
    @SerialName("ProductionYear") val year: Int? = null,
    @SerialName("MediaStreams") val mediaStreams: List<EmbyMediaStream> = emptyList(),
    @SerialName("MediaSources") val mediaSources: List<EmbyMediaSource> = emptyList(),
    @SerialName("RemoteTrailers") val remoteTrailers: List<EmbyRemoteTrailer> = emptyList(),
)
