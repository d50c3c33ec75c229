/*
 * Declares the abstract read and write surface over EPG copies, feeds, stream maps and sync rows,
 * and leaves every query body to an implementation. Members split into suspend functions for
 * coroutine callers and plain functions that block the calling thread until they return. Several
 * pairs take the same arguments and differ only in that, such as sync and syncNow, or putSync and
 * putSyncNow. Copies are identified by a Long copyId, which many members take as their first
 * argument.
 */
package com.solrivia.app.data.catalog.db

/**
 * Reads and writes against the EPG sync, programme, description, stream-map and feed tables.
 */
abstract class GuideDao {

    /**
     * Filters by the same account, origin and scope triple that keys an EpgSyncEntity, plus a list
     * of stream ids and the current instant in epoch seconds.
     */
    abstract suspend fun airing(accountKey: String, origin: String, scope: String, streamIds: List<Int>, nowSec: Long): List<AiringRow>

    abstract suspend fun allCopies(): List<Long>

    abstract suspend fun allFeedCopies(): List<Long>

    abstract fun channelCount(copyId: Long, channelKey: String): Int

    abstract suspend fun copiesOf(accountKey: String): List<Long>

    abstract suspend fun deleteAllFeeds()

    abstract suspend fun deleteAllSync()

    /**
     * Like the other Batch deletes, this takes a row limit and returns an Int count, so repeated
     * calls can clear a large copy in bounded steps.
     */
    abstract fun deleteDescBatch(copyId: Long, limit: Int): Int

    abstract fun deleteEndedBy(copyId: Long, fromSec: Long): Int

    abstract suspend fun deleteFeed(feedKey: String, copyId: Long): Int

    abstract fun deleteFeedChannelBatch(copyId: Long, limit: Int): Int

    abstract fun deleteIncomplete(copyId: Long): Int

    abstract fun deleteMapBatch(copyId: Long, limit: Int): Int

    abstract fun deleteOrphanDescs(copyId: Long): Int

    abstract fun deleteProgramBatch(copyId: Long, limit: Int): Int

    abstract fun deleteSyncNow(accountKey: String, origin: String, copyId: Long): Int

    abstract suspend fun deleteSyncOf(accountKey: String)

    abstract fun descCharsPast(copyId: Long, channelKey: String, offset: Int): Long

    abstract fun endUnresolved(copyId: Long, channelKey: String, stopSec: Long): Int

    abstract suspend fun feed(feedKey: String): EpgFeedEntity?

    abstract suspend fun feedAiring(feedKey: String, copyId: Long, keys: List<String>, nowSec: Long): List<FeedRow>

    abstract suspend fun feedChannelIdsIn(copyId: Long, ids: List<String>): List<String>

    abstract suspend fun feedChannels(copyId: Long, afterOrd: Int, limit: Int): List<EpgFeedChannelEntity>

    /**
     * afterSec and limit bound each read, as in row, so one feed channel can be read in pages
     * instead of all at once.
     */
    abstract suspend fun feedRow(feedKey: String, copyId: Long, channelKey: String, afterSec: Long, limit: Int): List<FeedRow>

    abstract suspend fun feeds(): List<EpgFeedEntity>

    abstract fun incompleteCopies(): List<Long>

    abstract fun insertDescs(rows: List<EpgDescEntity>)

    abstract fun insertFeedChannels(rows: List<EpgFeedChannelEntity>): List<Long>

    abstract fun insertMaps(rows: List<EpgStreamMapEntity>)

    abstract fun insertPrograms(rows: List<EpgProgramEntity>): List<Long>

    abstract fun lastStop(copyId: Long): Long

    /**
     * Unlike lastStop, the result is a nullable Long, so callers must handle an absent value.
     */
    abstract suspend fun lastStopIn(copyId: Long, ids: List<String>): Long?

    abstract fun maxCopyId(): Long

    abstract fun programCount(copyId: Long): Int

    abstract suspend fun programKeysIn(copyId: Long, ids: List<String>): List<String>

    abstract suspend fun putFeed(row: EpgFeedEntity)

    abstract suspend fun putSync(row: EpgSyncEntity)

    abstract fun putSyncNow(row: EpgSyncEntity)

    abstract fun resolvePendingStops(copyId: Long): Int

    abstract suspend fun row(accountKey: String, origin: String, scope: String, streamId: Int, afterSec: Long, limit: Int): List<GuideRow>

    /**
     * The result is nullable, so callers must handle a missing sync row; syncNow is the blocking
     * form with the same arguments.
     */
    abstract suspend fun sync(accountKey: String, origin: String): EpgSyncEntity?

    abstract fun syncNow(accountKey: String, origin: String): EpgSyncEntity?

    /** Advances `fetchedAt` of a sync row without rewriting its copy; returns the matched row count. */
    abstract suspend fun touch(accountKey: String, origin: String, copyId: Long, fetchedAt: Long): Int

    abstract fun trimChannel(copyId: Long, channelKey: String, offset: Int): Int

    abstract fun unreferencedCopies(): List<Long>

    abstract suspend fun withProgramsAfter(accountKey: String, origin: String, scope: String, streamIds: List<Int>, nowSec: Long): List<Int>
}
