/*
 * Stores and queries a program guide in SQLite through Room. The guide covers schedules
 * (epg_program), their descriptions (epg_desc), links from streams to channels (epg_stream_map),
 * per-account sync records (epg_sync), and named feeds with their channel lists (epg_feed,
 * epg_feed_channel). Every data row carries a copyId, and a copy stays reachable only while an
 * epg_sync or epg_feed row names it; unreferencedCopies lists the others for the batch deletes to
 * purge. Reads go from a sync or feed row to that copy's programs, pulling a description only when
 * the program's hasDesc flag is set. Programs stored with stopSec 0 are filled in later by
 * resolvePendingStops (next start, or -1) and endUnresolved. Blocking and suspending methods share
 * one RoomDatabase: writes run read-write inside a transaction, and reads run read-only without
 * one.
 */
package com.solrivia.app.data.catalog.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements the abstract GuideDao with one prepared SQLite statement per call. Every statement is
 * closed in a finally block, so a failed bind, step or column lookup does not leave it open.
 * Placeholder indexes are 1-based when binding and result columns are 0-based when reading.
 */
@Suppress("UNCHECKED_CAST")
public class GuideDao_Impl(
  __db: RoomDatabase,
) : GuideDao() {
  /**
   * The database every method runs against; performBlocking and performSuspending lend a
   * connection from it for the length of one lambda.
   */
  private val __db: RoomDatabase

  /**
   * The insert adapters are built once in init and reused by every call. Each supplies its SQL and
   * binds one entity per row; list inserts step the statement once per element inside the calling
   * method's transaction.
   */
  private val __insertAdapterOfEpgProgramEntity: EntityInsertAdapter<EpgProgramEntity>

  private val __insertAdapterOfEpgDescEntity: EntityInsertAdapter<EpgDescEntity>

  private val __insertAdapterOfEpgStreamMapEntity: EntityInsertAdapter<EpgStreamMapEntity>

  private val __insertAdapterOfEpgSyncEntity: EntityInsertAdapter<EpgSyncEntity>

  private val __insertAdapterOfEpgFeedChannelEntity: EntityInsertAdapter<EpgFeedChannelEntity>

  private val __insertAdapterOfEpgFeedEntity: EntityInsertAdapter<EpgFeedEntity>
  /**
   * Only assignments happen here, so creating the object touches no database until a method runs.
   */
  init {
    this.__db = __db
    // With OR IGNORE, a row that collides with an existing primary key or unique constraint is
    // skipped, and the stored row keeps its old values.
    this.__insertAdapterOfEpgProgramEntity = object : EntityInsertAdapter<EpgProgramEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `epg_program` (`copyId`,`channelKey`,`startSec`,`stopSec`,`title`,`hasDesc`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpgProgramEntity) {
        statement.bindLong(1, entity.copyId)
        statement.bindText(2, entity.channelKey)
        statement.bindLong(3, entity.startSec)
        statement.bindLong(4, entity.stopSec)
        statement.bindText(5, entity.title)
        // hasDesc is stored as 1 or 0. feedRow and row use the column directly as a LEFT JOIN
        // condition, so a program stored with 0 never picks up a description, even if a matching
        // epg_desc row exists.
        val _tmp: Int = if (entity.hasDesc) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
    // A description is tied to its program only by the triple (copyId, channelKey, startSec), the
    // same triple that the LEFT JOINs and deleteOrphanDescs match on. A duplicate is skipped as
    // with programs.
    this.__insertAdapterOfEpgDescEntity = object : EntityInsertAdapter<EpgDescEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `epg_desc` (`copyId`,`channelKey`,`startSec`,`text`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpgDescEntity) {
        statement.bindLong(1, entity.copyId)
        statement.bindText(2, entity.channelKey)
        statement.bindLong(3, entity.startSec)
        statement.bindText(4, entity.text)
      }
    }
    // Links a stream to a channel key within one copy; row, airing and withProgramsAfter join
    // through this table.
    this.__insertAdapterOfEpgStreamMapEntity = object : EntityInsertAdapter<EpgStreamMapEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `epg_stream_map` (`copyId`,`streamId`,`channelKey`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpgStreamMapEntity) {
        statement.bindLong(1, entity.copyId)
        // streamId is an Int widened to Long for binding; the readers narrow it back with toInt.
        statement.bindLong(2, entity.streamId.toLong())
        statement.bindText(3, entity.channelKey)
      }
    }
    // With OR REPLACE, a sync row that collides on its key replaces the old one whole, so putSync
    // and putSyncNow behave as upserts. The old row's copyId goes with it, and that copy becomes
    // unreferenced unless another sync or feed row still names it.
    this.__insertAdapterOfEpgSyncEntity = object : EntityInsertAdapter<EpgSyncEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `epg_sync` (`accountKey`,`origin`,`scope`,`copyId`,`fetchedAt`,`atSec`,`fromSec`,`windowToSec`,`lastStopSec`,`programCount`,`complete`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpgSyncEntity) {
        statement.bindText(1, entity.accountKey)
        statement.bindText(2, entity.origin)
        statement.bindText(3, entity.scope)
        statement.bindLong(4, entity.copyId)
        statement.bindLong(5, entity.fetchedAt)
        statement.bindLong(6, entity.atSec)
        statement.bindLong(7, entity.fromSec)
        statement.bindLong(8, entity.windowToSec)
        statement.bindLong(9, entity.lastStopSec)
        statement.bindLong(10, entity.programCount.toLong())
        // complete is stored as 1 or 0; incompleteCopies and deleteIncomplete select rows with
        // complete = 0.
        val _tmp: Int = if (entity.complete) 1 else 0
        statement.bindLong(11, _tmp.toLong())
      }
    }
    // ord gives each feed channel its position within the copy; feedChannels pages on it.
    this.__insertAdapterOfEpgFeedChannelEntity = object : EntityInsertAdapter<EpgFeedChannelEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `epg_feed_channel` (`copyId`,`channelId`,`displayName`,`ord`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpgFeedChannelEntity) {
        statement.bindLong(1, entity.copyId)
        statement.bindText(2, entity.channelId)
        statement.bindText(3, entity.displayName)
        statement.bindLong(4, entity.ord.toLong())
      }
    }
    // Feeds are also upserted with OR REPLACE. Pointing a feed at a new copyId drops this row's
    // reference to the old copy in the same way as for sync rows.
    this.__insertAdapterOfEpgFeedEntity = object : EntityInsertAdapter<EpgFeedEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `epg_feed` (`feedKey`,`copyId`,`fetchedAt`,`windowToSec`,`programCount`,`channelCount`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpgFeedEntity) {
        statement.bindText(1, entity.feedKey)
        statement.bindLong(2, entity.copyId)
        statement.bindLong(3, entity.fetchedAt)
        statement.bindLong(4, entity.windowToSec)
        statement.bindLong(5, entity.programCount.toLong())
        statement.bindLong(6, entity.channelCount.toLong())
      }
    }
  }

  /**
   * Inserts every row in one write transaction and returns one id per input row, in input order.
   */
  public override fun insertPrograms(rows: List<EpgProgramEntity>): List<Long> = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfEpgProgramEntity.insertAndReturnIdsList(_connection, rows)
  }

  /**
   * Returns nothing, so the caller cannot tell which descriptions were skipped as duplicates.
   */
  public override fun insertDescs(rows: List<EpgDescEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfEpgDescEntity.insert(_connection, rows)
  }

  public override fun insertMaps(rows: List<EpgStreamMapEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfEpgStreamMapEntity.insert(_connection, rows)
  }

  /**
   * Blocking twin of putSync; both go through the same OR REPLACE adapter and transaction
   * settings.
   */
  public override fun putSyncNow(row: EpgSyncEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfEpgSyncEntity.insert(_connection, row)
  }

  /**
   * Same insert-and-return-ids path as insertPrograms, for feed channel rows.
   */
  public override fun insertFeedChannels(rows: List<EpgFeedChannelEntity>): List<Long> = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfEpgFeedChannelEntity.insertAndReturnIdsList(_connection, rows)
  }

  /**
   * Suspending upsert of one feed row inside a write transaction.
   */
  public override suspend fun putFeed(row: EpgFeedEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEpgFeedEntity.insert(_connection, row)
  }

  public override suspend fun putSync(row: EpgSyncEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEpgSyncEntity.insert(_connection, row)
  }

  /**
   * Totals the characters of description text for one channel that start after a pivot program.
   * The pivot is the channel's program at position offset (0-based) in startSec order. Example:
   * programs start at 100, 200, 300 and 400 with descriptions of 10, 20, 30 and 40 characters,
   * offset 1: the pivot is 200, so the result is 30 + 40 = 70. If offset is at or past the program
   * count, the subquery is NULL, no row compares true, and COALESCE gives 0.
   */
  public override fun descCharsPast(
    copyId: Long,
    channelKey: String,
    offset: Int,
  ): Long = performBlocking(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COALESCE(SUM(length(text)), 0) FROM epg_desc WHERE copyId = ? AND channelKey = ? AND startSec > (SELECT startSec FROM epg_program WHERE copyId = ? AND channelKey = ? ORDER BY startSec LIMIT 1 OFFSET ?)")
    // copyId and channelKey are each bound twice, at 1 and 3 and at 2 and 4, because the outer
    // query and the subquery have their own placeholders.
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 2
      _stmt.bindText(_argIndex, channelKey)
      _argIndex = 3
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 4
      _stmt.bindText(_argIndex, channelKey)
      _argIndex = 5
      _stmt.bindLong(_argIndex, offset.toLong())
      // An aggregate without GROUP BY returns one row, and COALESCE turns an empty sum into 0, so
      // the step yields a number here.
      if (_stmt.step()) {
        val _result: Long
        if (_stmt.isNull(0)) {
          _result = 0L
        } else {
          _result = _stmt.getLong(0)
        }
        _result
      } else {
        0L
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Counts all programs of one copy; the SQLite Long is narrowed with toInt.
   */
  public override fun programCount(copyId: Long): Int = performBlocking(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM epg_program WHERE copyId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      if (_stmt.step()) {
        val _result: Int
        // COUNT(*) is never NULL, so no null check is made, unlike the COALESCE queries.
        _result = _stmt.getLong(0).toInt()
        _result
      } else {
        0
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same count, limited to one channel of the copy.
   */
  public override fun channelCount(copyId: Long, channelKey: String): Int = performBlocking(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM epg_program WHERE copyId = ? AND channelKey = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 2
      _stmt.bindText(_argIndex, channelKey)
      if (_stmt.step()) {
        val _result: Int
        _result = _stmt.getLong(0).toInt()
        _result
      } else {
        0
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the latest stopSec across the copy, or 0 when it has no programs. The markers 0 and -1
   * count as values too, so a copy holding only -1 stops yields -1.
   */
  public override fun lastStop(copyId: Long): Long = performBlocking(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COALESCE(MAX(stopSec), 0) FROM epg_program WHERE copyId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      if (_stmt.step()) {
        val _result: Long
        if (_stmt.isNull(0)) {
          _result = 0L
        } else {
          _result = _stmt.getLong(0)
        }
        _result
      } else {
        0L
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns each copyId found in any of the four data tables but named by no epg_sync or epg_feed
   * row. The UNIONs remove duplicates, so a copy with rows in all four tables still appears once,
   * in no defined order. These ids are what the four batch delete methods, which take a copyId,
   * can purge.
   */
  public override fun unreferencedCopies(): List<Long> = performBlocking(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT copyId FROM epg_stream_map WHERE copyId NOT IN (SELECT copyId FROM epg_sync UNION SELECT copyId FROM epg_feed) UNION SELECT copyId FROM epg_program WHERE copyId NOT IN (SELECT copyId FROM epg_sync UNION SELECT copyId FROM epg_feed) UNION SELECT copyId FROM epg_desc WHERE copyId NOT IN (SELECT copyId FROM epg_sync UNION SELECT copyId FROM epg_feed) UNION SELECT copyId FROM epg_feed_channel WHERE copyId NOT IN (SELECT copyId FROM epg_sync UNION SELECT copyId FROM epg_feed)")
    try {
      val _result: MutableList<Long> = mutableListOf()
      // Reads the ids one by one until step reports no more rows; an empty result gives an empty
      // list.
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Blocking lookup of the sync row for an account and origin. Only the first row is read if
   * several match, and null means none matched. The query and decoding match sync.
   */
  public override fun syncNow(accountKey: String, origin: String): EpgSyncEntity? = performBlocking(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM epg_sync WHERE accountKey = ? AND origin = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, origin)
      // Columns are looked up by name because SELECT * returns them in table order. A missing
      // column throws here, before any row is read.
      val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
      val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
      val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
      val _columnIndexOfAtSec: Int = getColumnIndexOrThrow(_stmt, "atSec")
      val _columnIndexOfFromSec: Int = getColumnIndexOrThrow(_stmt, "fromSec")
      val _columnIndexOfWindowToSec: Int = getColumnIndexOrThrow(_stmt, "windowToSec")
      val _columnIndexOfLastStopSec: Int = getColumnIndexOrThrow(_stmt, "lastStopSec")
      val _columnIndexOfProgramCount: Int = getColumnIndexOrThrow(_stmt, "programCount")
      val _columnIndexOfComplete: Int = getColumnIndexOrThrow(_stmt, "complete")
      val _result: EpgSyncEntity?
      if (_stmt.step()) {
        val _tmpAccountKey: String
        _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
        val _tmpOrigin: String
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpCopyId: Long
        _tmpCopyId = _stmt.getLong(_columnIndexOfCopyId)
        val _tmpFetchedAt: Long
        _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
        val _tmpAtSec: Long
        _tmpAtSec = _stmt.getLong(_columnIndexOfAtSec)
        val _tmpFromSec: Long
        _tmpFromSec = _stmt.getLong(_columnIndexOfFromSec)
        val _tmpWindowToSec: Long
        _tmpWindowToSec = _stmt.getLong(_columnIndexOfWindowToSec)
        val _tmpLastStopSec: Long
        _tmpLastStopSec = _stmt.getLong(_columnIndexOfLastStopSec)
        val _tmpProgramCount: Int
        _tmpProgramCount = _stmt.getLong(_columnIndexOfProgramCount).toInt()
        val _tmpComplete: Boolean
        val _tmp: Int
        // complete decodes as nonzero, so any stored integer other than 0 reads as true.
        _tmp = _stmt.getLong(_columnIndexOfComplete).toInt()
        _tmpComplete = _tmp != 0
        _result = EpgSyncEntity(_tmpAccountKey,_tmpOrigin,_tmpScope,_tmpCopyId,_tmpFetchedAt,_tmpAtSec,_tmpFromSec,_tmpWindowToSec,_tmpLastStopSec,_tmpProgramCount,_tmpComplete)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists the copy ids of sync rows still marked incomplete; a copy appears once per such row.
   */
  public override fun incompleteCopies(): List<Long> = performBlocking(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT copyId FROM epg_sync WHERE complete = 0")
    try {
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the largest copyId named by any sync or feed row, or 0 when both tables are empty.
   * Example: a sync maximum of 7 and no feeds gives max(7, 0) = 7. The two-argument max is
   * SQLite's scalar form, not the aggregate. Copies that exist only in data tables are not
   * considered.
   */
  public override fun maxCopyId(): Long = performBlocking(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT max(COALESCE((SELECT MAX(copyId) FROM epg_sync), 0), COALESCE((SELECT MAX(copyId) FROM epg_feed), 0))")
    try {
      if (_stmt.step()) {
        val _result: Long
        if (_stmt.isNull(0)) {
          _result = 0L
        } else {
          _result = _stmt.getLong(0)
        }
        _result
      } else {
        0L
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns one feed by key, or null when none exists.
   */
  public override suspend fun feed(feedKey: String): EpgFeedEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM epg_feed WHERE feedKey = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, feedKey)
      val _columnIndexOfFeedKey: Int = getColumnIndexOrThrow(_stmt, "feedKey")
      val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
      val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
      val _columnIndexOfWindowToSec: Int = getColumnIndexOrThrow(_stmt, "windowToSec")
      val _columnIndexOfProgramCount: Int = getColumnIndexOrThrow(_stmt, "programCount")
      val _columnIndexOfChannelCount: Int = getColumnIndexOrThrow(_stmt, "channelCount")
      // Stays null when no row matches; at most one row is read.
      val _result: EpgFeedEntity?
      if (_stmt.step()) {
        val _tmpFeedKey: String
        _tmpFeedKey = _stmt.getText(_columnIndexOfFeedKey)
        val _tmpCopyId: Long
        _tmpCopyId = _stmt.getLong(_columnIndexOfCopyId)
        val _tmpFetchedAt: Long
        _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
        val _tmpWindowToSec: Long
        _tmpWindowToSec = _stmt.getLong(_columnIndexOfWindowToSec)
        val _tmpProgramCount: Int
        _tmpProgramCount = _stmt.getLong(_columnIndexOfProgramCount).toInt()
        val _tmpChannelCount: Int
        _tmpChannelCount = _stmt.getLong(_columnIndexOfChannelCount).toInt()
        _result = EpgFeedEntity(_tmpFeedKey,_tmpCopyId,_tmpFetchedAt,_tmpWindowToSec,_tmpProgramCount,_tmpChannelCount)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns every feed row, in no defined order.
   */
  public override suspend fun feeds(): List<EpgFeedEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM epg_feed")
    try {
      val _columnIndexOfFeedKey: Int = getColumnIndexOrThrow(_stmt, "feedKey")
      val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
      val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
      val _columnIndexOfWindowToSec: Int = getColumnIndexOrThrow(_stmt, "windowToSec")
      val _columnIndexOfProgramCount: Int = getColumnIndexOrThrow(_stmt, "programCount")
      val _columnIndexOfChannelCount: Int = getColumnIndexOrThrow(_stmt, "channelCount")
      val _result: MutableList<EpgFeedEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: EpgFeedEntity
        val _tmpFeedKey: String
        _tmpFeedKey = _stmt.getText(_columnIndexOfFeedKey)
        val _tmpCopyId: Long
        _tmpCopyId = _stmt.getLong(_columnIndexOfCopyId)
        val _tmpFetchedAt: Long
        _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
        val _tmpWindowToSec: Long
        _tmpWindowToSec = _stmt.getLong(_columnIndexOfWindowToSec)
        val _tmpProgramCount: Int
        _tmpProgramCount = _stmt.getLong(_columnIndexOfProgramCount).toInt()
        val _tmpChannelCount: Int
        _tmpChannelCount = _stmt.getLong(_columnIndexOfChannelCount).toInt()
        _item = EpgFeedEntity(_tmpFeedKey,_tmpCopyId,_tmpFetchedAt,_tmpWindowToSec,_tmpProgramCount,_tmpChannelCount)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists the copy ids named by feeds; allCopies lists the ones named by sync rows.
   */
  public override suspend fun allFeedCopies(): List<Long> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT copyId FROM epg_feed")
    try {
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Pages a feed's channels by ord (keyset paging): rows with ord above afterOrd, in ascending
   * order, at most limit of them. Example: ords 0 to 9, afterOrd 4 and limit 3 give 5, 6 and 7,
   * and the next call passes 7. In SQLite a negative limit means no limit.
   */
  public override suspend fun feedChannels(
    copyId: Long,
    afterOrd: Int,
    limit: Int,
  ): List<EpgFeedChannelEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM epg_feed_channel WHERE copyId = ? AND ord > ? ORDER BY ord LIMIT ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, afterOrd.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, limit.toLong())
      val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
      val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfOrd: Int = getColumnIndexOrThrow(_stmt, "ord")
      val _result: MutableList<EpgFeedChannelEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: EpgFeedChannelEntity
        val _tmpCopyId: Long
        _tmpCopyId = _stmt.getLong(_columnIndexOfCopyId)
        val _tmpChannelId: String
        _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpOrd: Int
        _tmpOrd = _stmt.getLong(_columnIndexOfOrd).toInt()
        _item = EpgFeedChannelEntity(_tmpCopyId,_tmpChannelId,_tmpDisplayName,_tmpOrd)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns which of ids exist as channels in this copy's feed channel list. The SQL is built
   * before a connection is taken, with one placeholder per id, so the statement text varies with
   * ids.size.
   */
  public override suspend fun feedChannelIdsIn(copyId: Long, ids: List<String>): List<String> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT channelId FROM epg_feed_channel WHERE copyId = ? AND channelId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // copyId takes index 1, and the ids follow from index 2 in list order.
        _stmt.bindLong(_argIndex, copyId)
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<String> = mutableListOf()
        // Each matching table row appears once however often its id repeats in ids, because IN
        // tests membership.
        while (_stmt.step()) {
          val _item_1: String
          _item_1 = _stmt.getText(0)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns which of ids have at least one program in the copy; DISTINCT collapses a channel's
   * many programs into one row.
   */
  public override suspend fun programKeysIn(copyId: Long, ids: List<String>): List<String> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT DISTINCT channelKey FROM epg_program WHERE copyId = ? AND channelKey IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, copyId)
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: String
          _item_1 = _stmt.getText(0)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the latest stopSec among the listed channels of the copy, or 0 when none of them has
   * programs.
   */
  public override suspend fun lastStopIn(copyId: Long, ids: List<String>): Long {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COALESCE(MAX(stopSec), 0) FROM epg_program WHERE copyId = ? AND channelKey IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, copyId)
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // With COALESCE, the single aggregate row is never NULL, so the 0 fallbacks are not
        // reached for a valid query.
        if (_stmt.step()) {
          val _result: Long
          if (_stmt.isNull(0)) {
            _result = 0L
          } else {
            _result = _stmt.getLong(0)
          }
          _result
        } else {
          0L
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one page of a feed channel's schedule: programs of channelKey in the copy named by the
   * feed row, with stopSec after afterSec, earliest first, at most limit rows. Because both
   * f.feedKey and f.copyId must match, the result is empty once the feed points at another copy.
   * Example: with afterSec 1000, a program from 900 to 1100 is kept as still running, and one
   * ending exactly at 1000 is dropped.
   */
  public override suspend fun feedRow(
    feedKey: String,
    copyId: Long,
    channelKey: String,
    afterSec: Long,
    limit: Int,
  ): List<FeedRow> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT p.channelKey AS channelKey, p.startSec AS startSec, p.stopSec AS stopSec, p.title AS title, d.text AS description FROM epg_feed f JOIN epg_program p ON p.copyId = f.copyId AND p.channelKey = ? LEFT JOIN epg_desc d ON p.hasDesc AND d.copyId = p.copyId AND d.channelKey = p.channelKey AND d.startSec = p.startSec WHERE f.feedKey = ? AND f.copyId = ? AND p.stopSec > ? ORDER BY p.startSec LIMIT ?")
    try {
      // channelKey is bound first because its placeholder sits in the JOIN clause, which comes
      // before the WHERE placeholders in the SQL text.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, channelKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, feedKey)
      _argIndex = 3
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 4
      _stmt.bindLong(_argIndex, afterSec)
      _argIndex = 5
      _stmt.bindLong(_argIndex, limit.toLong())
      val _result: MutableList<FeedRow> = mutableListOf()
      // Columns are read by position, in the order of the SELECT aliases.
      while (_stmt.step()) {
        val _item: FeedRow
        val _tmpChannelKey: String
        _tmpChannelKey = _stmt.getText(0)
        val _tmpStartSec: Long
        _tmpStartSec = _stmt.getLong(1)
        val _tmpStopSec: Long
        _tmpStopSec = _stmt.getLong(2)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(3)
        // description is null both when hasDesc is 0 and when hasDesc is set but no epg_desc row
        // has the program's channel and start.
        val _tmpDescription: String?
        if (_stmt.isNull(4)) {
          _tmpDescription = null
        } else {
          _tmpDescription = _stmt.getText(4)
        }
        _item = FeedRow(_tmpChannelKey,_tmpStartSec,_tmpStopSec,_tmpTitle,_tmpDescription)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the programs on air at nowSec (startSec <= nowSec < stopSec) for several channels of a
   * feed's copy. Rows are sorted by channel, then start, so overlapping programs of one channel
   * come in start order. description is always NULL here.
   */
  public override suspend fun feedAiring(
    feedKey: String,
    copyId: Long,
    keys: List<String>,
    nowSec: Long,
  ): List<FeedRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT p.channelKey AS channelKey, p.startSec AS startSec, p.stopSec AS stopSec, p.title AS title, NULL AS description FROM epg_feed f JOIN epg_program p ON p.copyId = f.copyId WHERE f.feedKey = ? AND f.copyId = ? AND p.channelKey IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND p.startSec <= ?")
    _stringBuilder.append(" AND p.stopSec > ?")
    _stringBuilder.append(" ORDER BY p.channelKey, p.startSec")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, feedKey)
        _argIndex = 2
        _stmt.bindLong(_argIndex, copyId)
        _argIndex = 3
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // After n keys at indexes 3 to n+2, the two nowSec placeholders are n+3 and n+4. Example:
        // two keys bind at 3 and 4, and nowSec at 5 and 6.
        _argIndex = 3 + _inputSize
        _stmt.bindLong(_argIndex, nowSec)
        _argIndex = 4 + _inputSize
        _stmt.bindLong(_argIndex, nowSec)
        val _result: MutableList<FeedRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: FeedRow
          val _tmpChannelKey: String
          _tmpChannelKey = _stmt.getText(0)
          val _tmpStartSec: Long
          _tmpStartSec = _stmt.getLong(1)
          val _tmpStopSec: Long
          _tmpStopSec = _stmt.getLong(2)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(3)
          val _tmpDescription: String?
          if (_stmt.isNull(4)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(4)
          }
          _item_1 = FeedRow(_tmpChannelKey,_tmpStartSec,_tmpStopSec,_tmpTitle,_tmpDescription)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Suspending twin of syncNow, with the same query, the same first-row rule and the same
   * decoding.
   */
  public override suspend fun sync(accountKey: String, origin: String): EpgSyncEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM epg_sync WHERE accountKey = ? AND origin = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, origin)
      val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
      val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
      val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
      val _columnIndexOfCopyId: Int = getColumnIndexOrThrow(_stmt, "copyId")
      val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
      val _columnIndexOfAtSec: Int = getColumnIndexOrThrow(_stmt, "atSec")
      val _columnIndexOfFromSec: Int = getColumnIndexOrThrow(_stmt, "fromSec")
      val _columnIndexOfWindowToSec: Int = getColumnIndexOrThrow(_stmt, "windowToSec")
      val _columnIndexOfLastStopSec: Int = getColumnIndexOrThrow(_stmt, "lastStopSec")
      val _columnIndexOfProgramCount: Int = getColumnIndexOrThrow(_stmt, "programCount")
      val _columnIndexOfComplete: Int = getColumnIndexOrThrow(_stmt, "complete")
      val _result: EpgSyncEntity?
      if (_stmt.step()) {
        val _tmpAccountKey: String
        _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
        val _tmpOrigin: String
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
        val _tmpScope: String
        _tmpScope = _stmt.getText(_columnIndexOfScope)
        val _tmpCopyId: Long
        _tmpCopyId = _stmt.getLong(_columnIndexOfCopyId)
        val _tmpFetchedAt: Long
        _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
        val _tmpAtSec: Long
        _tmpAtSec = _stmt.getLong(_columnIndexOfAtSec)
        val _tmpFromSec: Long
        _tmpFromSec = _stmt.getLong(_columnIndexOfFromSec)
        val _tmpWindowToSec: Long
        _tmpWindowToSec = _stmt.getLong(_columnIndexOfWindowToSec)
        val _tmpLastStopSec: Long
        _tmpLastStopSec = _stmt.getLong(_columnIndexOfLastStopSec)
        val _tmpProgramCount: Int
        _tmpProgramCount = _stmt.getLong(_columnIndexOfProgramCount).toInt()
        val _tmpComplete: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfComplete).toInt()
        _tmpComplete = _tmp != 0
        _result = EpgSyncEntity(_tmpAccountKey,_tmpOrigin,_tmpScope,_tmpCopyId,_tmpFetchedAt,_tmpAtSec,_tmpFromSec,_tmpWindowToSec,_tmpLastStopSec,_tmpProgramCount,_tmpComplete)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists the copy ids of every sync row of one account.
   */
  public override suspend fun copiesOf(accountKey: String): List<Long> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT copyId FROM epg_sync WHERE accountKey = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountKey)
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists the copy ids of every sync row.
   */
  public override suspend fun allCopies(): List<Long> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT copyId FROM epg_sync")
    try {
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns one page of a stream's schedule. The account, origin and scope pick a sync row and its
   * copy, epg_stream_map turns streamId into that copy's channelKey, and programs ending after
   * afterSec come earliest first, at most limit rows. A stream mapped to several channel keys in
   * one copy gets the programs of all of them, mixed in start order.
   */
  public override suspend fun row(
    accountKey: String,
    origin: String,
    scope: String,
    streamId: Int,
    afterSec: Long,
    limit: Int,
  ): List<GuideRow> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT m.streamId AS streamId, p.startSec AS startSec, p.stopSec AS stopSec, p.title AS title, d.text AS description FROM epg_sync s JOIN epg_stream_map m ON m.copyId = s.copyId AND m.streamId = ? JOIN epg_program p ON p.copyId = s.copyId AND p.channelKey = m.channelKey LEFT JOIN epg_desc d ON p.hasDesc AND d.copyId = p.copyId AND d.channelKey = p.channelKey AND d.startSec = p.startSec WHERE s.accountKey = ? AND s.origin = ? AND s.scope = ? AND p.stopSec > ? ORDER BY p.startSec LIMIT ?")
    try {
      // streamId is bound first because its placeholder is in the JOIN clause, ahead of the WHERE
      // placeholders.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, streamId.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, accountKey)
      _argIndex = 3
      _stmt.bindText(_argIndex, origin)
      _argIndex = 4
      _stmt.bindText(_argIndex, scope)
      _argIndex = 5
      _stmt.bindLong(_argIndex, afterSec)
      _argIndex = 6
      _stmt.bindLong(_argIndex, limit.toLong())
      val _result: MutableList<GuideRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: GuideRow
        val _tmpStreamId: Int
        _tmpStreamId = _stmt.getLong(0).toInt()
        val _tmpStartSec: Long
        _tmpStartSec = _stmt.getLong(1)
        val _tmpStopSec: Long
        _tmpStopSec = _stmt.getLong(2)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(3)
        val _tmpDescription: String?
        if (_stmt.isNull(4)) {
          _tmpDescription = null
        } else {
          _tmpDescription = _stmt.getText(4)
        }
        _item = GuideRow(_tmpStreamId,_tmpStartSec,_tmpStopSec,_tmpTitle,_tmpDescription)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns what each listed stream shows at nowSec (startSec <= nowSec < stopSec), resolved
   * through the sync row's copy and the stream map. Rows are ordered by stream, then start, so the
   * rows for one stream come together.
   */
  public override suspend fun airing(
    accountKey: String,
    origin: String,
    scope: String,
    streamIds: List<Int>,
    nowSec: Long,
  ): List<AiringRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT m.streamId AS streamId, p.startSec AS startSec, p.title AS title FROM epg_sync s JOIN epg_stream_map m ON m.copyId = s.copyId JOIN epg_program p ON p.copyId = s.copyId AND p.channelKey = m.channelKey WHERE s.accountKey = ? AND s.origin = ? AND s.scope = ? AND m.streamId IN (")
    val _inputSize: Int = streamIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND p.startSec <= ?")
    _stringBuilder.append(" AND p.stopSec > ?")
    _stringBuilder.append(" ORDER BY m.streamId, p.startSec")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, origin)
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        _argIndex = 4
        for (_item: Int in streamIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        // The n stream ids take indexes 4 to n+3, so nowSec binds at n+4 and n+5. Example: three
        // ids bind at 4, 5 and 6, and nowSec at 7 and 8.
        _argIndex = 4 + _inputSize
        _stmt.bindLong(_argIndex, nowSec)
        _argIndex = 5 + _inputSize
        _stmt.bindLong(_argIndex, nowSec)
        val _result: MutableList<AiringRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: AiringRow
          val _tmpStreamId: Int
          _tmpStreamId = _stmt.getLong(0).toInt()
          val _tmpStartSec: Long
          _tmpStartSec = _stmt.getLong(1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(2)
          _item_1 = AiringRow(_tmpStreamId,_tmpStartSec,_tmpTitle)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns which of streamIds have a program ending after nowSec in the account's copy. Streams
   * with nothing current or upcoming are absent, and DISTINCT lists each stream once.
   */
  public override suspend fun withProgramsAfter(
    accountKey: String,
    origin: String,
    scope: String,
    streamIds: List<Int>,
    nowSec: Long,
  ): List<Int> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT DISTINCT m.streamId FROM epg_sync s JOIN epg_stream_map m ON m.copyId = s.copyId JOIN epg_program p ON p.copyId = s.copyId AND p.channelKey = m.channelKey WHERE s.accountKey = ? AND s.origin = ? AND s.scope = ? AND m.streamId IN (")
    val _inputSize: Int = streamIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND p.stopSec > ?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, origin)
        _argIndex = 3
        _stmt.bindText(_argIndex, scope)
        _argIndex = 4
        for (_item: Int in streamIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        // The single nowSec placeholder follows the ids, at n+4.
        _argIndex = 4 + _inputSize
        _stmt.bindLong(_argIndex, nowSec)
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: Int
          _item_1 = _stmt.getLong(0).toInt()
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills placeholder stops: each program of the copy with stopSec 0 gets the startSec of the next
   * later program on the same channel, or -1 when none follows. Example for one channel: starts
   * 100, 160 and 220, all with stop 0, get stops 160, 220 and -1. The update writes only stopSec
   * and the subquery reads only startSec, so the outcome does not depend on the order SQLite
   * visits rows. Returns the number of rows changed.
   */
  public override fun resolvePendingStops(copyId: Long): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE epg_program SET stopSec = COALESCE((SELECT MIN(q.startSec) FROM epg_program q WHERE q.copyId = epg_program.copyId AND q.channelKey = epg_program.channelKey AND q.startSec > epg_program.startSec), -1) WHERE copyId = ? AND stopSec = 0")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _stmt.step()
      // Reads the changed-row count of the statement just stepped on this connection, inside the
      // same transaction.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Ends open programs on one channel: rows still at -1 whose start is before stopSec get stopSec
   * as their end. Example with stopSec 500: a -1 row starting at 400 ends at 500, and one starting
   * at 500 keeps -1. Rows still at 0 are not matched; only rows that resolvePendingStops has
   * turned into -1 are reached.
   */
  public override fun endUnresolved(
    copyId: Long,
    channelKey: String,
    stopSec: Long,
  ): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE epg_program SET stopSec = ? WHERE copyId = ? AND channelKey = ? AND stopSec = -1 AND startSec < ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, stopSec)
      _argIndex = 2
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 3
      _stmt.bindText(_argIndex, channelKey)
      _argIndex = 4
      _stmt.bindLong(_argIndex, stopSec)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Drops programs of the copy that ended at or before fromSec. Example: fromSec 1000 deletes a
   * program ending at 1000 and keeps one ending at 1001. A row whose stopSec is still 0 or -1 also
   * matches whenever fromSec is 0 or more. Matching descriptions stay until deleteOrphanDescs
   * runs.
   */
  public override fun deleteEndedBy(copyId: Long, fromSec: Long): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_program WHERE copyId = ? AND stopSec <= ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, fromSec)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps a channel's programs up to and including the pivot at position offset in startSec order,
   * and deletes the later ones. Example: starts 100, 200, 300 and 400 with offset 1 give pivot
   * 200, so 300 and 400 go. Programs sharing the pivot's startSec stay. If offset is at or past
   * the count, the subquery is NULL and nothing is deleted. descCharsPast measures the
   * descriptions past the same pivot.
   */
  public override fun trimChannel(
    copyId: Long,
    channelKey: String,
    offset: Int,
  ): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_program WHERE copyId = ? AND channelKey = ? AND startSec > (SELECT startSec FROM epg_program WHERE copyId = ? AND channelKey = ? ORDER BY startSec LIMIT 1 OFFSET ?)")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 2
      _stmt.bindText(_argIndex, channelKey)
      _argIndex = 3
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 4
      _stmt.bindText(_argIndex, channelKey)
      _argIndex = 5
      _stmt.bindLong(_argIndex, offset.toLong())
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the copy's descriptions whose (channelKey, startSec) no longer has a program, such as
   * those left by trimChannel or deleteEndedBy. Returns the count.
   */
  public override fun deleteOrphanDescs(copyId: Long): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_desc WHERE copyId = ? AND NOT EXISTS (SELECT 1 FROM epg_program p WHERE p.copyId = epg_desc.copyId AND p.channelKey = epg_desc.channelKey AND p.startSec = epg_desc.startSec)")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * SQLite accepts LIMIT on DELETE only in builds compiled with that option, so the rows are
   * chosen by rowid in a subquery instead. Each call deletes up to limit rows of the copy in its
   * own transaction, and calling until it returns 0 empties the copy. A limit of 0 deletes
   * nothing, and a negative limit deletes every row at once.
   */
  public override fun deleteProgramBatch(copyId: Long, limit: Int): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_program WHERE rowid IN (SELECT rowid FROM epg_program WHERE copyId = ? LIMIT ?)")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, limit.toLong())
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same rowid batching as deleteProgramBatch, applied to descriptions.
   */
  public override fun deleteDescBatch(copyId: Long, limit: Int): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_desc WHERE rowid IN (SELECT rowid FROM epg_desc WHERE copyId = ? LIMIT ?)")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, limit.toLong())
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same rowid batching as deleteProgramBatch, applied to stream map rows.
   */
  public override fun deleteMapBatch(copyId: Long, limit: Int): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_stream_map WHERE rowid IN (SELECT rowid FROM epg_stream_map WHERE copyId = ? LIMIT ?)")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, limit.toLong())
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same rowid batching as deleteProgramBatch, applied to feed channel rows.
   */
  public override fun deleteFeedChannelBatch(copyId: Long, limit: Int): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_feed_channel WHERE rowid IN (SELECT rowid FROM epg_feed_channel WHERE copyId = ? LIMIT ?)")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, limit.toLong())
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the sync row only while it still names copyId, so a row that has since been replaced
   * with another copy stays. Returns the number deleted, 0 when nothing matched.
   */
  public override fun deleteSyncNow(
    accountKey: String,
    origin: String,
    copyId: Long,
  ): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_sync WHERE accountKey = ? AND origin = ? AND copyId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, origin)
      _argIndex = 3
      _stmt.bindLong(_argIndex, copyId)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the sync rows that name copyId and are still incomplete; complete rows naming that
   * copy stay.
   */
  public override fun deleteIncomplete(copyId: Long): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_sync WHERE copyId = ? AND complete = 0")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, copyId)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the feed only while it still names copyId. Returns 0 when the feed is gone or points
   * at another copy.
   */
  public override suspend fun deleteFeed(feedKey: String, copyId: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_feed WHERE feedKey = ? AND copyId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, feedKey)
      _argIndex = 2
      _stmt.bindLong(_argIndex, copyId)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every feed row and returns no count. The data rows of their copies remain until they
   * are purged as unreferenced.
   */
  public override suspend fun deleteAllFeeds(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_feed")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only fetchedAt on an existing sync row that matches account, origin and copyId. No row
   * is created, and 0 is returned when the row is gone or names another copy.
   */
  public override suspend fun touch(
    accountKey: String,
    origin: String,
    copyId: Long,
    fetchedAt: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE epg_sync SET fetchedAt = ? WHERE accountKey = ? AND origin = ? AND copyId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, fetchedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, accountKey)
      _argIndex = 3
      _stmt.bindText(_argIndex, origin)
      _argIndex = 4
      _stmt.bindLong(_argIndex, copyId)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every sync row of one account; copies named only by those rows become unreferenced.
   */
  public override suspend fun deleteSyncOf(accountKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_sync WHERE accountKey = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every sync row and returns no count.
   */
  public override suspend fun deleteAllSync(): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM epg_sync")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Room reads this list of type converter classes; it is empty, and booleans are converted to
     * and from 1 and 0 inline in the adapters and readers above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
