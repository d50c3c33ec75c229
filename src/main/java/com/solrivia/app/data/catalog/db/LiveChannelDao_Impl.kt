/*
 * Reads and writes per-account live channel catalog data in three SQLite tables (live_channel,
 * category, live_sync) through Room. Writes go through three insert adapters built once in init,
 * and each adapter has its own conflict policy: abort on a clashing channel row, skip a clashing
 * category row, and replace a clashing sync row. Every query and delete asks performSuspending for
 * a connection, prepares its SQL, binds arguments by 1-based index, steps the statement and closes
 * it in a finally block. Category reads and deletes only touch rows whose kind is 'LIVE'.
 * rawChannels runs caller-built SQL and maps each row with a lenient converter that tolerates
 * missing numeric columns.
 */
package com.solrivia.app.data.catalog.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import kotlin.reflect.KClass

/**
 * Implements LiveChannelDao against the RoomDatabase given to the constructor. Every public
 * operation is a suspend call that goes through performSuspending. Queries pass read-only true and
 * no transaction. Inserts and deletes pass read-only false and run inside a write transaction.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class LiveChannelDao_Impl(
  __db: RoomDatabase,
) : LiveChannelDao() {
  /**
   * The only database handle this class uses. It is assigned once in init and shared by every
   * operation and adapter call.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the INSERT OR ABORT statement for live_channel. A row that breaks a
   * uniqueness constraint makes the insert throw instead of overwriting or skipping the row.
   */
  private val __insertAdapterOfLiveChannelEntity: EntityInsertAdapter<LiveChannelEntity>

  /**
   * Builds and binds the INSERT OR IGNORE statement for category. A clashing row is silently
   * skipped, so the row already stored wins and the rest of the batch still goes in.
   */
  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity>

  /**
   * Builds and binds the INSERT OR REPLACE statement for live_sync. A clashing row is deleted and
   * rewritten, so putSync behaves as an upsert.
   */
  private val __insertAdapterOfLiveSyncEntity: EntityInsertAdapter<LiveSyncEntity>
  init {
    this.__db = __db
    // Placeholder n is bound to the nth column in the INSERT list. Reordering the column list
    // without reordering the bind calls stores values in the wrong columns.
    this.__insertAdapterOfLiveChannelEntity = object : EntityInsertAdapter<LiveChannelEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `live_channel` (`accountKey`,`position`,`streamId`,`num`,`name`,`searchName`,`icon`,`epgChannelId`,`categoryId`,`tvArchive`,`tvArchiveDuration`,`added`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LiveChannelEntity) {
        statement.bindText(1, entity.accountKey)
        // Int properties are widened to Long because SQLite integer binding takes a 64-bit value.
        // The readers narrow them back with toInt().
        statement.bindLong(2, entity.position.toLong())
        statement.bindLong(3, entity.streamId.toLong())
        statement.bindLong(4, entity.num.toLong())
        statement.bindText(5, entity.name)
        statement.bindText(6, entity.searchName)
        statement.bindText(7, entity.icon)
        statement.bindText(8, entity.epgChannelId)
        statement.bindText(9, entity.categoryId)
        statement.bindLong(10, entity.tvArchive.toLong())
        statement.bindLong(11, entity.tvArchiveDuration.toLong())
        // added is already a Long, so it is bound without conversion.
        statement.bindLong(12, entity.added)
      }
    }
    this.__insertAdapterOfCategoryEntity = object : EntityInsertAdapter<CategoryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `category` (`accountKey`,`kind`,`categoryId`,`name`,`position`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        statement.bindText(1, entity.accountKey)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.categoryId)
        statement.bindText(4, entity.name)
        // position is the value that categories() later sorts by.
        statement.bindLong(5, entity.position.toLong())
      }
    }
    this.__insertAdapterOfLiveSyncEntity = object : EntityInsertAdapter<LiveSyncEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `live_sync` (`accountKey`,`source`,`scope`,`fetchedAt`,`diskAt`,`itemCount`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LiveSyncEntity) {
        statement.bindText(1, entity.accountKey)
        statement.bindText(2, entity.source)
        statement.bindText(3, entity.scope)
        // Both timestamps are already Long values and are stored as given; the code does no unit
        // conversion.
        statement.bindLong(4, entity.fetchedAt)
        statement.bindLong(5, entity.diskAt)
        statement.bindLong(6, entity.itemCount.toLong())
      }
    }
  }

  /**
   * Inserts the whole list inside one write transaction. Because the SQL is OR ABORT, one
   * conflicting row throws out of the block, and the failed transaction leaves none of the batch
   * stored. An empty list inserts nothing.
   */
  public override suspend fun insertChannels(rows: List<LiveChannelEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLiveChannelEntity.insert(_connection, rows)
  }

  /**
   * Inserts every category in one transaction. Rows that clash with stored ones are dropped by OR
   * IGNORE, and the call still succeeds.
   */
  public override suspend fun insertCategories(rows: List<CategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, rows)
  }

  /**
   * Writes the single sync row. An existing row with the same key is replaced, not duplicated.
   */
  public override suspend fun putSync(row: LiveSyncEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLiveSyncEntity.insert(_connection, row)
  }

  /**
   * Returns the sync record for the account, or null when the account has none. Only the first row
   * is read if several ever match.
   */
  public override suspend fun sync(accountKey: String): LiveSyncEntity? {
    val _sql: String = "SELECT * FROM live_sync WHERE accountKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        // Column positions are looked up by name once, before stepping. getColumnIndexOrThrow
        // throws when the SELECT * result lacks a column, so a table whose schema differs from the
        // entity fails here instead of returning wrong fields.
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfDiskAt: Int = getColumnIndexOrThrow(_stmt, "diskAt")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _result: LiveSyncEntity?
        if (_stmt.step()) {
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpDiskAt: Long
          _tmpDiskAt = _stmt.getLong(_columnIndexOfDiskAt)
          val _tmpItemCount: Int
          // itemCount is read as a 64-bit integer and narrowed with toInt(). A stored value
          // outside the Int range would wrap instead of failing.
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          _result =
              LiveSyncEntity(accountKey = _tmpAccountKey,
                  source = _tmpSource,
                  scope = _tmpScope,
                  fetchedAt = _tmpFetchedAt,
                  diskAt = _tmpDiskAt,
                  itemCount = _tmpItemCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only this account's categories whose kind is 'LIVE', in ascending position. It returns
   * an empty list when none exist.
   */
  public override suspend fun categories(accountKey: String): List<CategoryEntity> {
    val _sql: String = "SELECT * FROM category WHERE accountKey = ? AND kind = 'LIVE' ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        // Each step() advances one row and builds one entity. The loop ends when step() returns
        // false, so the list keeps the ORDER BY sequence.
        while (_stmt.step()) {
          val _item: CategoryEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item =
              CategoryEntity(accountKey = _tmpAccountKey,
                  kind = _tmpKind,
                  categoryId = _tmpCategoryId,
                  name = _tmpName,
                  position = _tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every channel of the account sorted by position. This is the full-list read that the
   * filtered channel queries below mirror column for column.
   */
  public override suspend fun channels(accountKey: String): List<LiveChannelEntity> {
    val _sql: String = "SELECT * FROM live_channel WHERE accountKey = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfNum: Int = getColumnIndexOrThrow(_stmt, "num")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_stmt, "tvArchive")
        val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_stmt, "tvArchiveDuration")
        val _columnIndexOfAdded: Int = getColumnIndexOrThrow(_stmt, "added")
        val _result: MutableList<LiveChannelEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LiveChannelEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpPosition: Int
          // Integer columns are narrowed to Int with toInt(). Only added and the sync timestamps
          // stay Long.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpStreamId: Int
          _tmpStreamId = _stmt.getLong(_columnIndexOfStreamId).toInt()
          val _tmpNum: Int
          _tmpNum = _stmt.getLong(_columnIndexOfNum).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSearchName: String
          _tmpSearchName = _stmt.getText(_columnIndexOfSearchName)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTvArchive: Int
          _tmpTvArchive = _stmt.getLong(_columnIndexOfTvArchive).toInt()
          val _tmpTvArchiveDuration: Int
          _tmpTvArchiveDuration = _stmt.getLong(_columnIndexOfTvArchiveDuration).toInt()
          val _tmpAdded: Long
          _tmpAdded = _stmt.getLong(_columnIndexOfAdded)
          _item =
              LiveChannelEntity(accountKey = _tmpAccountKey,
                  position = _tmpPosition,
                  streamId = _tmpStreamId,
                  num = _tmpNum,
                  name = _tmpName,
                  searchName = _tmpSearchName,
                  icon = _tmpIcon,
                  epgChannelId = _tmpEpgChannelId,
                  categoryId = _tmpCategoryId,
                  tvArchive = _tmpTvArchive,
                  tvArchiveDuration = _tmpTvArchiveDuration,
                  added = _tmpAdded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * EXISTS always yields exactly one row holding 0 or 1. The WHERE clause matches
   * archivedChannels, so this returns true exactly when that list would be non-empty, without
   * loading any rows.
   */
  public override suspend fun hasArchive(accountKey: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM live_channel WHERE accountKey = ? AND tvArchive = 1 AND tvArchiveDuration > 0)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        val _result: Boolean
        // The else branch only runs if no row comes back at all, and then the result defaults to
        // false.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A channel counts as archived only when tvArchive is exactly 1 and tvArchiveDuration is above
   * 0. For example, tvArchive 1 with duration 0 is excluded, and so is tvArchive 2 with duration
   * 7.
   */
  public override suspend fun archivedChannels(accountKey: String): List<LiveChannelEntity> {
    val _sql: String = "SELECT * FROM live_channel WHERE accountKey = ? AND tvArchive = 1 AND tvArchiveDuration > 0 ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfNum: Int = getColumnIndexOrThrow(_stmt, "num")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_stmt, "tvArchive")
        val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_stmt, "tvArchiveDuration")
        val _columnIndexOfAdded: Int = getColumnIndexOrThrow(_stmt, "added")
        val _result: MutableList<LiveChannelEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LiveChannelEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpStreamId: Int
          _tmpStreamId = _stmt.getLong(_columnIndexOfStreamId).toInt()
          val _tmpNum: Int
          _tmpNum = _stmt.getLong(_columnIndexOfNum).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSearchName: String
          _tmpSearchName = _stmt.getText(_columnIndexOfSearchName)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTvArchive: Int
          _tmpTvArchive = _stmt.getLong(_columnIndexOfTvArchive).toInt()
          val _tmpTvArchiveDuration: Int
          _tmpTvArchiveDuration = _stmt.getLong(_columnIndexOfTvArchiveDuration).toInt()
          val _tmpAdded: Long
          _tmpAdded = _stmt.getLong(_columnIndexOfAdded)
          _item =
              LiveChannelEntity(accountKey = _tmpAccountKey,
                  position = _tmpPosition,
                  streamId = _tmpStreamId,
                  num = _tmpNum,
                  name = _tmpName,
                  searchName = _tmpSearchName,
                  icon = _tmpIcon,
                  epgChannelId = _tmpEpgChannelId,
                  categoryId = _tmpCategoryId,
                  tvArchive = _tmpTvArchive,
                  tvArchiveDuration = _tmpTvArchiveDuration,
                  added = _tmpAdded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on every call because the IN list needs one placeholder per id. For example,
   * three ids give "streamId IN (?,?,?)". The SQL has no ORDER BY, so the results do not follow
   * the order of ids or of position.
   */
  public override suspend fun channelsByIds(accountKey: String, ids: List<Int>): List<LiveChannelEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM live_channel WHERE accountKey = ? AND streamId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        // Placeholder 1 holds the account key, so the ids start at index 2. For example, ids [7,
        // 9] bind 7 to index 2 and 9 to index 3.
        _argIndex = 2
        // A repeated id adds an extra placeholder, but SQL IN still matches each row once, so
        // duplicates in ids do not duplicate results.
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfNum: Int = getColumnIndexOrThrow(_stmt, "num")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_stmt, "tvArchive")
        val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_stmt, "tvArchiveDuration")
        val _columnIndexOfAdded: Int = getColumnIndexOrThrow(_stmt, "added")
        val _result: MutableList<LiveChannelEntity> = mutableListOf()
        while (_stmt.step()) {
          // The row variable is named _item_1 because _item is already the loop variable of the
          // id-binding loop above.
          val _item_1: LiveChannelEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpStreamId: Int
          _tmpStreamId = _stmt.getLong(_columnIndexOfStreamId).toInt()
          val _tmpNum: Int
          _tmpNum = _stmt.getLong(_columnIndexOfNum).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSearchName: String
          _tmpSearchName = _stmt.getText(_columnIndexOfSearchName)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTvArchive: Int
          _tmpTvArchive = _stmt.getLong(_columnIndexOfTvArchive).toInt()
          val _tmpTvArchiveDuration: Int
          _tmpTvArchiveDuration = _stmt.getLong(_columnIndexOfTvArchiveDuration).toInt()
          val _tmpAdded: Long
          _tmpAdded = _stmt.getLong(_columnIndexOfAdded)
          _item_1 =
              LiveChannelEntity(accountKey = _tmpAccountKey,
                  position = _tmpPosition,
                  streamId = _tmpStreamId,
                  num = _tmpNum,
                  name = _tmpName,
                  searchName = _tmpSearchName,
                  icon = _tmpIcon,
                  epgChannelId = _tmpEpgChannelId,
                  categoryId = _tmpCategoryId,
                  tvArchive = _tmpTvArchive,
                  tvArchiveDuration = _tmpTvArchiveDuration,
                  added = _tmpAdded)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the account's channels in one category, ordered by position. Both arguments are bound
   * as text, the account key at index 1 and the category id at index 2.
   */
  public override suspend fun channelsIn(accountKey: String, categoryId: String):
      List<LiveChannelEntity> {
    val _sql: String = "SELECT * FROM live_channel WHERE accountKey = ? AND categoryId = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, categoryId)
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfNum: Int = getColumnIndexOrThrow(_stmt, "num")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfEpgChannelId: Int = getColumnIndexOrThrow(_stmt, "epgChannelId")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfTvArchive: Int = getColumnIndexOrThrow(_stmt, "tvArchive")
        val _columnIndexOfTvArchiveDuration: Int = getColumnIndexOrThrow(_stmt, "tvArchiveDuration")
        val _columnIndexOfAdded: Int = getColumnIndexOrThrow(_stmt, "added")
        val _result: MutableList<LiveChannelEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LiveChannelEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpStreamId: Int
          _tmpStreamId = _stmt.getLong(_columnIndexOfStreamId).toInt()
          val _tmpNum: Int
          _tmpNum = _stmt.getLong(_columnIndexOfNum).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSearchName: String
          _tmpSearchName = _stmt.getText(_columnIndexOfSearchName)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(_columnIndexOfEpgChannelId)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpTvArchive: Int
          _tmpTvArchive = _stmt.getLong(_columnIndexOfTvArchive).toInt()
          val _tmpTvArchiveDuration: Int
          _tmpTvArchiveDuration = _stmt.getLong(_columnIndexOfTvArchiveDuration).toInt()
          val _tmpAdded: Long
          _tmpAdded = _stmt.getLong(_columnIndexOfAdded)
          _item =
              LiveChannelEntity(accountKey = _tmpAccountKey,
                  position = _tmpPosition,
                  streamId = _tmpStreamId,
                  num = _tmpNum,
                  name = _tmpName,
                  searchName = _tmpSearchName,
                  icon = _tmpIcon,
                  epgChannelId = _tmpEpgChannelId,
                  categoryId = _tmpCategoryId,
                  tvArchive = _tmpTvArchive,
                  tvArchiveDuration = _tmpTvArchiveDuration,
                  added = _tmpAdded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a light projection of three columns instead of full entities. Values are read by fixed
   * positions 0, 1 and 2, which must match the order in the SELECT list. Reordering that list
   * without changing the indexes mixes up the fields.
   */
  public override suspend fun channelKeys(accountKey: String): List<LiveChannelKey> {
    val _sql: String = "SELECT streamId, name, epgChannelId FROM live_channel WHERE accountKey = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        val _result: MutableList<LiveChannelKey> = mutableListOf()
        while (_stmt.step()) {
          val _item: LiveChannelKey
          val _tmpStreamId: Int
          _tmpStreamId = _stmt.getLong(0).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(1)
          val _tmpEpgChannelId: String
          _tmpEpgChannelId = _stmt.getText(2)
          _item =
              LiveChannelKey(streamId = _tmpStreamId, name = _tmpName, epgChannelId = _tmpEpgChannelId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always returns one row, even when no channels match, so the else branch returning 0
   * only guards against a missing row.
   */
  public override suspend fun count(accountKey: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM live_channel WHERE accountKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A single step() runs the DELETE inside a write transaction. Deleting from an account that has
   * no rows is not an error.
   */
  public override suspend fun deleteChannels(accountKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM live_channel WHERE accountKey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes only this account's 'LIVE' categories. Categories of other kinds for the same account
   * stay in place.
   */
  public override suspend fun deleteCategories(accountKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM category WHERE accountKey = ? AND kind = 'LIVE'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the account's sync record, so a later sync() call for that account returns null.
   */
  public override suspend fun deleteSync(accountKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM live_sync WHERE accountKey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears live_channel for every account at once. This differs from deleteChannels, which is
   * limited to one account.
   */
  public override suspend fun deleteAllChannels(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM live_channel"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears 'LIVE' categories for all accounts. Rows of other kinds in the category table are kept.
   */
  public override suspend fun deleteAllCategories(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM category WHERE kind = 'LIVE'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the live_sync table for all accounts.
   */
  public override suspend fun deleteAllSync(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM live_sync"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs a caller-supplied query. The query is copied into a RoomRawQuery, and its SQL and
   * bindings are applied on the connection. Because the projection is not known in advance, each
   * row goes through the lenient converter below instead of the strict index lookup used by the
   * fixed queries.
   */
  protected override suspend fun rawChannels(query: SupportSQLiteQuery): List<LiveChannelEntity> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query's own bindings must be applied before the first step(). Stepping an unbound
        // statement would run with its parameters unset.
        _rawQuery.getBindingFunction().invoke(_stmt)
        val _result: MutableList<LiveChannelEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_comSolriviaAppDataCatalogDbLiveChannelEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps the current row to a LiveChannelEntity using getColumnIndex, which returns -1 when a
   * column is absent. A missing text column throws through error(). A missing integer column falls
   * back to 0, or 0L for added. The column lookup is repeated for every row it is called on.
   */
  private fun __entityStatementConverter_comSolriviaAppDataCatalogDbLiveChannelEntity(_stmt: SQLiteStatement): LiveChannelEntity {
    val _entity: LiveChannelEntity
    val _columnAccountKey: Int = getColumnIndex(_stmt, "accountKey")
    val _columnPosition: Int = getColumnIndex(_stmt, "position")
    val _columnStreamId: Int = getColumnIndex(_stmt, "streamId")
    val _columnNum: Int = getColumnIndex(_stmt, "num")
    val _columnName: Int = getColumnIndex(_stmt, "name")
    val _columnSearchName: Int = getColumnIndex(_stmt, "searchName")
    val _columnIcon: Int = getColumnIndex(_stmt, "icon")
    val _columnEpgChannelId: Int = getColumnIndex(_stmt, "epgChannelId")
    val _columnCategoryId: Int = getColumnIndex(_stmt, "categoryId")
    val _columnTvArchive: Int = getColumnIndex(_stmt, "tvArchive")
    val _columnTvArchiveDuration: Int = getColumnIndex(_stmt, "tvArchiveDuration")
    val _columnAdded: Int = getColumnIndex(_stmt, "added")
    // An absent accountKey column throws IllegalStateException, so raw queries must select at
    // least accountKey, name, searchName, icon, epgChannelId and categoryId.
    if (_columnAccountKey == -1) {
      error("Missing value for a NON-NULL column 'accountKey', found NULL value instead.")
    }
    val _tmpAccountKey: String
    _tmpAccountKey = _stmt.getText(_columnAccountKey)
    val _tmpPosition: Int
    // Worked case: a raw query that selects only the six text columns returns entities with
    // position, streamId, num, tvArchive, tvArchiveDuration and added all set to 0.
    if (_columnPosition == -1) {
      _tmpPosition = 0
    } else {
      _tmpPosition = _stmt.getLong(_columnPosition).toInt()
    }
    val _tmpStreamId: Int
    if (_columnStreamId == -1) {
      _tmpStreamId = 0
    } else {
      _tmpStreamId = _stmt.getLong(_columnStreamId).toInt()
    }
    val _tmpNum: Int
    if (_columnNum == -1) {
      _tmpNum = 0
    } else {
      _tmpNum = _stmt.getLong(_columnNum).toInt()
    }
    if (_columnName == -1) {
      error("Missing value for a NON-NULL column 'name', found NULL value instead.")
    }
    val _tmpName: String
    _tmpName = _stmt.getText(_columnName)
    if (_columnSearchName == -1) {
      error("Missing value for a NON-NULL column 'searchName', found NULL value instead.")
    }
    val _tmpSearchName: String
    _tmpSearchName = _stmt.getText(_columnSearchName)
    if (_columnIcon == -1) {
      error("Missing value for a NON-NULL column 'icon', found NULL value instead.")
    }
    val _tmpIcon: String
    _tmpIcon = _stmt.getText(_columnIcon)
    if (_columnEpgChannelId == -1) {
      error("Missing value for a NON-NULL column 'epgChannelId', found NULL value instead.")
    }
    val _tmpEpgChannelId: String
    _tmpEpgChannelId = _stmt.getText(_columnEpgChannelId)
    if (_columnCategoryId == -1) {
      error("Missing value for a NON-NULL column 'categoryId', found NULL value instead.")
    }
    val _tmpCategoryId: String
    _tmpCategoryId = _stmt.getText(_columnCategoryId)
    val _tmpTvArchive: Int
    // Because a missing tvArchive column defaults to 0, such rows look non-archived, unlike rows
    // that hasArchive and archivedChannels would match.
    if (_columnTvArchive == -1) {
      _tmpTvArchive = 0
    } else {
      _tmpTvArchive = _stmt.getLong(_columnTvArchive).toInt()
    }
    val _tmpTvArchiveDuration: Int
    if (_columnTvArchiveDuration == -1) {
      _tmpTvArchiveDuration = 0
    } else {
      _tmpTvArchiveDuration = _stmt.getLong(_columnTvArchiveDuration).toInt()
    }
    val _tmpAdded: Long
    if (_columnAdded == -1) {
      _tmpAdded = 0L
    } else {
      _tmpAdded = _stmt.getLong(_columnAdded)
    }
    _entity =
        LiveChannelEntity(accountKey = _tmpAccountKey,
            position = _tmpPosition,
            streamId = _tmpStreamId,
            num = _tmpNum,
            name = _tmpName,
            searchName = _tmpSearchName,
            icon = _tmpIcon,
            epgChannelId = _tmpEpgChannelId,
            categoryId = _tmpCategoryId,
            tvArchive = _tmpTvArchive,
            tvArchiveDuration = _tmpTvArchiveDuration,
            added = _tmpAdded)
    return _entity
  }

  /**
   * Reports that no type converter classes are needed. Every field here is read directly as text
   * or a 64-bit integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
