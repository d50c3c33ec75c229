/*
 * Downloads the full XMLTV guide from an Xtream panel for one login, stages it and publishes it to
 * GuideRepository under the source "PANEL". The login key is the account key plus a password
 * fingerprint. For each login key, fetch either joins a pull that is already running or starts a
 * new one. After a recent failure it returns the stored copy instead. A pull uses a fresh stored
 * copy when it has one; otherwise it takes a per-panel mutex, downloads and parses into staging,
 * and publishes under NonCancellable. The maps inFlight, latestStart and failed are shared under
 * `lock`, and latestStart decides which run counts as current and may record failures.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.catalog.ResolverFetch
import com.solrivia.app.data.catalog.db.EpgSyncEntity
import com.solrivia.app.data.catalog.db.GuidePolicy
import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.catalog.db.StoredGuide
import com.solrivia.app.data.catalog.db.asGuide
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Тянет полный XMLTV-guide прямо с панели Xtream-логина (`xmltv.php`) и сохраняет его
 * в [GuideRepository] под источником `PANEL`.
 */
class PanelEpgClient(
    private val http: OkHttpClient,
    internal val guides: GuideRepository,
    private val maxWireBytes: Long = MAX_WIRE_BYTES,
    private val maxXmlBytes: Long = MAX_XML_BYTES,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val retryMs: Long = RETRY_MS,
) {
    /**
     * Guards the plain HashMaps inFlight, latestStart, failed and servers, which are read and
     * written from several coroutines; the writes Mutex is separate and is not used for these
     * maps.
     */
    private val lock = Any()

    /** Идущая загрузка guide по ключу логина — её делят все вызовы [fetch]. */
    private val inFlight = HashMap<String, Pull>()

    /**
     * Момент последнего запуска загрузки по ключу логина: только загрузка с этим моментом
     * обновляет [failed] и считается текущей.
     */
    private val latestStart = HashMap<String, Long>()

    /** Общий замок для записи guide в хранилище. */
    internal val writes = Mutex()

    /** Одна загрузка на панель за раз. */
    private val servers = HashMap<String, Mutex>()

    /**
     * Every call with the same panel base returns the same Mutex, created on first use; reset and
     * forget leave these mutexes in place.
     */
    private fun serverLock(base: String) = synchronized(lock) {
        servers.getOrPut(base) { Mutex() }
    }

    /** Последняя неудачная загрузка — повтор не раньше, чем через [retryMs]. */
    private val failed = HashMap<String, Failure>()

    // ход загрузки по ключу логина
    private val progressByKey = MutableStateFlow<Map<String, GuideLoadProgress>>(emptyMap())

    /** Сбрасывает идущие загрузки, неудачи и моменты запусков. */
    fun reset() {
        // Running deferreds are not cancelled here, but once latestStart is cleared their
        // `current` check returns false and they no longer update failed.
        synchronized(lock) {
            inFlight.clear()
            failed.clear()
            latestStart.clear()
        }
    }

    /** Забывает загрузки, неудачи и моменты запусков всех логинов этого аккаунта. */
    fun forget(accountKey: String) {
        // The trailing pipe matches the separator used by keyOf, so account "a" does not also
        // clear the keys of account "ab"; progressByKey entries are left as they are.
        val s = "$accountKey|"
        synchronized(lock) {
            inFlight.keys.removeAll { it.startsWith(s) }
            failed.keys.removeAll { it.startsWith(s) }
            latestStart.keys.removeAll { it.startsWith(s) }
        }
    }

    /** Ключ логина: аккаунт и отпечаток пароля. */
    private fun keyOf(account: XtreamAccount) = "${account.key}|${loginFingerprint(account)}"

    /** Ход загрузки guide для этого логина. */
    fun progress(account: XtreamAccount): Flow<GuideLoadProgress?> {
        // The key contains the password fingerprint, so after a password change this flow follows
        // a different entry.
        val key = keyOf(account)
        return progressByKey.map { it[key] }.distinctUntilChanged()
    }

    /**
     * A null value removes the entry, so progress emits null for that login.
     */
    private fun report(key: String, v: GuideLoadProgress?) = progressByKey.update { m -> if (v == null) m - key else m + (key to v) }

    /**
     * Guide с панели через GET `xmltv.php?username=&password=`. Одновременные вызовы для
     * одного логина делят одну загрузку; если она недавно (в пределах [retryMs]) не удалась,
     * отдаётся сохранённый guide.
     */
    suspend fun fetch(
      account: XtreamAccount,
      streams: suspend () -> List<XtLiveStream>,
      policy: GuidePolicy,
      mayWrite: suspend () -> Boolean = { true },
    ): ResolverFetch<StoredGuide>? {
        val key = keyOf(account)
        // Callers that join later add their own mayWrite to this list, and anyWriter checks it
        // lazily, so writing is allowed if any attached caller still allows it; the copy-on-write
        // list can be appended to while it is being iterated.
        val writers = CopyOnWriteArrayList<suspend () -> Boolean>().also { it.add(mayWrite) }
        val anyWriter: suspend () -> Boolean = { writers.any { it() } }
        val await = synchronized(lock) {
            val now = System.currentTimeMillis()
            val running =
              inFlight[key]?.takeIf { it.deferred.isActive && !policy.invalidatedSince(it.startedAt) }
            if (running != null) {
                // присоединяемся к идущей загрузке
                running.writers.add(mayWrite)
                return@synchronized running.deferred
            }
            // недавняя неудача: не ломимся в панель снова до истечения retryMs
            val sore =
              failed[key]?.takeIf { now - it.endedAt in 0 until retryMs && !policy.invalidatedSince(it.startedAt) } != null
            if (sore) return@synchronized null
            val v: Deferred<ResolverFetch<StoredGuide>?> =
              scope.async { pull(key, account, streams, policy, anyWriter, now) }
            val p = Pull(v, now, writers)
            inFlight[key] = p
            latestStart[key] = now
            // The entry is removed only if it is still this same Pull, so a newer pull that
            // replaced it after invalidation is kept.
            v.invokeOnCompletion { synchronized(lock) { if (inFlight[key] === p) inFlight.remove(key) } }
            v
        }
        // This is the retry-window case: the stored copy is returned if it is still usable stale,
        // otherwise null.
        if (await == null) return stored(policy)
        return await.await()
    }

    private suspend fun pull(
      key: String,
      account: XtreamAccount,
      streams: suspend () -> List<XtLiveStream>,
      policy: GuidePolicy,
      mayWrite: suspend () -> Boolean,
      startedAt: Long,
    ): ResolverFetch<StoredGuide>? {
        // A fresh stored copy skips the panel lock and the network, and its outcome is not a
        // failure, so a failure recorded earlier is cleared below.
        val fresh = storedFresh(policy)
        val outcome =
          fresh?.let { Outcome(it, false) } ?: serverLock(account.base).withLock {
              pullNow(account, streams, policy, mayWrite, startedAt) {
                  // This check stays true only while no newer pull has started for this key and
                  // reset or forget has not cleared it.
                  synchronized(lock) {
                      latestStart[key] == startedAt
                  }
              }
          }
        synchronized(lock) {
            // неудачу запоминает только последний запуск для этого ключа
            if (latestStart[key] == startedAt) {
                if (outcome.downloadFailed) {
                    failed[key] = Failure(startedAt, System.currentTimeMillis())
                } else {
                    failed.remove(key)
                }
            }
        }
        return outcome.result
    }

    /** Сохранённая копия guide панели; `null`, если её нет или чтение не удалось. */
    private suspend fun storedCopy(policy: GuidePolicy): EpgSyncEntity? =
      try {
          // Any read error except cancellation gives null, which the callers treat the same as
          // having no stored copy.
          guides.copy(policy.accountKey, "PANEL", policy.scope)
      } catch (e: Throwable) {
          if (e is CancellationException) throw e
          null
      }

    // пустой guide считается действующим не меньше срока свежести
    private fun held(g: StoredGuide, fetchedAt: Long, policy: GuidePolicy): StoredGuide {
        // fetchedAt is in milliseconds and windowToSec in seconds. Example: fetchedAt 1000000000
        // and freshMs 21600000 give 1021600, which is used when larger than the current window.
        if (g.isEmpty) return g.copy(windowToSec = maxOf(g.windowToSec, (fetchedAt + policy.freshMs) / 1000))
        return g
    }

    /**
     * Uses the stricter isFresh test and applies held; stored below accepts isUsableStale and
     * returns the guide without held.
     */
    private suspend fun storedFresh(policy: GuidePolicy): ResolverFetch<StoredGuide>? = withContext(Dispatchers.IO) {
        val hit = storedCopy(policy) ?: return@withContext null
        val now = System.currentTimeMillis()
        if (!policy.isFresh(hit.fetchedAt, now)) return@withContext null
        val guide = hit.asGuide(now, emptyIsGuide = true) ?: return@withContext null
        ResolverFetch(held(guide, hit.fetchedAt, policy), hit.fetchedAt, fromDisk = true)
    }

    private suspend fun stored(policy: GuidePolicy): ResolverFetch<StoredGuide>? = withContext(Dispatchers.IO) {
        val hit = storedCopy(policy) ?: return@withContext null
        val now = System.currentTimeMillis()
        if (!policy.isUsableStale(hit.fetchedAt, now)) return@withContext null
        val guide = hit.asGuide(now, emptyIsGuide = true) ?: return@withContext null
        ResolverFetch(guide, hit.fetchedAt, fromDisk = true)
    }

    private suspend fun pullNow(
      account: XtreamAccount,
      streams: suspend () -> List<XtLiveStream>,
      policy: GuidePolicy,
      mayWrite: suspend () -> Boolean,
      startedAt: Long,
      current: () -> Boolean,
    ): Outcome = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // за время ожидания замка панели guide мог уже обновиться
        val presently = storedCopy(policy)
        if (presently != null && policy.isFresh(presently.fetchedAt, now)) {
            val guide = presently.asGuide(now, emptyIsGuide = true)
            if (guide != null) {
                return@withContext Outcome(
                  ResolverFetch(held(guide, presently.fetchedAt, policy), presently.fetchedAt, fromDisk = true),
                  false,
                )
            }
        }
        // окно хранения — 36 ч от текущего момента
        val build = (now / 1000) + 129600L
        // окно свежести — не короче 36 ч
        val fresh = maxOf(129600L, policy.freshMs / 1000) + now / 1000
        // The fence is taken once before the download, and that same value is passed to staging,
        // to renewLease and to both publish calls.
        val fence = guides.fence(policy.accountKey)
        val built = try {
            // Loading streams happens inside the try, so a failure there is treated like a failed
            // download.
            val tvg = tvgMap(streams())
            // постепенная публикация — только если сохранённого guide ещё нет
            val steps = if (presently != null) null else GuideRepository.Progressive(policy.scope, now / 1000, build, now / 1000, mayWrite)
            // If no stream has an EPG channel id, the result is an empty guide and no HTTP request
            // is made.
            if (tvg.isEmpty()) Built.Empty else download(account, policy, tvg, now / 1000, build, fence, steps)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A storage refusal during loading gives no result and is not marked as a failure, so
            // the retry window is not started.
            if (clearedDuring(e)) return@withContext Outcome(null, false)
            // отвергнутый парсером документ считается пустым guide, прочие ошибки — неудачей
            if (refused(e)) Built.Empty else null
        }
        val finished = System.currentTimeMillis()
        // Example: startedAt 5000 and finished 9000 give 5000, so the guide is stamped with the
        // earlier of the two times.
        val fetchedAt = minOf(startedAt, finished)
        if (built !is Built.Staged) {
            // пустой ответ или неудача: по возможности обходимся сохранённым guide
            if (presently != null && (built != null || policy.isUsableStale(presently.fetchedAt, now))) {
                val stale = presently.asGuide(now, emptyIsGuide = built == null)
                if (stale != null) {
                    if (built == null) return@withContext Outcome(ResolverFetch(stale, presently.fetchedAt, fromDisk = true), true)
                    // NonCancellable lets the renewal finish once started even if the caller is
                    // cancelled. The timestamp moves to fetchedAt only if renewLease reports
                    // success.
                    val renewed = withContext(NonCancellable) { renewLease(this@PanelEpgClient, current, policy, presently, fetchedAt, fence, mayWrite) }
                    val refresh = if (renewed) fetchedAt else presently.fetchedAt
                    return@withContext Outcome(ResolverFetch(stale, refresh, fromDisk = true), false)
                }
            }
            // There is no stored copy to fall back on, so the result is null and the failure is
            // recorded.
            if (built == null) return@withContext Outcome(null, true)
            return@withContext when (
              val published = try {
                  withContext(NonCancellable) {
                      // The empty guide spans from now to now, with freshness ending at `fresh`,
                      // which is at least 129600 seconds after now. Example: a freshMs of 48 hours
                      // gives 172800 seconds, which wins over 129600.
                      publishPanelGuide(current, policy, fence, fetchedAt, now / 1000, now / 1000, fresh, mayWrite)
                  }
              } catch (e: CancellationException) {
                  throw e
              } catch (e: Exception) {
                  // If storing the empty guide fails, whatever copy is stored is returned and the
                  // run counts as a failure.
                  GuideLog.w("empty panel guide not stored: ${e.javaClass.simpleName}")
                  return@withContext Outcome(stored(policy), true)
              }
            ) {
                is Published.Done -> Outcome(ResolverFetch(published.guide, finished), false)
                Published.Superseded -> Outcome(stored(policy), false)
                Published.Refused -> Outcome(null, false)
            }
        }
        // Here built can only be Staged, so its staging is read directly.
        val staging = built.staging
        try {
            when (val published = withContext(NonCancellable) {
                // Publishing runs under NonCancellable so a started publish is not interrupted
                // midway by the caller's cancellation.
                publishStaged(this@PanelEpgClient, current, staging, policy, fetchedAt, now / 1000, now / 1000, build, built, mayWrite)
            }) {
                is Published.Done -> {
                    GuideLog.i("panel guide stored: ${built.summary.count} programmes in ${(finished - now)} ms")
                    Outcome(ResolverFetch(published.guide, finished), false)
                }
                Published.Superseded -> Outcome(stored(policy), false)
                Published.Refused -> Outcome(null, false)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GuideLog.w("panel guide not stored: ${e.javaClass.simpleName}")
            Outcome(stored(policy), true)
        } finally {
            // The staging is discarded in every outcome, including after a successful publish.
            staging.discard()
        }
    }

    /**
     * Скачивает и разбирает документ в staging без публикации. `null` — панель не ответила
     * guide; пустой документ — [Built.Empty].
     */
    private fun download(
      account: XtreamAccount,
      policy: GuidePolicy,
      tvg: Map<String, List<Int>>,
      start: Long,
      end: Long,
      fence: GuideRepository.Fence,
      steps: GuideRepository.Progressive?,
    ): Built? {
        // A base that cannot be parsed as an HTTP URL gives null, which pullNow treats as a failed
        // download.
        val base = account.base.toHttpUrlOrNull() ?: return null
        val url =
          base.newBuilder().addPathSegment("xmltv.php").addQueryParameter("username", account.username)
            .addQueryParameter("password", account.password).build()
        // This is a blocking execute call, run on Dispatchers.IO through pullNow; `use` closes the
        // response on every path.
        return http.newCall(XmltvFeedStream.request(url)).execute().use { response ->
            if (!response.isSuccessful) {
                GuideLog.w("panel guide: HTTP ${response.code}")
                return@use null
            }
            val source = response.body ?: return@use null
            // Progress is reported under the login key, so progress(account) for the same login
            // sees it.
            val progressKey = keyOf(account)
            val stage = guides.stage(policy.accountKey, "PANEL", fence, tvg.size, steps)
            try {
                // Every stream number is mapped to its channel id before parsing, and several
                // numbers can share one id.
                for ((xmltvId, numbers) in tvg) for (number in numbers) stage.map(number, xmltvId)
                val summary = XmltvFeedStream.parse(
                    what = "panel",
                    raw = source.byteStream(),
                    maxWireBytes = maxWireBytes,
                    maxXmlBytes = maxXmlBytes,
                    parse = { xml ->
                        stage.finish(start, XmltvParser.stream(xml, tvg.keys, start, end, stage))
                    },
                    summary = { summary ->
                        "${summary.count} programmes stored for ${tvg.values.sumOf { it.size }} channels"
                    },
                    contentLength = source.contentLength(),
                    progress = { progress -> report(progressKey, progress) },
                )
                // A document with zero matched programmes is handled like an empty one, and its
                // staging is dropped at once.
                if (summary.count == 0) {
                    stage.discard()
                    Built.Empty
                } else {
                    Built.Staged(stage, summary)
                }
            } catch (e: Throwable) {
                // The stage is dropped and the error is rethrown; pullNow then decides whether it
                // was a parser refusal, a storage refusal or a plain failure.
                stage.discard()
                throw e
            }
        }
    }

    /** epg_channel_id → номера потоков с этим id. */
    private fun tvgMap(streams: List<XtLiveStream>): Map<String, List<Int>> {
        // Example: streams (5, "abc "), (7, "abc") and (0, "x") give {"abc": [5, 7]}. Stream id 0
        // and blank ids are skipped, and ids are trimmed.
        val map = HashMap<String, MutableList<Int>>()
        for (s in streams) {
            if (s.streamId == 0) continue
            val id = s.epgChannelId.trim()
            if (id.isEmpty()) continue
            map.getOrPut(id) { ArrayList(1) }.add(s.streamId)
        }
        return map
    }

    /** Документ отвергнут парсером. */
    private fun refused(t: Throwable): Boolean =
      generateSequence(t) { it.cause }.any { it is XmltvParser.Refused }

    /** Хранилище отвергло запись во время загрузки. */
    private fun clearedDuring(t: Throwable): Boolean =
      generateSequence(t) { it.cause }.any { it is GuideRepository.Refused }

    /** Итог загрузки: пустой документ или подготовленный к публикации staging. */
    internal sealed class Built {

        object Empty : Built()

        class Staged(val staging: GuideRepository.Staging, val summary: GuideRepository.Summary) : Built()
    }

    /**
     * In pullNow, Done returns its guide stamped with the finish time, Superseded re-reads the
     * stored copy, and Refused returns null. None of them marks the run as failed.
     */
    internal sealed class Published {

        class Done(val guide: StoredGuide) : Published()

        object Superseded : Published()

        object Refused : Published()
    }

    companion object {

        /**
         * Hashes the UTF-8 password with SHA-256, writes it as lowercase hex and keeps the first
         * 16 hex characters, which is 64 bits. A changed password therefore gives a new login key.
         */
        fun loginFingerprint(account: XtreamAccount): String {
            val d = MessageDigest.getInstance("SHA-256").digest(account.password.toByteArray(Charsets.UTF_8))
            return d.joinToString("") { String.format("%02x", it.toInt() and 0xFF) }.substring(0, 16)
        }

        /**
         * 600000 ms, which is ten minutes.
         */
        const val RETRY_MS = 10 * 60 * 1000L

        /**
         * 268435456 bytes, passed to XmltvFeedStream.parse as maxWireBytes.
         */
        const val MAX_WIRE_BYTES = 256L * 1024 * 1024

        /**
         * 1073741824 bytes, passed to XmltvFeedStream.parse as maxXmlBytes.
         */
        const val MAX_XML_BYTES = 1024L * 1024 * 1024
    }

    /**
     * downloadFailed decides whether pull records or clears the entry in failed for this key.
     */
    private class Outcome(val result: ResolverFetch<StoredGuide>?, val downloadFailed: Boolean)

    /**
     * startedAt is compared with policy.invalidatedSince, and endedAt starts the retry window.
     */
    private class Failure(val startedAt: Long, val endedAt: Long)

    /**
     * startedAt is used to check invalidation of the running pull, and writers collects the
     * mayWrite of every caller that joins it.
     */
    private class Pull(val deferred: Deferred<ResolverFetch<StoredGuide>?>, val startedAt: Long, val writers: CopyOnWriteArrayList<suspend () -> Boolean>)
}
