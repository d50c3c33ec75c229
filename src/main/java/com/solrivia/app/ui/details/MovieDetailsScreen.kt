/*
 * Shows a movie's detail page. The screen reads the item queued in playbackGateway, builds a
 * MovieDetailsViewModel for it and, when that model yields an engine key with a scope, a
 * VodEngineViewModel for that scope. MovieDetailsScreen picks a phone column or a wide row from
 * LocalIsMobile and hands both models to MoviePoster, MovieInfo and MovieActions. Play goes
 * through the engine model's playWithRecovery, which calls back into vm.play. The Player button
 * opens EnginePickerDialog, and the engine picked there is stored per title with setItemEngine.
 */
package com.solrivia.app.ui.details

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.solrivia.app.AppGraph
import com.solrivia.app.data.emby.EmbyTls
import com.solrivia.app.playback.VodEngineViewModel
import com.solrivia.app.playback.engine.VodEngineKeys
import com.solrivia.app.ui.common.ErrorText
import com.solrivia.app.ui.common.LoadingBox
import com.solrivia.app.ui.common.TvTextButton
import com.solrivia.app.ui.common.WatchProgress
import com.solrivia.app.ui.mode.LocalIsMobile
import kotlinx.coroutines.launch

private fun formatMs(ms: Long): String = WatchProgress.clock(ms)

private fun youtubeId(raw: String): String? {
    val s = raw.trim()
    if (s.isEmpty()) return null
    val bare = Regex("^[A-Za-z0-9_-]{11}$").matches(s)
    if (bare) return s
    val patterns = listOf(
        Regex("[?&]v=([A-Za-z0-9_-]{11})"),
        Regex("youtu\\.be/([A-Za-z0-9_-]{11})"),
        Regex("/embed/([A-Za-z0-9_-]{11})"),
        Regex("[?&]video_?id=([A-Za-z0-9_-]{11})")
    )
    for (p in patterns) {
        val m = p.find(s)
        if (m != null) return m.groupValues[1]
    }
    return null
}

