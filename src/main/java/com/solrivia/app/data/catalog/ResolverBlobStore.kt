package com.solrivia.app.data.catalog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disk-backed cache for the resolver's bulk endpoints (`catalog` and
 * `epg`). The already-gzipped payload is persisted so it can be hydrated
 * from disk instead of being downloaded again.
 *
 * Layout: `<root>/<sha256(accountKey)>/<sha256(scope)>.<kind>` holding the
 * raw gzip bytes exactly as the resolver sent them (never re-encoded). The
 * file's modification time serves as its fetch time.
 *
 * Blobs are partitioned per account and scope, so two accounts, or two
 * scopes of one account, never share a cache entry.
 *
 * Writers snapshot [stamp] before their network call; the target account
 * must still be current at that stamp when the new blob is renamed into
 * place. [clearAll] advances the stamp for every account; [remove] advances
 * only that account's stamp.
 *
 * Every operation runs on [Dispatchers.IO]; callers may invoke from any
 * context.
 */
class ResolverBlobStore(private val dir: File) {

    class Cached(val file: File, val fetchedAt: Long)

    enum class Kind(val ext: String) {
        CATALOG("cat.gz"),
        EPG("epg.gz"),
    }

    /** Stamp at which each account was last removed. */
    private val removals = ConcurrentHashMap<String, Long>()
    private val ticks = AtomicLong()
    /** Serialises publishing renames against removals and clears. */
    private val publishLock = Any()
    /**
     * Volatile because isCurrent reads it without the lock when a spool starts.
     */
    @Volatile private var clearedAll = 0L

    fun stamp(): Long = ticks.get()

    private fun isCurrent(accountKey: String, stamp: Long): Boolean =
        (removals[accountKey] ?: 0L) <= stamp && clearedAll <= stamp

    /**
     * Hashing yields a fixed 64-character lowercase hex name whatever characters the key or scope
     * contains.
     */
    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun accountDir(accountKey: String) = File(dir, sha(accountKey))

    private fun fileFor(accountKey: String, scope: String, kind: Kind) =
        File(accountDir(accountKey), "${sha(scope)}.${kind.ext}")

    /** Cached blob for this account+scope+kind, or null when never fetched. */
    suspend fun read(accountKey: String, scope: String, kind: Kind): Cached? =
        withContext(Dispatchers.IO) {
            val f = fileFor(accountKey, scope, kind)
            // Lazily finish a publish interrupted between its two renames
            // (see commit()). Any error simply leaves a miss.
            if (!f.isFile) runCatching {
                val bak = bakOf(f)
                if (bak.isFile) bak.renameTo(f)
            }
            f.takeIf { it.isFile && it.length() > 0 }?.let { Cached(it, it.lastModified()) }
        }

    /** Predecessor-backup sibling used by two-step publish renames. */
    private fun bakOf(target: File) = File(target.parentFile, target.name + ".bak")

    /**
     * Delete only orphan stores: temp files and predecessor-backup files
     * left behind by a process death, aged past [ORPHAN_MS] so a write
     * racing the sweep is never touched. Healthy blobs are kept.
     */
    private fun sweepOrphans(dir: File) {
        val now = System.currentTimeMillis()
        dir.listFiles()?.forEach { f ->
            runCatching {
                when {
                    // Predecessor backups are crash-interrupted rollbacks
                    // (see commit()): restore the backed-up blob in place
                    // when the publish died before its final rename, and
                    // treat it as an orphan only once a current one exists.
                    f.name.endsWith(".bak") -> {
                        val target = File(dir, f.name.removeSuffix(".bak"))
                        when {
                            // A backup without its blob means a publish died between renames, so
                            // it is restored regardless of age. A backup beside a live blob is
                            // deleted only after an hour.
                            !target.isFile -> f.renameTo(target)
                            now - f.lastModified() > ORPHAN_MS -> f.delete()
                        }
                    }
                    f.name.endsWith(".tmp") && now - f.lastModified() > ORPHAN_MS ->
                        f.delete()
                }
            }
        }
    }

