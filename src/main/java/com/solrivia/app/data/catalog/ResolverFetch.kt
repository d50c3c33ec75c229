package com.solrivia.app.data.catalog

/**
 * A fetched value together with when it was fetched and whether it was read
 * from disk.
 */
class ResolverFetch<T>(val value: T?, val fetchedAt: Long, val fromDisk: Boolean = false)
