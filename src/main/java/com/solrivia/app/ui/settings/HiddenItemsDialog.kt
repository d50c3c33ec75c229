package com.solrivia.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.solrivia.app.AppGraph
import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.categories.CategoryNames
import com.solrivia.app.data.parental.HiddenKind
import com.solrivia.app.data.parental.HiddenRef
import com.solrivia.app.data.parental.LibraryHides
import com.solrivia.app.data.parental.hiddenRefs

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Lists the catalog categories and channels that were hidden and lets them be forgiven.
 *
 * On open it loads the names once; until then a loading note is shown. Rows are grouped by kind
 * and sorted A–Z inside each group. Rows can be ticked and forgiven together with
 * FORGIVE SELECTED, or one at a time with the FORGIVE button on a ticked row.
 * CLOSE has initial focus so opening doesn't forgive anything.
 */
@Composable
fun HiddenItemsDialog(graph: AppGraph, onDismiss: () -> Unit) {
    val hidden by graph.parental.hidden.collectAsState(initial = emptySet())
    val hiddenCategories by graph.parental.hiddenCategories.collectAsState(initial = emptySet())
    val libraryHides by graph.parental.libraryHides.collectAsState(initial = LibraryHides())
    // Shown items only — every forgive removes its row live.
    val refs = remember(hidden, hiddenCategories, libraryHides) {
        hiddenRefs(hidden, hiddenCategories, libraryHides)
    }

    // Stays null until loadHiddenNames returns, which keeps the loading note up.
    var found by remember { mutableStateOf<HiddenNames?>(null) }
    // Reads each flow's first value instead of refs, because the collected state starts as empty
    // sets and would load names for nothing. Runs once per opening, so items hidden later keep
    // their id labels.
    LaunchedEffect(Unit) {
        val h = graph.parental.hidden.first()
        val hc = graph.parental.hiddenCategories.first()
        val lh = graph.parental.libraryHides.first()
        found = loadHiddenNames(graph, hiddenRefs(h, hc, lh))
    }
    // Rebuilt whenever refs change, so a forgiven row drops out while found keeps the names loaded
    // at open.
    val lines = remember(refs, found) { hiddenLines(refs, found) }

    var ticked by remember { mutableStateOf(setOf<HiddenRef>()) }
    // Selection can only ever refer to rows still present.
    val picked = ticked intersect refs.toSet()

    val scope = rememberCoroutineScope()
    val firstRow = remember { FocusRequester() }
    val closeFocus = remember { FocusRequester() }

    // Back press and outside taps don't dismiss; the BackHandler and CLOSE do.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // Back press is turned off in DialogProperties, so this handler is the only thing back
        // does.
        BackHandler { onDismiss() }
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp,
        ) {
            // Unhides exactly the given refs, channels and categories of every kind in one edit.
            fun forgive(keys: Set<HiddenRef>) {
                // Runs in the composable's scope, so leaving the dialog cancels it if unfinished.
                scope.launch {
                    graph.parental.showAgain(keys)
                }
            }

            Column(Modifier.padding(32.dp)) {
                Text("Hidden categories & channels", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Select rows to forgive them back into your catalog — picked rows are marked ✓ " +
                        "and forgiven together with FORGIVE SELECTED. A ticked row also has its own " +
                        "FORGIVE button.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)
                )
                HorizontalDivider()
                when {
                    // Checked before found, so an empty list shows its note even while names are
                    // still loading.
                    refs.isEmpty() -> {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            Text(
                                "Nothing hidden — right-hold a tile and choose Hide to hide a channel or category.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    found == null -> {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            Text(
                                "Loading hidden items…",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    else -> LazyColumn(Modifier.weight(1f)) {
                        // The key joins kind, account and id, so the same id under another kind or
                        // account stays a separate item. Headers use "h:" plus their title, which
                        // is unique because there is one header per kind.
                        items(lines, key = { it.ref?.let { r -> "${r.kind}:${r.accountKey}:${r.id}" } ?: "h:${it.text}" }) { line ->
                            val ref = line.ref
                            if (ref == null) {
                                // Section header — not a row.
                                Text(
                                    line.text,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.padding(top = 14.dp, bottom = 2.dp),
                                )
                            } else {
                            val checked = ref in picked
                            // True only while the row itself has focus, not its FORGIVE button.
                            var rowFocused by remember { mutableStateOf(false) }
                            ListItem(
                                headlineContent = {
                                    Text(
                                        line.text,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        color = if (checked) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.onSurface,
                                    )
                                },
                                leadingContent = {
                                    // Tick mark for selected rows.
                                    Text(
                                        if (checked) "✓" else "○",
                                        color = if (checked) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                },
                                trailingContent = {
                                    // A ticked row gets a FORGIVE button for this row alone.
                                    if (checked) {
                                        // The ref is left in ticked, but picked drops it once the
                                        // row is gone, since picked is intersected with refs.
                                        OutlinedButton(onClick = { forgive(setOf(ref)) }) {
                                            Text("FORGIVE")
                                        }
                                    }
                                },
                                // SELECT/Enter or a click ticks the row; the FORGIVE buttons run the action.
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(if (line === lines.firstOrNull { it.ref != null }) Modifier.focusRequester(firstRow) else Modifier)
                                    .onPreviewKeyEvent { event ->
                                        // Consume the key-up too so the press doesn't reach whatever
                                        // gets focus next.
                                        if (!event.isDirectSelect || !rowFocused) return@onPreviewKeyEvent false
                                        if (event.type == KeyEventType.KeyUp) return@onPreviewKeyEvent true
                                        // Toggles only on key-down, using checked from this
                                        // composition, so one press flips the row exactly once.
                                        if (event.type == KeyEventType.KeyDown) ticked = if (checked) ticked - ref else ticked + ref
                                        true
                                    }
                                    .onFocusChanged { rowFocused = it.isFocused }
                                    // Touch/click selection as well.
                                    .clickable { ticked = if (checked) ticked - ref else ticked + ref }
                            )
                            } // else
                        }
                    }
                }
                // SELECT ALL toggles every row; FORGIVE SELECTED appears once something is ticked;
                // CLOSE takes initial focus.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Needs refs to be non-empty, or 0 == 0 would label an empty list DESELECT
                    // ALL.
                    val allSelected = picked.size == refs.size && refs.isNotEmpty()
                    OutlinedButton(onClick = {
                        val everything = picked.size == refs.size
                        ticked = if (everything) setOf() else refs.toSet()
                    }, enabled = refs.isNotEmpty()) { Text(if (allSelected) "DESELECT ALL" else "SELECT ALL") }
                    Spacer(Modifier.width(8.dp))
                    if (picked.isNotEmpty()) {
                        Button(onClick = {
                            val keys = picked
                            ticked = setOf()
                            forgive(keys)
                        }) {
                            Text("FORGIVE SELECTED  (${picked.size})")
                        }
                        Spacer(Modifier.width(8.dp))
                    }
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.focusRequester(closeFocus)
                    ) {
                        Text(if (picked.isEmpty()) "CLOSE" else "CLOSE  (selection discarded)")
                    }
                }
                // requestFocus throws if the requester is not attached yet; runCatching keeps that
                // from ending the dialog.
                LaunchedEffect(Unit) { runCatching { closeFocus.requestFocus() } }
            }
        }
    }
}

