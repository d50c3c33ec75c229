package com.solrivia.app.data.live

import java.util.LinkedHashMap

/**
 * Keeps at most [max] sources, keyed by [K] in insertion order. A cached source is reused only while
 * its [meta] is equal to the requested one; otherwise it is replaced. When full, the oldest entries
 * are evicted first.
 */
class BoundedSourceCache<K : Any, M : Any, S : Any>(private val max: Int) {
    private class Entry<M, S>(val meta: M, val source: S)

    private val entries: MutableMap<K, Entry<M, S>> = LinkedHashMap()

    fun getOrCreate(key: K, meta: M, create: () -> S): S = synchronized(entries) {
        entries[key]?.takeIf { it.meta == meta }?.let { return it.source }
        /**
         * Removing first moves the re-insert to the end of insertion order, since overwriting
         * keeps a key's old position.
         */
        entries.remove(key)
        while (entries.size >= max) {
            val oldest = entries.keys.firstOrNull() ?: break
            entries.remove(oldest)
        }
        /**
         * create() runs under the lock; if it throws, nothing stays cached for key.
         */
        create().also { entries[key] = Entry(meta, it) }
    }

    fun remove(key: K) {
        synchronized(entries) { entries.remove(key) }
    }

    fun clear() = synchronized(entries) { entries.clear() }
    val size: Int get() = synchronized(entries) { entries.size }
}
