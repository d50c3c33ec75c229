package com.solrivia.app.playback

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

private fun Tracks.Group.hasSupported(): Boolean {
    var i = 0
    while (i < length) {
        if (isTrackSupported(i)) return true
        i++
    }
    return false
}

private fun Tracks.Group.supportedIndices(): List<Int> =
    (0 until length).filter { isTrackSupported(it) }

private fun Tracks.Group.anySelected(): Boolean {
    var i = 0
    while (i < length) {
        if (isTrackSelected(i)) return true
        i++
    }
    return false
}

/** Groups the supported track indices by their label, in first-seen order. */
private fun Tracks.Group.indicesByLabel(label: (Format) -> String): Map<String, List<Int>> {
    val out = linkedMapOf<String, MutableList<Int>>()
    // Tracks whose labels match collapse into one entry. Its index list keeps every matching
    // track, so the override can pick any of them.
    for (i in supportedIndices()) out.getOrPut(label(getTrackFormat(i))) { mutableListOf() }.add(i)
    return out
}

// ---------------------------------------------------------------------------
// Non-CEA tracks via the player's selection override.
//
// Audio is plain selection: tracks sharing a label collapse into one option, and selecting it
// overrides that group to those tracks.
// Subtitles add an "Off" option — selecting it explicitly DISABLES the text track type
// (TRACK_TYPE_TEXT disabled + cleared overrides).
// ---------------------------------------------------------------------------

fun audioTrackOptions(player: Player): List<TrackOption> {
    val out = mutableListOf<TrackOption>()
    val audioGroups = player.currentTracks.groups.filter {
        it.type == C.TRACK_TYPE_AUDIO && it.hasSupported()
    }
    for (group in audioGroups) {
        // Labels merge only within one group. The same label in two groups gives two separate
        // options.
        val byLang = group.indicesByLabel(::audioLabel)
        for ((lang, indices) in byLang) {
            out += TrackOption(
                label = lang,
                selected = indices.any { group.isTrackSelected(it) },
                onSelect = {
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, indices))
                        .build()
                },
            )
        }
    }
    // Selection is meaningless with a single audio option.
    return if (out.size <= 1) emptyList() else out
}

fun subtitleTrackOptions(player: Player): List<TrackOption> {
    val groups = player.currentTracks.groups.filter {
        it.type == C.TRACK_TYPE_TEXT && it.hasSupported()
    }
    // With no supported text groups there is no "Off" row either, so the picker drops the
    // Subtitles section.
    if (groups.isEmpty()) return emptyList()
    // Off is "selected" when text is explicitly disabled, or nothing supported is selected.
    val offSelected = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) ||
        groups.none { it.anySelected() }
    val out = mutableListOf(TrackOption(
        label = "Off",
        selected = offSelected,
        onSelect = {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        },
    ))
    for (group in groups) {
        val byLang = group.indicesByLabel(::subtitleLabel)
        for ((lang, indices) in byLang) {
            out += TrackOption(
                label = lang,
                selected = !offSelected && indices.any { group.isTrackSelected(it) },
                onSelect = {
                    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, indices))
                        .build()
                },
            )
        }
    }
    return out
}

/**
 * Key for a supported text track: the group's id (or "#position" when the id is empty) plus the
 * track index.
 */
private fun captionKey(groupPosition: Int, group: Tracks.Group, trackIndex: Int): String {
    val id = group.mediaTrackGroup.id
    // The "#position" fallback depends on the group's place in currentTracks. A key stays valid
    // only while that list keeps its order, and selectCaption rebuilds keys the same way to match.
    return (if (id.isEmpty()) "#$groupPosition" else id) + "/" + trackIndex
}

/** Enumerate every caption/subtitle track in the player's current tracks, with selection state. */
fun captionTracks(player: Player): List<CaptionTrack> {
    // Explicit Off (TRACK_TYPE_TEXT disabled) means NO caption is selected, even if a group's track
    // is still flagged selected.
    val textDisabled = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
    val out = mutableListOf<CaptionTrack>()
    val groups = player.currentTracks.groups
    for ((groupIndex, group) in groups.withIndex()) {
        if (group.type != C.TRACK_TYPE_TEXT) continue
        for (trackIndex in group.supportedIndices()) {
            val f = group.getTrackFormat(trackIndex)
            val kind = when (f.sampleMimeType) {
                // Both 608 MIME types count as CEA-608.
                MimeTypes.APPLICATION_CEA608, MimeTypes.APPLICATION_MP4CEA608 -> CaptionKind.CEA608
                MimeTypes.APPLICATION_CEA708 -> CaptionKind.CEA708
                else -> CaptionKind.OTHER
            }
            out += CaptionTrack(
                key = captionKey(groupIndex, group, trackIndex),
                kind = kind,
                channel = if (f.accessibilityChannel != Format.NO_VALUE) f.accessibilityChannel else -1,
                language = f.language,
                selected = !textDisabled && group.isTrackSelected(trackIndex),
                name = f.label,
            )
        }
    }
    return out
}

