package com.solrivia.app.data.live

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.TextSearch
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef
import com.solrivia.app.data.parental.ParentalPolicy
import com.solrivia.app.data.xtream.XtLiveStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Live-TV search across lines. A search may start a background build of a
 * line's channel list; epochs keep such builds from outliving changes to a line.
 */
class LiveSearch(
    /** Lines to search. */
    private val lines: suspend () -> List<LiveLine>,
    /** How to reach a line's source; null = left out of the results. */
    private val sourceFor: suspend (accountKey: String) -> LiveSource?,
    /** The hidden channels/groups per account, used to filter results. */
    private val hiddenFor: suspend (accountKey: String) -> Pair<Set<ChannelRef>, Set<CategoryRef>> = {
        emptySet<ChannelRef>() to emptySet()
    },
    /** Scope for background loads, independent of the searching caller. */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val loads = Mutex()
    private val loading = ConcurrentHashMap.newKeySet<String>()
    /** Active background load per account, so it can be cancelled. */
    private val loadJobs = ConcurrentHashMap<String, Job>()
    /** Latest build failure per account; cleared on success. */
    internal val loadFailures = ConcurrentHashMap<String, String>()
    private val failureLock = Any()
    private val globalEpoch = AtomicLong()
    private val accountEpochs = ConcurrentHashMap<String, AtomicLong>()

    private fun epochOf(accountKey: String): AtomicLong =
        accountEpochs.getOrPut(accountKey) { AtomicLong() }

    // A load stays current only while both the global and the account counter are unchanged.
    internal fun epoch(accountKey: String): Pair<Long, Long> =
        globalEpoch.get() to epochOf(accountKey).get()

    /**
     * Cancels background builds: all of them when [accountKey] is null, else
     * that account's. The affected recorded failures are cleared as well.
     */
    fun cancelBackgroundLoads(accountKey: String? = null) {
        synchronized(failureLock) {
            if (accountKey == null) {
                globalEpoch.incrementAndGet()
                loadFailures.clear()
            } else {
                epochOf(accountKey).incrementAndGet()
                loadFailures.remove(accountKey)
            }
        }
        if (accountKey == null) loadJobs.values.forEach { it.cancel() }
        else loadJobs[accountKey]?.cancel()
    }

    /** Searches every line's live channels; failing lines become notes, e.g. "Live TV Sports: ...". */
    suspend fun search(
        query: String,
        beforeDownload: suspend () -> Unit = {},
    ): LiveResults = coroutineScope {
        val q = query.trim()
        // Too-short queries return empty results without loading any lines.
        if (q.length < MIN_QUERY_LEN) return@coroutineScope LiveResults(emptyList(), emptyList())
        val all = lines()
        // Taken before any line is searched, so a cancel during the search stops a load that these
        // results would have started.
        val epochSnapshot = all.associate { it.accountKey to epoch(it.accountKey) }
        // Lines search concurrently; one failing line does not fail the rest.
        val perLine = all.map { line ->
            async {
                outcomeOf {
                    val source = sourceFor(line.accountKey) ?: return@outcomeOf emptyList<XtLiveStream>()
                    val keep = keepFor(line)
                    val found = withContext(Dispatchers.Default) {
                        source.searchHeld(q, PER_LINE_LIMIT, keep)
                    }
                    if (found == null) {
                        // Not loaded yet: start a background load and report the
                        // last failure, or that the list is still loading.
                        loadInBackground(line, source, beforeDownload, epochSnapshot.getValue(line.accountKey))
                        // The message becomes this line's note text.
                        throw IllegalStateException(loadFailures[line.accountKey] ?: LOADING)
                    }
                    found
                }
            }
        }
        val outcomes = perLine.awaitAll()
        val notes = mutableListOf<String>()
        val merged = mutableListOf<LiveHit>()
        // awaitAll keeps input order, so outcomes pair up with their lines.
        all.zip(outcomes).forEach { (line, outcome) ->
            when (outcome) {
                is Outcome.Ok -> merged += outcome.value.map {
                    LiveHit(line.accountKey, line.displayName, it)
                }
                is Outcome.Err -> notes.add("Live TV ${line.displayName}: ${outcome.message}")
            }
        }
        // Rank by relevance of the channel name to the query.
        val lowered = q.lowercase()
        val terms = TextSearch.terms(lowered)
        val hits = withContext(Dispatchers.Default) {
            // sortedBy sorts ascending by relevance and is stable, so ties keep line order.
            merged.sortedBy { TextSearch.relevance(it.channel.name.lowercase(), lowered, terms) }
        }
        LiveResults(hits, notes.toList())
    }

    /** The keep predicate for one line — null when nothing is hidden. */
    private suspend fun keepFor(line: LiveLine): ((XtLiveStream) -> Boolean)? {
        val (hiddenChannels, hiddenCategories) = hiddenFor(line.accountKey)
        // Null lets the source skip filtering.
        if (hiddenChannels.isEmpty() && hiddenCategories.isEmpty()) return null
        return { stream: XtLiveStream ->
            !ParentalPolicy.channelHidden(
                line.accountKey, stream.streamId, stream.categoryId,
                hiddenChannels, hiddenCategories,
            )
        }
    }

    /** At most one background load per line; loads run one at a time. */
    private fun loadInBackground(
        line: LiveLine,
        source: LiveSource,
        beforeDownload: suspend () -> Unit,
        since: Pair<Long, Long>,
    ) {
        if (epoch(line.accountKey) != since) return
        // Only one load per account at a time; add returns false while one is pending or running.
        if (!loading.add(line.accountKey)) return
        // LAZY avoids finishing before its completion handler is registered,
        // which could otherwise leave a stale active-job entry after a fast run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                loads.withLock {
                    beforeDownload()
                    // Checked again after waiting on the mutex and beforeDownload, since either
                    // can take long enough for a cancel to land.
                    if (epoch(line.accountKey) == since) {
                        source.prepareSearch()
                        loadFailures.remove(line.accountKey)
                    }
                }
            } catch (cause: CancellationException) {
                // Rethrown so cancellation ends the job and is never recorded as a build failure.
                throw cause
            } catch (cause: Exception) {
                // Same lock as cancelBackgroundLoads, which bumps the epoch and clears failures
                // together, so a failure from a cancelled load can never be recorded after that
                // clear.
                synchronized(failureLock) {
                    if (isActive && epoch(line.accountKey) == since) {
                        loadFailures[line.accountKey] = cause.message ?: cause.javaClass.simpleName
                    }
                }
            }
        }
        loadJobs[line.accountKey] = job
        job.invokeOnCompletion {
            loading.remove(line.accountKey)
            // Two-argument remove only drops the entry if it is still this job. Once loading is
            // cleared, a newer job may already have been put under the same key.
            loadJobs.remove(line.accountKey, job)
        }
        // Recheck after registering: a cancel that ran between the first check and the put above
        // missed this job. Cancelling it before start still runs the completion handler, which
        // frees the account's slot.
        if (epoch(line.accountKey) != since) job.cancel()
        job.start()
    }

    companion object {
        const val MIN_QUERY_LEN = 2
        /** Result cap per line. */
        const val PER_LINE_LIMIT = 40
        const val LOADING = "loading its channel list, search again in a moment"
    }
}
