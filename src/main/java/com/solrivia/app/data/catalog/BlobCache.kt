package com.solrivia.app.data.catalog

import java.io.InputStream

/**
 * 디스크 blob 캐시의 타이밍 정책(fresh/stale-max)과 blob 읽기·쓰기 접근.
 *
 * [accountKey]/[scope] 는 외부에서 주입 — "어느 blob 을 읽을지"는 호출 측이 정한다.
 */
class BlobCache(
    val store: ResolverBlobStore,
    val accountKey: String,
    val scope: String,
    freshMs: Long = DEFAULT_FRESH_MS,
    val staleMaxMs: Long = DEFAULT_STALE_MAX_MS,
    val maxBytes: Long = 32L * 1024 * 1024,
    private val freshMsNow: () -> Long = { freshMs },
    private val invalidatedAt: () -> Long = { 0L },
) {
    /** 생성 시 한 번 읽어 고정 — [spool] 이 이 값으로 쓴다. */
    val stamp: Long = store.stamp()

    // Re-read on every access, so isFresh and isUsableStale follow changes in freshMsNow.
    val freshMs: Long get() = freshMsNow()

    /** 무효화 시점 이후에 fetch 됐고 fresh 윈도우 안에 있는 경우. */
    fun isFresh(fetchedAt: Long, now: Long): Boolean =
        fetchedAt >= invalidatedAt() && now - fetchedAt in 0 until freshMs

    // Strictly after t; with the default invalidatedAt of 0 this is false for any t >= 0.
    fun invalidatedSince(t: Long): Boolean = invalidatedAt() > t

    /** stale 폴백으로 쓸 수 있는지 — staleMaxMs 와 freshMs 의 두 배 중 큰 쪽까지 허용. */
    fun isUsableStale(fetchedAt: Long, now: Long): Boolean =
        now - fetchedAt <= maxOf(staleMaxMs, freshMs * 2)

    suspend fun read(kind: ResolverBlobStore.Kind): ResolverBlobStore.Cached? =
        store.read(accountKey, scope, kind)

    fun spool(
        kind: ResolverBlobStore.Kind,
        source: InputStream,
    ): ResolverBlobStore.Spool = store.spool(accountKey, scope, kind, source, maxBytes, stamp)

    // With defaults, isUsableStale allows max(72h, 2 × 24h) = 72h; with freshMs at 48h it would be
    // 96h.
    companion object {
        /** 24시간 — fresh 윈도우. */
        const val DEFAULT_FRESH_MS: Long = 24L * 60 * 60 * 1000
        /** 72시간 — stale-max. */
        const val DEFAULT_STALE_MAX_MS: Long = 72L * 60 * 60 * 1000
    }
}