@Composable
fun MovieDetailsScreen(graph: AppGraph, nav: NavController) {
    // remember reads pendingDetail once, on first composition, so later changes to the gateway
    // never swap the item under a screen that is already showing.
    val item = remember { graph.playbackGateway.pendingDetail }
    // With nothing pending, the pop runs inside a LaunchedEffect rather than during composition.
    // The early return keeps any view model from being built with a null item.
    if (item == null) {
        LaunchedEffect(Unit) { nav.popBackStack() }
        return
    }
    // viewModel() calls this factory only when no MovieDetailsViewModel exists yet in the current
    // store, so the item captured on that first call stays with the model.
    val vm: MovieDetailsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MovieDetailsViewModel(graph, item) as T
        }
    )
    // If engineKey or its scope is null, engineVm is null. Play then ends without doing anything
    // and MovieActions hides the Player button.
    val engineKey = vm.engineKey
    val engineVm: VodEngineViewModel? = engineKey?.scope?.let { engineScope ->
        viewModel(
            key = "vodEngine:$engineScope",
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    VodEngineViewModel(graph, engineScope) as T
            }
        )
    }
    val scope = rememberCoroutineScope()

    // The lambda is remembered on scope, engineVm, vm and nav, so the child composables receive
    // the same object until one of those changes.
    val onPlay: (Boolean) -> Unit = remember(scope, engineVm, vm, nav) {
        { useVlc ->
            scope.launch {
                // A missing engine model here, or a null engineKey just below, ends the coroutine
                // silently without setting an error.
                val vmEngine = engineVm ?: return@launch
                // launch plays with the VLC choice passed to onPlay, and onAutoVlc plays with VLC
                // allowed. onLaunchFailure ignores its argument and sets a fixed message.
                vmEngine.playWithRecovery(
                    key = vm.engineKey ?: return@launch,
                    launch = {
                        vm.play(nav, useVlcOverride = useVlc)
                    },
                    onLaunchFailure = { _ ->
                        vm.error = "Couldn't start playback"
                    },
                    onAutoVlc = {
                        vm.play(nav, useVlcOverride = true)
                    },
                    request = vm.engineRequest()
                )
            }
        }
    }

    val context = LocalContext.current
    var trailerError by remember { mutableStateOf<String?>(null) }
    // The lambda opens the URL with ACTION_VIEW in a new task. runCatching catches anything
    // startActivity throws, for example ActivityNotFoundException when no app handles the URI, and
    // turns it into trailerError.
    val openTrailer: (String) -> Unit = remember(context) {
        { url ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { context.startActivity(intent) }.isFailure) {
                trailerError = "No app available to open this trailer."
            }
        }
    }

    // Keyed on Unit, reload runs each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.reload() }

    // favoriteNow is false until the flow emits its first value.
    val favoriteNow by vm.isFavorite().collectAsState(initial = false)
    val isMobile = LocalIsMobile.current

    Box(Modifier.fillMaxSize()) {
        // The backdrop is drawn first inside the Box, so both layouts paint over it.
        DetailsBackdrop(vm.backdrops, vm.poster, vm.imageHeaders)
        // On phones, one scrolling column stacks the poster above the details. The wide layout
        // puts a fixed 260dp poster column beside a details column that takes the remaining space.
        if (isMobile) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                MoviePoster(vm, Modifier.width(200.dp))
                Spacer(Modifier.height(16.dp))
                Column(Modifier.fillMaxWidth()) {
                    MovieInfo(vm, maxLines = 6)
                    Spacer(Modifier.height(20.dp))
                    // Actions and cast appear only once loading ends. Until then MovieInfo shows a
                    // LoadingBox in place of the plot.
                    if (!vm.loading) {
                        MovieActions(vm, graph, engineVm, onPlay, nav, favoriteNow, openTrailer, trailerError)
                        CastRow(
                            vm.cast,
                            true,
                            headers = vm.imageHeaders,
                            modifier = Modifier.padding(top = 20.dp)
                        )
                    }
                }
            }
        } else {
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(48.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(Modifier.width(260.dp)) {
                    MoviePoster(vm, Modifier.width(260.dp))
                }
                Spacer(Modifier.width(32.dp))
                Column(Modifier.fillMaxSize()) {
                    // The plot gets 6 lines when there is no cast row, and 4 when a cast row needs
                    // room below it.
                    MovieInfo(vm, maxLines = if (vm.cast.isEmpty()) 6 else 4)
                    Spacer(Modifier.height(20.dp))
                    if (!vm.loading) {
                        MovieActions(vm, graph, engineVm, onPlay, nav, favoriteNow, openTrailer, trailerError)
                        // weight(1f, fill = false) lets the cast row shrink to the height left in
                        // the column without stretching it when it is shorter.
                        CastRow(
                            vm.cast,
                            false,
                            headers = vm.imageHeaders,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .padding(top = 20.dp)
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun MoviePoster(vm: MovieDetailsViewModel, modifier: Modifier) {
    // The 2:3 ratio fixes the height at 1.5 times the width, so a 260dp poster is 390dp tall. The
    // box keeps that size even while poster is null.
    Box(
        modifier
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(12.dp))
    ) {
        vm.poster?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = vm.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
private fun MovieInfo(vm: MovieDetailsViewModel, maxLines: Int) {
    Text(vm.title, style = MaterialTheme.typography.headlineMedium)
    // ifBlank turns a blank source into null so listOfNotNull drops it. With source "A" and
    // mediaLine "B" the label reads "A  ·  B", and with a blank source it reads just "B".
    val badges = listOfNotNull(vm.source.ifBlank { null }, vm.mediaLine)
    if (badges.isNotEmpty()) {
        Text(
            badges.joinToString("  ·  "),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
    if (vm.meta.isNotBlank()) {
        Text(
            vm.meta, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp)
        )
    }
    val fraction = vm.watchedFraction
    val watchedLabel = vm.watchedLabel
    // The bar and its label show only when both values are non-null. The track is at most 320dp
    // wide, so a fraction of 0.4 fills 128dp of a full-width track.
    if (fraction != null && watchedLabel != null) {
        Box(
            Modifier
                .padding(top = 8.dp)
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
        ) {
            Box(
                Modifier
                    .fillMaxWidth(fraction.toFloat())
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.primary)
            )
        }
        Text(
            watchedLabel,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
    // genres is always empty here, so only directors reach CreditsLine.
    CreditsLine(
        directors = vm.directors,
        genres = emptyList(),
        modifier = Modifier.padding(top = 4.dp)
    )
    // The error text sits above the loading box or the plot, so it shows in both states.
    vm.error?.let { ErrorText(it, Modifier.padding(top = 8.dp)) }
    if (vm.loading) {
        LoadingBox(Modifier.height(120.dp))
    } else if (vm.plot.isNotBlank()) {
        Text(
            vm.plot,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 12.dp)
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MovieActions(
    vm: MovieDetailsViewModel,
    graph: AppGraph,
    engineVm: VodEngineViewModel?,
    onPlay: (useVlc: Boolean) -> Unit,
    nav: NavController,
    favoriteNow: Boolean,
    onOpenTrailer: (String) -> Unit,
    trailerError: String?
) {
    val engineKey = vm.engineKey
    // The account is null until the accounts flow emits. Until then treatAsSecureEmby is false
    // only if trustFor(null) returns null.
    val embyAccount = graph.accounts.emby.collectAsState(initial = null).value
    // This is true only for keys whose item starts with "emby:" and only when EmbyTls.trustFor
    // returns non-null for the current account.
    val treatAsSecureEmby = engineKey?.item?.startsWith("emby:") == true &&
        EmbyTls.trustFor(embyAccount) != null
    // All four conditions must hold. When canVlc is false, Play passes false as the VLC override
    // and no Player button is shown.
    val canVlc = graph.vlcRuntime.usable &&
        engineVm != null &&
        engineKey != null &&
        !treatAsSecureEmby
    var showEnginePicker by remember { mutableStateOf(false) }
    val buttons: @Composable () -> Unit = {
        TvTextButton(onClick = { onPlay(canVlc) }) { Text("Play") }
        if (canVlc) {
            TvTextButton(onClick = { showEnginePicker = true }) { Text("Player") }
        }
        TvTextButton(onClick = { vm.toggleFavorite() }) {
            Text(if (favoriteNow) "★ Favorited" else "☆ Favorite")
        }
        // A YouTube trailer plays in the app's trailer screen; any other link goes to an app
        // that can open it.
        vm.trailer?.let { trailer ->
            TvTextButton(onClick = {
                youtubeId(trailer)?.let { nav.navigate("trailer/$it") } ?: onOpenTrailer(trailer)
            }) { Text("Trailer") }
        }
    }
    // Buttons wrap onto further lines when the pane is narrow.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        buttons()
    }
    // The engine model's message, when set, appears under the buttons in the primary color.
    engineVm?.message?.let {
        Text(
            it, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp)
        )
    }
    trailerError?.let {
        Text(
            it, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp)
        )
    }
    // The dialog needs the flag plus a non-null key and engine model. The remembered flag survives
    // recomposition until a pick or a dismiss clears it.
    if (showEnginePicker && engineKey != null && engineVm != null) {
        // Both values are recomputed on each recomposition while the dialog is open, so they
        // follow changes in engineVm.config.
        val hasValidMemory = engineVm.hasValidMemory(engineKey)
        val current = VodEngineKeys.effectiveOverride(engineVm.config, engineKey)
        EnginePickerDialog(
            title = "Player for this title",
            hasValidMemory = hasValidMemory,
            current = current,
            onDismiss = { showEnginePicker = false },
            onPick = { mode ->
                engineVm.setItemEngine(engineKey, mode, false, vm.title)
                showEnginePicker = false
            }
        )
    }
}

@Composable
fun EnginePickerDialog(
    title: String,
    hasValidMemory: Boolean,
    current: String?,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit
) {
    // The longer Auto label is used only when hasValidMemory reports a remembered engine for this
    // title.
    val autoLabel = if (hasValidMemory) {
        "Auto (forget VLC, try ExoPlayer again)"
    } else {
        "Auto"
    }
    val firstFocus = remember { FocusRequester() }
    // dismissOnBackPress is false, so Back is handled by the BackHandler inside the dialog, which
    // calls the same onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = false)
    ) {
        BackHandler { onDismiss() }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp)
        ) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(12.dp))
            // current null marks Auto as selected, while "exo" and "vlc" mark the other two rows.
            // The focus requester is attached only to the row that matches current.
            EnginePickRow(
                label = autoLabel,
                selected = current == null,
                onClick = { onPick("auto") },
                modifier = if (current == null) Modifier.focusRequester(firstFocus) else Modifier
            )
            EnginePickRow(
                label = "ExoPlayer",
                selected = current == "exo",
                onClick = { onPick("exo") },
                modifier = if (current == "exo") Modifier.focusRequester(firstFocus) else Modifier
            )
            EnginePickRow(
                label = "VLC",
                selected = current == "vlc",
                onClick = { onPick("vlc") },
                modifier = if (current == "vlc") Modifier.focusRequester(firstFocus) else Modifier
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Auto plays with ExoPlayer and switches this title to VLC only when " +
                    "ExoPlayer can't decode it. Phones and tablets use ExoPlayer until " +
                    "touch controls for VLC ship.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(12.dp))
            TvTextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Close") }
        }
        // This runs after the dialog content's first composition, when firstFocus is attached to
        // the selected row. D-pad focus therefore starts on the current choice.
        LaunchedEffect(Unit) { firstFocus.requestFocus() }
    }
}

@Composable
private fun EnginePickRow(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    TvTextButton(onClick = onClick, modifier = modifier) {
        // A filled or hollow circle in front of the label marks the selected option as text, since
        // the button itself has no selected state.
        Text((if (selected) "●  " else "○  ") + label)
    }
}