    /**
     * Stream a network payload to the store without ever holding it in
     * memory. At most [maxBytes] are written to disk; exceeding the cap, an
     * I/O failure, or never calling [Spool.commit] leaves the previous blob
     * untouched. The spooled result is published only when generation
     * [stamp] is still current for [accountKey]. Publication holds the
     * store-wide lock and keeps any previous file as a renamed `.bak` until
     * the new file is fully in place.
     */
    fun spool(
        accountKey: String,
        scope: String,
        kind: Kind,
        source: InputStream,
        maxBytes: Long,
        stamp: Long = this.stamp(),
    ): Spool {
        val f = fileFor(accountKey, scope, kind)
        // Checked once here: an already-stale spool gets no temp file and only streams bytes
        // through. The lambda re-checks under the lock at commit.
        val current = isCurrent(accountKey, stamp)
        // Opportunistic orphan sweep of the account directory on every
        // spooling write, only while the account is still current.
        if (current) f.parentFile?.takeIf { it.isDirectory }?.let { runCatching { sweepOrphans(it) } }
        return Spool(f, kind, source, maxBytes, current, publishLock) { isCurrent(accountKey, stamp) }
    }

    /** Drop every account's blobs of [kind]. Each account owns its files
     *  directly inside its own directory, so only that kind's extension is
     *  swept. */
    suspend fun deleteAll(kind: Kind) = withContext(Dispatchers.IO) {
        // Held under the publish lock so a concurrent commit cannot recreate
        // a file of this kind mid-scan.
        synchronized(publishLock) {
            runCatching {
                dir.listFiles()?.forEach { acct ->
                    acct.listFiles()?.forEach { f ->
                        if (f.name.endsWith(".${kind.ext}") || f.name.contains(".${kind.ext}.")) f.delete()
                    }
                }
            }
        }
    }

    /** Drop EVERY account's blobs. Advancing [clearedAll] also makes any
     *  already-started spool miss publication, while the same lock keeps
     *  deleteAll's scan and commits from straddling it. */
    suspend fun clearAll() = withContext(Dispatchers.IO) {
        synchronized(publishLock) {
            clearedAll = ticks.incrementAndGet()
            runCatching { dir.listFiles()?.forEach { it.deleteRecursively() } }
        }
    }

    /** Drop one account's blobs and invalidate any still-running spool for
     *  that account; commit() checks [stamp] before creating a final blob. */
    suspend fun remove(accountKey: String) = withContext(Dispatchers.IO) {
        synchronized(publishLock) {
            removals[accountKey] = ticks.incrementAndGet()
            runCatching { accountDir(accountKey).deleteRecursively() }
        }
    }