// One line in the dialog: a section header (`ref == null`) or a row for the hidden item [ref].
data class HiddenLine(val text: String, val ref: HiddenRef? = null)

/**
 * The when covers every HiddenKind, so adding a kind fails to compile until it has a title.
 */
private fun sectionTitle(kind: HiddenKind): String = when (kind) {
    HiddenKind.CHANNEL -> "Channels"
    HiddenKind.LIVE_CATEGORY -> "Live TV categories"
    HiddenKind.VOD_CATEGORY -> "Movie categories"
    HiddenKind.SERIES_CATEGORY -> "Series categories"
}

/**
 * Flattens the loaded names into grouped lines: one section per kind that has rows, rows sorted
 * A–Z inside it. Rows carry the account name only when several accounts are linked. Items whose
 * name didn't resolve still list, by id.
 */
fun hiddenLines(refs: List<HiddenRef>, found: HiddenNames?): List<HiddenLine> {
    // Counted over the rows still shown. Accounts a, a, b give 2, so names are appended; once b's
    // rows are forgiven the suffix disappears.
    val multipleAccounts = refs.map { it.accountKey }.distinct().size > 1
        val lines = ArrayList<HiddenLine>()
    // The order of HiddenKind.entries sets the section order.
    for (kind in HiddenKind.entries) {
        val rows = refs.filter { it.kind == kind }
            .map { ref ->
                val name = found?.names?.get(ref)
                // found != null allows the smart cast. An account whose label lookup failed gets
                // no suffix.
                val account = if (multipleAccounts && found != null) found.accounts?.get(ref.accountKey) else null
                HiddenLine(hiddenLabel(ref, name, account), ref)
            }
            .sortedBy { it.text.lowercase() }
        // Kinds with no rows get no header.
        if (rows.isEmpty()) continue
        lines.add(HiddenLine(sectionTitle(kind), null))
        lines.addAll(rows)
    }
    return lines
}