/**
 * Select a caption track by key, or turn captions off when [key] is null — in the Off case
 * explicitly DISABLE the text track type (TRACK_TYPE_TEXT disabled + overrides cleared).
 */
fun selectCaption(player: Player, key: String?) {
    if (key == null) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
        return
    }
    val groups = player.currentTracks.groups
    for ((groupIndex, group) in groups.withIndex()) {
        if (group.type != C.TRACK_TYPE_TEXT) continue
        for (trackIndex in group.supportedIndices()) {
            // A key that matches no supported text track changes nothing.
            if (captionKey(groupIndex, group, trackIndex) == key) {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
                    .build()
                return
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Track-label formatting.
//
// Audio labels are the title or language name plus the codec and channel layout that distinguish
// renditions. Subs label the title or language plus a role hint — (Forced), (SDH), CC N, Service N.
// ---------------------------------------------------------------------------

/**
 * Audio label: the format's label when present, otherwise the language name, plus a short codec and
 * channel layout (e.g. "Spanish · Dolby Digital 5.1" / "English · AAC Stereo") and a role hint.
 */
internal fun audioLabel(format: Format): String {
    val title = format.label?.takeIf { it.isNotBlank() } ?: languageName(format.language) ?: "Audio"
    return title + codecSuffix(format) + roleHint(format)
}

/** Subtitle label: the format's label or language name, plus a role hint. */
internal fun subtitleLabel(format: Format): String {
    val title = format.label?.takeIf { it.isNotBlank() } ?: languageName(format.language) ?: "Subtitle"
    return title + roleHint(format)
}

/**
 * Role hint for a track: "(Forced)" for a forced rendition, "(Commentary)" / "(Description)",
 * "(SDH)" for caption or music-and-sound roles, and the channel for closed captions — "CC1"-style
 * for CEA-608, "Service N" for a CEA-708 service.
 */
private fun roleHint(format: Format): String {
    val role = when {
        // Only the first matching role is kept. A forced track also flagged as caption shows "
        // (Forced)", not " (SDH)".
        format.selectionFlags and C.SELECTION_FLAG_FORCED != 0 -> " (Forced)"
        format.roleFlags and C.ROLE_FLAG_COMMENTARY != 0 -> " (Commentary)"
        format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO != 0 -> " (Description)"
        format.roleFlags and (C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0 -> " (SDH)"
        else -> ""
    }
    // Appended after the role, e.g. " (SDH) (CC1)". A channel on a non-708 track always reads as
    // CCn.
    val service = if (format.accessibilityChannel != Format.NO_VALUE) {
        if (format.sampleMimeType == MimeTypes.APPLICATION_CEA708) {
            " (Service ${format.accessibilityChannel})"
        } else {
            " (CC${format.accessibilityChannel})"
        }
    } else {
        ""
    }
    return role + service
}

/** " · Codec Channels" suffix, e.g. " · Dolby Digital 5.1"; empty when neither is known. */
private fun codecSuffix(format: Format): String {
    val parts = buildList {
        audioCodecName(format.sampleMimeType)?.let { add(it) }
        channelName(format.channelCount)?.let { add(it) }
    }
    // Either part may be missing: AAC with 2 channels gives " · AAC Stereo", an unknown codec with
    // 6 gives " · 5.1".
    return if (parts.isEmpty()) "" else " · " + parts.joinToString(" ")
}

/** Display language from a BCP-47 tag, falling back to the tag itself (uppercased), or null. */
private fun languageName(code: String?): String? {
    // "und" (undetermined) counts as no language, so callers fall back to "Audio" or "Subtitle".
    if (code.isNullOrBlank() || code.equals("und", ignoreCase = true)) return null
    val display = runCatching {
        // Underscores become hyphens so tags like "pt_BR" parse. The name comes out in the default
        // locale's language.
        java.util.Locale.forLanguageTag(code.replace('_', '-')).displayLanguage
    }.getOrNull()
    // Locale echoes back a tag it cannot name. That case, and a blank name, fall through to the
    // uppercased tag, e.g. "xx" becomes "XX".
    return if (!display.isNullOrBlank() && !display.equals(code, ignoreCase = true)) {
        display
    } else {
        code.uppercase(java.util.Locale.ROOT)
    }
}

/** Short codec name from an audio MIME type, or null when unknown. */
private fun audioCodecName(mime: String?): String? = when (mime?.lowercase()) {
    "audio/ac3" -> "Dolby Digital"
    "audio/eac3", "audio/eac3-joc" -> "Dolby Digital+"
    "audio/true-hd" -> "Dolby TrueHD"
    "audio/vnd.dts", "audio/vnd.dts.hd" -> "DTS"
    "audio/mp4a-latm", "audio/aac" -> "AAC"
    "audio/mpeg", "audio/mpeg-l2" -> "MP3"
    "audio/opus" -> "Opus"
    "audio/vorbis" -> "Vorbis"
    "audio/flac" -> "FLAC"
    else -> null
}

/** Channel layout from a channel count, or null when unknown. */
private fun channelName(count: Int): String? = when {
    // This also covers Format.NO_VALUE. Counts without a named layout show as e.g. "3ch".
    count <= 0 -> null
    count == 6 -> "5.1"
    count == 8 -> "7.1"
    count == 2 -> "Stereo"
    count == 1 -> "Mono"
    else -> "${count}ch"
}

// ---------------------------------------------------------------------------
// Track picker overlay (audio + subtitles).
//
// Optional extra sections come first, then audio, then subtitles. Opens with the first row focused
// and closes on clicking outside the card or on selecting a row.
//
// The [audio]/[subtitles] overload takes plain options; the [Player]-backed overload derives them.
// ---------------------------------------------------------------------------

@Composable
fun TrackPickerOverlay(
    audio: List<TrackOption>,
    subtitles: List<TrackOption>,
    sections: List<Pair<String, List<TrackOption>>> = emptyList(),
    onDismiss: () -> Unit,
) {
    val firstRow = remember { FocusRequester() }
    val hasAny = sections.any { it.second.isNotEmpty() } || audio.isNotEmpty() || subtitles.isNotEmpty()
    val scrim = remember { MutableInteractionSource() }
    val card = remember { MutableInteractionSource() }
    // A plain local rather than remembered state, so it resets on every recomposition and the
    // requester always goes to the first row in drawing order: extra sections, then audio, then
    // subtitles.
    var firstClaimed = false
    // Only the first row gets the initial-focus requester.
    fun requesterForNextRow(): FocusRequester? {
        if (firstClaimed) return null
        firstClaimed = true
        return firstRow
    }

    // The scrim cannot take focus, so D-pad focus stays on rows. A click on it dismisses.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .focusProperties { canFocus = false }
            .clickable(interactionSource = scrim, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(min = 280.dp, max = 460.dp)
                .fillMaxWidth(0.86f)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xF21A1D22))
                .focusGroup()
                .padding(horizontal = 18.dp, vertical = 18.dp)
                .verticalScroll(rememberScrollState())
                .focusProperties { canFocus = false }
                // Swallows clicks so they don't reach the dismissing scrim.
                .clickable(interactionSource = card, indication = null) { },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Empty sections add no title and no spacer.
            for ((title, options) in sections) {
                if (options.isEmpty()) continue
                SectionTitle(title)
                options.forEach { opt ->
                    TrackRow(opt, requester = requesterForNextRow()) {
                        // Applies the selection before the overlay closes.
                        opt.onSelect()
                        onDismiss()
                    }
                }
                Spacer(Modifier.height(14.dp))
            }
            if (audio.isNotEmpty()) {
                SectionTitle("Audio")
                audio.forEach { opt ->
                    TrackRow(opt, requester = requesterForNextRow()) {
                        opt.onSelect()
                        onDismiss()
                    }
                }
                // This spacer appears only between Audio and Subtitles.
                if (subtitles.isNotEmpty()) Spacer(Modifier.height(14.dp))
            }
            if (subtitles.isNotEmpty()) {
                SectionTitle("Subtitles")
                subtitles.forEach { opt ->
                    TrackRow(opt, requester = requesterForNextRow()) {
                        opt.onSelect()
                        onDismiss()
                    }
                }
            }
        }
    }

    // Keyed on hasAny so focus is requested again when rows first appear. requestFocus throws if
    // no row has attached the requester, and runCatching keeps that out of the effect.
    LaunchedEffect(hasAny) {
        if (hasAny) runCatching { firstRow.requestFocus() }
    }
}

/** Player-backed overload: derives the option lists from the player. */
@Composable
fun TrackPickerOverlay(player: Player, onDismiss: () -> Unit) {
    // Remembered with no keys, so both lists are read from the player once per overlay. Track
    // changes while it is open do not refresh them.
    val audio = remember { audioTrackOptions(player) }
    val subtitles = remember { subtitleTrackOptions(player) }
    TrackPickerOverlay(audio = audio, subtitles = subtitles, onDismiss = onDismiss)
}

@Composable
private fun SectionTitle(label: String) {
    Text(
        label,
        color = Color(0xFF9AA3AE),
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 12.dp, bottom = 6.dp),
    )
}

@Composable
private fun TrackRow(opt: TrackOption, requester: FocusRequester?, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) Color(0xFF3B82F6) else Color.Transparent)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The filled dot marks the current selection, independent of which row has focus.
        Text(
            text = if (opt.selected) "●  " else "○  ",
            color = if (opt.selected) Color.White else Color(0xFF7A828C),
        )
        Text(
            text = opt.label,
            color = if (focused) Color.White else Color(0xFFE4E7EB),
        )
    }
}