    /** Tees upstream→temp while serving bytes, so callers parse exactly what
     *  was spooled. [commit] MUST be called for the blob to exist; [discard]
     *  removes the partial temp. Enforces [maxBytes]. */
    class Spool(
        private val target: File,
        private val kind: Kind,
        private val source: InputStream,
        private val maxBytes: Long,
        persist: Boolean = true,
        private val publishLock: Any = Any(),
        private val stillCurrent: () -> Boolean = { true },
    ) : InputStream() {
        // The nanoTime suffix keeps concurrent spools of one target on separate temp files. The
        // ".tmp" ending is what the orphan sweep matches.
        private val tmp = File(target.parentFile, "${target.name}.${System.nanoTime()}.tmp")
        private var out: OutputStream? = if (persist) runCatching {
            target.parentFile?.mkdirs()
            // Any failure opening the temp file leaves the spool uncached.
            FileOutputStream(tmp).buffered(8 * 1024)
        }.getOrNull() else null
        private var total = 0L
        private var done = false
        private val one = ByteArray(1)

        // Only the read methods copy bytes; close() stays inert.
        private fun copy(buf: ByteArray, off: Int, len: Int) {
            val w = out ?: return
            total += len
            // The total is checked before writing, so a chunk that would exceed maxBytes is never
            // written. The temp is deleted, and later reads still hand bytes to the caller without
            // copying them.
            if (total > maxBytes) { abandon(); return }
            try { w.write(buf, off, len) } catch (e: IOException) { abandon() }
        }

        private fun abandon() {
            out?.let { runCatching { it.close() } }
            out = null
            runCatching { tmp.delete() }
        }

        override fun read(): Int = source.read().also {
            if (it >= 0) { one[0] = it.toByte(); copy(one, 0, 1) }
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            source.read(b, off, len).also { if (it > 0) copy(b, off, it) }

        // A consumer that closes this stream, for instance through a wrapping decompressor, cannot
        // close the source or the temp before commit() drains the rest.
        override fun close() { /* deliberately inert; see copy() */ }

        /** Drains any unread remainder (so the blob is always the full body
         *  regardless of how much the consumer chose to read), then atomically
         *  promotes the temp. Returns the cached file, or null when nothing
         *  was written (network drop, oversize). */
        suspend fun commit(): File? = withContext(Dispatchers.IO) {
            // A second commit, or a commit after discard(), returns null without touching disk.
            if (done) return@withContext null
            done = true
            runCatching {
                val scratch = ByteArray(64 * 1024)
                // Gate on `out` so an abandoned copy stops the drain.
                while (out != null && read(scratch, 0, scratch.size) >= 0) Unit
                (out ?: throw java.io.IOException("copy abandoned")).close()
                out = null
                // A source that ended before any byte is never published; read() would treat a
                // zero-length file as a miss anyway.
                if (total == 0L) throw java.io.IOException("empty blob")
                synchronized(publishLock) {
                    if (!stillCurrent()) throw java.io.IOException("account removed")
                    // File.renameTo may fail when the destination already exists on some
                    // platforms, and that failure leads into the backup path below.
                    if (!tmp.renameTo(target)) {
                        // Overwrite without ever deleting the previous blob:
                        // rename it to an explicit predecessor backup (restored
                        // on the next read or sweep if the process dies here),
                        // promote the temp, then drop the backup. A failed
                        // second step restores the backup.
                        val bak = File(target.parentFile, target.name + ".bak")
                        // Clears any stale backup from an earlier publish so the current blob can
                        // be renamed onto that name.
                        bak.delete()
                        // False when there was no predecessor or it could not be moved aside; in
                        // either case there is nothing to restore.
                        val hadExisting = target.isFile && target.renameTo(bak)
                        if (!tmp.renameTo(target)) {
                            if (hadExisting) bak.renameTo(target)
                            throw java.io.IOException("rename failed")
                        }
                        bak.delete()
                    }
                    // Make the newest blob deterministically newest, then keep a
                    // tightly bounded rollback set.
                    val now = System.currentTimeMillis()
                    // The temp file's mtime is its last write time. Resetting it makes fetchedAt
                    // the publish time and sorts this blob ahead of its siblings.
                    target.setLastModified(now)
                    // Only published blobs of this kind are ranked, because temp and backup names
                    // end in ".tmp" or ".bak". Only the newest sibling at index 0 survives, so
                    // with SIBLING_KEEP = 2 the target plus one peer remain. That peer is also
                    // dropped once it is older than four days.
                    target.parentFile?.listFiles()
                        ?.filter { it != target && it.name.endsWith(".${kind.ext}") }
                        ?.sortedByDescending { it.lastModified() }
                        ?.forEachIndexed { i, f ->
                            // The target itself counts toward SIBLING_KEEP.
                            if (i >= SIBLING_KEEP - 1 || now - f.lastModified() > SIBLING_PRUNE_MS) runCatching { f.delete() }
                        }
                }
                target
            }.getOrElse { abandon(); null }
        }

        /** Abandon the copy without removing the existing committed blob. */
        fun discard() { done = true; abandon() }
    }

    /**
     * MAX_BLOB_BYTES is 33,554,432 bytes, ORPHAN_MS is one hour, and SIBLING_PRUNE_MS is four
     * days.
     */
    companion object {
        /** Upper bound for a cached bulk blob, in bytes. */
        const val MAX_BLOB_BYTES = 32L * 1024 * 1024
        /** Never sweep temp files younger than this (a write is in flight). */
        const val ORPHAN_MS = 60 * 60_000L
        /** Number of most-recent blobs retained per kind in the current
         *  account's directory (the active scope + one rollback peer). */
        const val SIBLING_KEEP = 2
        /** Older sibling blobs are rollback copies only until they are this
         *  old; unused scopes must not keep a blob forever. */
        const val SIBLING_PRUNE_MS = 4 * 24 * 60 * 60_000L
    }
}