data class HiddenNames(
    val names: Map<HiddenRef, String>,
    /** account key → display label, so each row can say which account it came from. */
    val accounts: Map<String, String>? = null,
)

private suspend fun loadHiddenNames(graph: AppGraph, refs: List<HiddenRef>): HiddenNames {
    // Every lookup goes through outcomeOf, so a failing one only leaves its items with an id label.
    return withContext(Dispatchers.Default) {
        val names = ConcurrentHashMap<HiddenRef, String>()
        val accounts = LinkedHashMap<String, String>()
        // If the custom names fail to load, a default CategoryNames() is used instead of failing
        // the whole load.
        val custom = outcomeOf { loadCustomCategoryNames(graph) }.getOrNull() ?: CategoryNames()

        fun category(ref: HiddenRef, tab: String, name: String) {
            names[ref] = custom.display(ref.accountKey, tab, ref.id, name)
        }

        for ((accountKey, list) in refs.groupBy { it.accountKey }) {
            // Without a label the account is left out of accounts, and its rows show no account
            // suffix.
            val accountLabel = outcomeOf { resolveHiddenName(graph, accountKey) }.getOrNull()
            if (accountLabel != null) accounts[accountKey] = accountLabel
            // VOD/series category names come from this account's category lists, limited to the
            // ids this account hid.
            val wanted = list.toSet()
            for ((kind, type, tab) in listOf(
                Triple(HiddenKind.VOD_CATEGORY, "VOD", "vod"),
                Triple(HiddenKind.SERIES_CATEGORY, "SERIES", "series"),
            )) {
                // Skips the server fetch when this account hid nothing of that kind.
                if (list.none { it.kind == kind }) continue
                for (cat in outcomeOf { loadCategoriesFromDao(graph, accountKey, type) }.getOrNull().orEmpty()) {
                    val ref = HiddenRef(kind, accountKey, cat.categoryId)
                    if (ref in wanted) {
                        category(ref, tab, cat.name)
                    }
                }
            }
            // Live categories and channels; bounded so a hung server can't keep the dialog
            // loading — whatever didn't resolve in time keeps its id label.
            withTimeoutOrNull(8_000L) {
                loadHiddenNamesInto(list, graph, accountKey, wanted, names, custom)
            }
        }
        // Copies out a plain map once every account is done.
        HiddenNames(names.toMap(), accounts)
    }
}

/** Stores a hidden category's name, with the user's own name for it when one is set. */
internal fun putCategoryName(
    names: ConcurrentHashMap<HiddenRef, String>,
    custom: CategoryNames,
    ref: HiddenRef,
    tab: String,
    name: String,
) {
    names[ref] = custom.display(ref.accountKey, tab, ref.id, name)
}

/** OK / Enter on a remote or keyboard: the key that ticks a row. */
internal val KeyEvent.isDirectSelect: Boolean
    get() = key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter

fun hiddenLabel(ref: HiddenRef, name: String?, accountName: String?): String {
    // A blank or missing name falls back to the id, for example "Channel 42", or "Channel 42  ·
    // A" with account A.
    val base = name?.takeIf { it.isNotBlank() }
        ?: if (ref.kind == HiddenKind.CHANNEL) "Channel ${ref.id}" else "Category ${ref.id}"
    // Appends the account name when one is given.
    return if (!accountName.isNullOrBlank()) "$base  ·  $accountName" else base
}
