/*
 * Implements the catalog data access on one RoomDatabase. It writes, reads and deletes vod,
 * series, category and catalog_sync rows, keyed by accountKey. Whole-entity writes go through the
 * EntityInsertAdapter fields inside a write transaction, and a row whose key already exists is
 * either skipped or replaced. Reads prepare a statement, bind its parameters from index 1 in the
 * order the ? marks appear, step through the rows, map columns to entities and close the statement
 * in a finally block. Queries that take lists build their SQL per call, while the Flow and
 * PagingSource methods re-run their query when Room reports that the watched table changed.
 */
package com.solrivia.app.data.catalog.db

import androidx.paging.PagingSource
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Each member works through the single __db passed to the constructor. The adapter fields are the
 * only other state: they are built once per instance and reused by every insert or upsert call.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantCallsOfConversionMethods")
@OptIn(ExperimentalSubclassOptIn::class)
public class CatalogDao_Impl(
  private val __db: RoomDatabase,
) : CatalogDao() {
  /**
   * Binds a VodEntity to the 11 placeholders of the vod insert used by insertVod.
   */
  private val insertAdapterOfVodEntity: EntityInsertAdapter<VodEntity> = object : EntityInsertAdapter<VodEntity>() {
    // OR IGNORE makes SQLite skip, without error, any row that would break a uniqueness
    // constraint, so the stored row keeps its old values. upsertAdapterOfVodEntity binds the same
    // way but replaces the stored row instead.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `vod` (`accountKey`,`streamId`,`name`,`searchName`,`icon`,`categoryId`,`containerExt`,`rating`,`added`,`year`,`pos`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholder numbers are 1-based and follow the column list in createQuery one to one. Adding
    // or moving a column means changing both together, since SQLite reports no error when a value
    // lands in the wrong column.
    protected override fun bind(statement: SQLiteStatement, entity: VodEntity) {
      statement.bindText(1, entity.accountKey)
      // Int ids are widened with toLong because the statement binds 64-bit integers. The readers
      // narrow them back with toInt, which keeps only the low 32 bits of any stored value outside
      // the Int range.
      statement.bindLong(2, entity.streamId.toLong())
      statement.bindText(3, entity.name)
      statement.bindText(4, entity.searchName)
      statement.bindText(5, entity.icon)
      statement.bindText(6, entity.categoryId)
      statement.bindText(7, entity.containerExt)
      // rating and year are the only nullable vod fields. A null binds SQL NULL, and the readers
      // below turn it back into null through isNull rather than reading 0.
      val _tmpRating: Double? = entity.rating
      if (_tmpRating == null) {
        statement.bindNull(8)
      } else {
        statement.bindDouble(8, _tmpRating)
      }
      statement.bindLong(9, entity.added)
      val _tmpYear: Int? = entity.year
      if (_tmpYear == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpYear.toLong())
      }
      statement.bindLong(11, entity.pos.toLong())
    }
  }

  /**
   * The series counterpart of insertAdapterOfVodEntity, with 13 columns and the same
   * skip-on-conflict rule from OR IGNORE. Only year and rating may be null.
   */
  private val insertAdapterOfSeriesEntity: EntityInsertAdapter<SeriesEntity> = object : EntityInsertAdapter<SeriesEntity>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `series` (`accountKey`,`seriesId`,`name`,`searchName`,`cover`,`categoryId`,`lastModified`,`addedKey`,`genreNorm`,`genre`,`year`,`rating`,`pos`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SeriesEntity) {
      statement.bindText(1, entity.accountKey)
      statement.bindLong(2, entity.seriesId.toLong())
      statement.bindText(3, entity.name)
      statement.bindText(4, entity.searchName)
      statement.bindText(5, entity.cover)
      statement.bindText(6, entity.categoryId)
      statement.bindLong(7, entity.lastModified)
      statement.bindLong(8, entity.addedKey)
      statement.bindText(9, entity.genreNorm)
      statement.bindText(10, entity.genre)
      // Series binds year (11) before rating (12), the reverse of the vod order (rating 8, year
      // 10), matching its own column list. Swapping them would store a year as a rating with no
      // error from SQLite.
      val _tmpYear: Int? = entity.year
      if (_tmpYear == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpYear.toLong())
      }
      val _tmpRating: Double? = entity.rating
      if (_tmpRating == null) {
        statement.bindNull(12)
      } else {
        statement.bindDouble(12, _tmpRating)
      }
      statement.bindLong(13, entity.pos.toLong())
    }
  }

  /** The vod adapter with OR REPLACE: a row stored under the same key takes the new values. */
  private val upsertAdapterOfVodEntity: EntityInsertAdapter<VodEntity> = object : EntityInsertAdapter<VodEntity>() {
    // The binding is identical to insertAdapterOfVodEntity. Under OR REPLACE, SQLite deletes each
    // stored row that conflicts with the incoming one and then inserts the new row, so every
    // column is overwritten, not only the changed ones.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `vod` (`accountKey`,`streamId`,`name`,`searchName`,`icon`,`categoryId`,`containerExt`,`rating`,`added`,`year`,`pos`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: VodEntity) {
      statement.bindText(1, entity.accountKey)
      statement.bindLong(2, entity.streamId.toLong())
      statement.bindText(3, entity.name)
      statement.bindText(4, entity.searchName)
      statement.bindText(5, entity.icon)
      statement.bindText(6, entity.categoryId)
      statement.bindText(7, entity.containerExt)
      val _tmpRating: Double? = entity.rating
      if (_tmpRating == null) {
        statement.bindNull(8)
      } else {
        statement.bindDouble(8, _tmpRating)
      }
      statement.bindLong(9, entity.added)
      val _tmpYear: Int? = entity.year
      if (_tmpYear == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpYear.toLong())
      }
      statement.bindLong(11, entity.pos.toLong())
    }
  }

  /** The series adapter with OR REPLACE. */
  private val upsertAdapterOfSeriesEntity: EntityInsertAdapter<SeriesEntity> = object : EntityInsertAdapter<SeriesEntity>() {
    // The binding is the same as insertAdapterOfSeriesEntity. Each conflicting stored series row
    // is deleted and then written again with all 13 incoming values.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `series` (`accountKey`,`seriesId`,`name`,`searchName`,`cover`,`categoryId`,`lastModified`,`addedKey`,`genreNorm`,`genre`,`year`,`rating`,`pos`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SeriesEntity) {
      statement.bindText(1, entity.accountKey)
      statement.bindLong(2, entity.seriesId.toLong())
      statement.bindText(3, entity.name)
      statement.bindText(4, entity.searchName)
      statement.bindText(5, entity.cover)
      statement.bindText(6, entity.categoryId)
      statement.bindLong(7, entity.lastModified)
      statement.bindLong(8, entity.addedKey)
      statement.bindText(9, entity.genreNorm)
      statement.bindText(10, entity.genre)
      val _tmpYear: Int? = entity.year
      if (_tmpYear == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpYear.toLong())
      }
      val _tmpRating: Double? = entity.rating
      if (_tmpRating == null) {
        statement.bindNull(12)
      } else {
        statement.bindDouble(12, _tmpRating)
      }
      statement.bindLong(13, entity.pos.toLong())
    }
  }

  /**
   * Category rows are also written with OR IGNORE, so a category that clashes with a stored one
   * keeps the stored name and position. To change them with this class, call deleteCategories or
   * deleteAccountCategories first and then insertCategories.
   */
  private val insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity> = object : EntityInsertAdapter<CategoryEntity>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `category` (`accountKey`,`kind`,`categoryId`,`name`,`position`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
      statement.bindText(1, entity.accountKey)
      statement.bindText(2, entity.kind)
      statement.bindText(3, entity.categoryId)
      statement.bindText(4, entity.name)
      statement.bindLong(5, entity.position.toLong())
    }
  }

  /**
   * The only catalog_sync adapter, and it replaces rows. putSync therefore writes all eight
   * columns, so a categoriesAt set earlier by markCategoriesSynced survives only if the entity
   * passed in carries the same value.
   */
  private val insertAdapterOfCatalogSyncEntity: EntityInsertAdapter<CatalogSyncEntity> = object : EntityInsertAdapter<CatalogSyncEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_sync` (`accountKey`,`kind`,`fetchedAt`,`lastAttemptAt`,`ok`,`errorMsg`,`itemCount`,`categoriesAt`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CatalogSyncEntity) {
      statement.bindText(1, entity.accountKey)
      statement.bindText(2, entity.kind)
      statement.bindLong(3, entity.fetchedAt)
      statement.bindLong(4, entity.lastAttemptAt)
      // ok is stored as the integer 1 or 0. syncRows reads any nonzero value as true, so the
      // mapping round-trips.
      val _tmp: Int = if (entity.ok) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      // errorMsg is the only nullable sync column. markCategoriesSynced also writes NULL here when
      // it creates a fresh row.
      val _tmpErrorMsg: String? = entity.errorMsg
      if (_tmpErrorMsg == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpErrorMsg)
      }
      statement.bindLong(7, entity.itemCount.toLong())
      statement.bindLong(8, entity.categoriesAt)
    }
  }

  /**
   * The flags passed to performSuspending are read-only false and in-transaction true, so the
   * whole list is written on a writable connection in one transaction. An exception from any row
   * rolls the batch back, while rows that merely conflict are skipped by OR IGNORE.
   */
  public override suspend fun insertVod(rows: List<VodEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfVodEntity.insert(_connection, rows)
  }

  /**
   * Works like insertVod for series. A conflicting series is skipped, not updated, so changed
   * fields of an existing series need upsertSeries.
   */
  public override suspend fun insertSeries(rows: List<SeriesEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfSeriesEntity.insert(_connection, rows)
  }

  /**
   * Writes the list in one transaction with OR REPLACE. Each stored row that shares a key with an
   * incoming row ends up holding all of the incoming values.
   */
  public override suspend fun upsertVod(rows: List<VodEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    upsertAdapterOfVodEntity.insert(_connection, rows)
  }

  /**
   * The series form of upsertVod, with the same whole-row replacement inside one transaction.
   */
  public override suspend fun upsertSeries(rows: List<SeriesEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    upsertAdapterOfSeriesEntity.insert(_connection, rows)
  }

  /**
   * Stamps categoriesAt for one (accountKey, kind) and leaves the other sync columns alone. The ON
   * CONFLICT target needs a unique index or primary key on those two columns in catalog_sync. With
   * no stored row, a new one is inserted with fetchedAt, lastAttemptAt, ok and itemCount at 0 and
   * errorMsg NULL. Example: a row holding itemCount 500 and ok 1, stamped with at = 42, keeps 500
   * and 1 and only its categoriesAt becomes 42.
   */
  public override suspend fun markCategoriesSynced(accountKey: String, kind: String, at: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "INSERT INTO catalog_sync (accountKey, kind, fetchedAt, lastAttemptAt, ok, errorMsg, itemCount, categoriesAt) VALUES (?, ?, 0, 0, 0, NULL, 0, ?) ON CONFLICT(accountKey, kind) DO UPDATE SET categoriesAt = excluded.categoriesAt"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, accountKey)
      _stmt.bindText(2, kind)
      _stmt.bindLong(3, at)
      // The upsert returns no rows, so the result of step is not needed; one call runs the whole
      // statement.
      _stmt.step()
    } finally {
      // Closing in finally releases the prepared statement even when binding or stepping throws.
      _stmt.close()
    }
  }

  /**
   * Deletes each vod row of the account whose streamId is not in keep. An empty keep renders NOT
   * IN (), which SQLite accepts and treats as true for every row, so all of the account's vod rows
   * go.
   */
  public override suspend fun deleteVodMissing(accountKey: String, keep: List<Int>): Unit =
    deleteMissing("DELETE FROM vod WHERE accountKey = ? AND streamId NOT IN (", accountKey, keep)

  /**
   * The series form of deleteVodMissing. It matches on seriesId, and an empty keep again removes
   * every series row of the account.
   */
  public override suspend fun deleteSeriesMissing(accountKey: String, keep: List<Int>): Unit =
    deleteMissing("DELETE FROM series WHERE accountKey = ? AND seriesId NOT IN (", accountKey, keep)

  /** [head] ends in "NOT IN (": one bound placeholder per kept id follows, then ")". */
  private suspend fun deleteMissing(head: String, accountKey: String, keep: List<Int>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder(head)
    // Example: keep = [7, 9] turns the vod head into DELETE FROM vod WHERE accountKey = ? AND
    // streamId NOT IN (?,?), with accountKey bound at 1, 7 at 2 and 9 at 3.
    appendPlaceholders(_stringBuilder, keep.size)
    _stringBuilder.append(")")
    val _stmt: SQLiteStatement = _connection.prepare(_stringBuilder.toString())
    try {
      _stmt.bindText(1, accountKey)
      // accountKey takes index 1, so the kept ids start at 2 and advance one per element, matching
      // the placeholders appended above. An id repeated in keep binds twice and changes nothing.
      var _argIndex: Int = 2
      for (_item: Int in keep) {
        _stmt.bindLong(_argIndex, _item.toLong())
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes all rows in one transaction through the OR IGNORE category adapter, so categories
   * already stored keep their name and position.
   */
  public override suspend fun insertCategories(rows: List<CategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfCategoryEntity.insert(_connection, rows)
  }

  /**
   * Writes one sync row with OR REPLACE in a write transaction. Every column of a stored row for
   * the same key is replaced, categoriesAt included.
   */
  public override suspend fun putSync(row: CatalogSyncEntity): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfCatalogSyncEntity.insert(_connection, row)
  }

  /**
   * Runs the base class's deleteAccount inside one Room transaction, so its writes commit together
   * and an exception from any of them rolls all of them back.
   */
  public override suspend fun deleteAccount(accountKey: String): Unit = performInTransactionSuspending(__db) {
    super@CatalogDao_Impl.deleteAccount(accountKey)
  }

  /**
   * Like deleteAccount, this wraps the base class's deleteAll in one transaction, so a failure
   * partway leaves every table as it was.
   */
  public override suspend fun deleteAll(): Unit = performInTransactionSuspending(__db) {
    super@CatalogDao_Impl.deleteAll()
  }

  /**
   * Returns the catalog_sync rows of the account, at most one per kind given the unique
   * (accountKey, kind) the upsert above relies on. The query has no ORDER BY, so the order is
   * whatever SQLite yields, and an unknown account gives an empty list. It runs read-only and
   * outside a transaction.
   */
  public override suspend fun syncRows(accountKey: String): List<CatalogSyncEntity> {
    val _sql: String = "SELECT * FROM catalog_sync WHERE accountKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        // Column positions are resolved by name once before the loop. getColumnIndexOrThrow fails
        // at once if the table lacks one of them, rather than reading a wrong column.
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfOk: Int = getColumnIndexOrThrow(_stmt, "ok")
        val _columnIndexOfErrorMsg: Int = getColumnIndexOrThrow(_stmt, "errorMsg")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfCategoriesAt: Int = getColumnIndexOrThrow(_stmt, "categoriesAt")
        val _result: MutableList<CatalogSyncEntity> = mutableListOf()
        // Each step that returns true moves to the next row. The loop ends when step returns
        // false, so an empty result leaves the list empty.
        while (_stmt.step()) {
          val _item: CatalogSyncEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpLastAttemptAt: Long
          _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          val _tmpOk: Boolean
          val _tmp: Int
          // ok comes back as an integer. Any nonzero value maps to true, which matches the 1 or 0
          // written by the sync adapter and by markCategoriesSynced.
          _tmp = _stmt.getLong(_columnIndexOfOk).toInt()
          _tmpOk = _tmp != 0
          val _tmpErrorMsg: String?
          if (_stmt.isNull(_columnIndexOfErrorMsg)) {
            _tmpErrorMsg = null
          } else {
            _tmpErrorMsg = _stmt.getText(_columnIndexOfErrorMsg)
          }
          val _tmpItemCount: Int
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpCategoriesAt: Long
          _tmpCategoriesAt = _stmt.getLong(_columnIndexOfCategoriesAt)
          // The constructor arguments are positional, so their order must follow
          // CatalogSyncEntity's parameters. The columns themselves are found by name, so their
          // order in the table does not matter.
          _item = CatalogSyncEntity(_tmpAccountKey,_tmpKind,_tmpFetchedAt,_tmpLastAttemptAt,_tmpOk,_tmpErrorMsg,_tmpItemCount,_tmpCategoriesAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * EXISTS yields exactly one row holding 1 or 0, so SQLite stops at the first matching row
   * instead of scanning every row of the account. The step check below is only a fallback that
   * returns false.
   */
  public override suspend fun hasVod(accountKey: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM vod WHERE accountKey = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        val _result: Boolean
        // A row is always present for EXISTS. Its single column at index 0 is 1 when some vod row
        // of the account exists.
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
   * The series form of hasVod: it returns true as soon as one series row with this accountKey is
   * stored.
   */
  public override suspend fun hasSeries(accountKey: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM series WHERE accountKey = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        val _result: Boolean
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
   * COUNT(*) always yields one row, which holds 0 for an unknown account. The Long count is
   * narrowed with toInt, and the else branch is only a fallback.
   */
  public override suspend fun vodCount(accountKey: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM vod WHERE accountKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Counts the account's series rows the same way vodCount counts vod rows.
   */
  public override suspend fun seriesCount(accountKey: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM series WHERE accountKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Returns the account's newest vod rows by added, newest first, with pos ascending as the
   * tie-breaker. Example: rows with added 100/pos 4, added 100/pos 2 and added 90/pos 1 come out
   * as pos 2, pos 4, pos 1. A negative limit means no upper bound to SQLite.
   */
  protected override suspend fun latestVodAll(accountKey: String, limit: Int): List<VodEntity> {
    val _sql: String = "SELECT * FROM vod WHERE accountKey = ? ORDER BY added DESC, pos ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        // limit goes to placeholder 2, after accountKey, because that is the order of the ? marks
        // in the SQL.
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // SELECT * returns every vod column, so each lookup by name is expected to succeed. A
        // missing column throws rather than being defaulted as in vodEntityFrom.
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAdded: Int = getColumnIndexOrThrow(_stmt, "added")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfPos: Int = getColumnIndexOrThrow(_stmt, "pos")
        val _result: MutableList<VodEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VodEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpStreamId: Int
          _tmpStreamId = _stmt.getLong(_columnIndexOfStreamId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSearchName: String
          _tmpSearchName = _stmt.getText(_columnIndexOfSearchName)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: Double?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          }
          val _tmpAdded: Long
          _tmpAdded = _stmt.getLong(_columnIndexOfAdded)
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          }
          val _tmpPos: Int
          _tmpPos = _stmt.getLong(_columnIndexOfPos).toInt()
          // The arguments are positional and must follow VodEntity's constructor order, in which
          // rating comes before added and year before pos.
          _item = VodEntity(_tmpAccountKey,_tmpStreamId,_tmpName,_tmpSearchName,_tmpIcon,_tmpCategoryId,_tmpContainerExt,_tmpRating,_tmpAdded,_tmpYear,_tmpPos)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same ordering and limit as latestVodAll but drops rows whose categoryId is in hidden.
   * The SQL is built per call because the number of placeholders depends on hidden.size, so it
   * cannot be a fixed string as in latestVodAll.
   */
  protected override suspend fun latestVodExcept(
    accountKey: String,
    limit: Int,
    hidden: List<String>,
  ): List<VodEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM vod WHERE accountKey = ? AND categoryId NOT IN (")
    val _inputSize: Int = hidden.size
    // Example: hidden = ["a", "b"] gives ... categoryId NOT IN (?,?) ORDER BY added DESC, pos ASC
    // LIMIT ?, and the binds below put accountKey at 1, "a" at 2, "b" at 3 and limit at 4. An
    // empty hidden gives NOT IN (), which filters nothing.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY added DESC, pos ASC LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        for (_item: String in hidden) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Setting the index to 2 + _inputSize puts limit directly after the last hidden value.
        // After the loop, _argIndex already holds that number.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfContainerExt: Int = getColumnIndexOrThrow(_stmt, "containerExt")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAdded: Int = getColumnIndexOrThrow(_stmt, "added")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfPos: Int = getColumnIndexOrThrow(_stmt, "pos")
        val _result: MutableList<VodEntity> = mutableListOf()
        while (_stmt.step()) {
          // _item_1 keeps the row variable apart from _item, which is the loop variable over
          // hidden above.
          val _item_1: VodEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpStreamId: Int
          _tmpStreamId = _stmt.getLong(_columnIndexOfStreamId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSearchName: String
          _tmpSearchName = _stmt.getText(_columnIndexOfSearchName)
          val _tmpIcon: String
          _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpContainerExt: String
          _tmpContainerExt = _stmt.getText(_columnIndexOfContainerExt)
          val _tmpRating: Double?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          }
          val _tmpAdded: Long
          _tmpAdded = _stmt.getLong(_columnIndexOfAdded)
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          }
          val _tmpPos: Int
          _tmpPos = _stmt.getLong(_columnIndexOfPos).toInt()
          _item_1 = VodEntity(_tmpAccountKey,_tmpStreamId,_tmpName,_tmpSearchName,_tmpIcon,_tmpCategoryId,_tmpContainerExt,_tmpRating,_tmpAdded,_tmpYear,_tmpPos)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only series with lastModified greater than 0 qualify, so rows stored with 0 never appear here.
   * The rest are sorted newest lastModified first, then by pos. Example: (lastModified, pos) pairs
   * (0, 1), (50, 3), (50, 2) and (10, 4) return pos 2, 3 and 4, in that order.
   */
  protected override suspend fun latestStampedSeriesAll(accountKey: String, limit: Int):
      List<SeriesEntity> {
    val _sql: String = "SELECT * FROM series WHERE accountKey = ? AND lastModified > 0 ORDER BY lastModified DESC, pos ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        // limit is placeholder 2. The lastModified > 0 test is literal SQL and needs no binding.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
        val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfAddedKey: Int = getColumnIndexOrThrow(_stmt, "addedKey")
        val _columnIndexOfGenreNorm: Int = getColumnIndexOrThrow(_stmt, "genreNorm")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfPos: Int = getColumnIndexOrThrow(_stmt, "pos")
        val _result: MutableList<SeriesEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SeriesEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpSeriesId: Int
          _tmpSeriesId = _stmt.getLong(_columnIndexOfSeriesId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSearchName: String
          _tmpSearchName = _stmt.getText(_columnIndexOfSearchName)
          val _tmpCover: String
          _tmpCover = _stmt.getText(_columnIndexOfCover)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpAddedKey: Long
          _tmpAddedKey = _stmt.getLong(_columnIndexOfAddedKey)
          val _tmpGenreNorm: String
          _tmpGenreNorm = _stmt.getText(_columnIndexOfGenreNorm)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          }
          val _tmpRating: Double?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          }
          val _tmpPos: Int
          _tmpPos = _stmt.getLong(_columnIndexOfPos).toInt()
          _item = SeriesEntity(_tmpAccountKey,_tmpSeriesId,_tmpName,_tmpSearchName,_tmpCover,_tmpCategoryId,_tmpLastModified,_tmpAddedKey,_tmpGenreNorm,_tmpGenre,_tmpYear,_tmpRating,_tmpPos)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds the hidden-category filter to latestStampedSeriesAll. accountKey binds at 1, the hidden
   * values from 2, and limit at 2 + hidden.size.
   */
  protected override suspend fun latestStampedSeriesExcept(
    accountKey: String,
    limit: Int,
    hidden: List<String>,
  ): List<SeriesEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM series WHERE accountKey = ? AND lastModified > 0 AND categoryId NOT IN (")
    val _inputSize: Int = hidden.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY lastModified DESC, pos ASC LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        for (_item: String in hidden) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // With hidden = ["x"], limit lands at index 3, after accountKey at 1 and "x" at 2.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
        val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfAddedKey: Int = getColumnIndexOrThrow(_stmt, "addedKey")
        val _columnIndexOfGenreNorm: Int = getColumnIndexOrThrow(_stmt, "genreNorm")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfPos: Int = getColumnIndexOrThrow(_stmt, "pos")
        val _result: MutableList<SeriesEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SeriesEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpSeriesId: Int
          _tmpSeriesId = _stmt.getLong(_columnIndexOfSeriesId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSearchName: String
          _tmpSearchName = _stmt.getText(_columnIndexOfSearchName)
          val _tmpCover: String
          _tmpCover = _stmt.getText(_columnIndexOfCover)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpAddedKey: Long
          _tmpAddedKey = _stmt.getLong(_columnIndexOfAddedKey)
          val _tmpGenreNorm: String
          _tmpGenreNorm = _stmt.getText(_columnIndexOfGenreNorm)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          }
          val _tmpRating: Double?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          }
          val _tmpPos: Int
          _tmpPos = _stmt.getLong(_columnIndexOfPos).toInt()
          _item_1 = SeriesEntity(_tmpAccountKey,_tmpSeriesId,_tmpName,_tmpSearchName,_tmpCover,_tmpCategoryId,_tmpLastModified,_tmpAddedKey,_tmpGenreNorm,_tmpGenre,_tmpYear,_tmpRating,_tmpPos)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Orders by seriesId alone, highest first. Unlike the stamped queries, it keeps rows whatever
   * their lastModified, including 0, and rows sharing a seriesId have no defined order among
   * themselves.
   */
  protected override suspend fun latestSeriesByIdAll(accountKey: String, limit: Int):
      List<SeriesEntity> {
    val _sql: String = "SELECT * FROM series WHERE accountKey = ? ORDER BY seriesId DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
        val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfAddedKey: Int = getColumnIndexOrThrow(_stmt, "addedKey")
        val _columnIndexOfGenreNorm: Int = getColumnIndexOrThrow(_stmt, "genreNorm")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfPos: Int = getColumnIndexOrThrow(_stmt, "pos")
        val _result: MutableList<SeriesEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SeriesEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpSeriesId: Int
          _tmpSeriesId = _stmt.getLong(_columnIndexOfSeriesId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSearchName: String
          _tmpSearchName = _stmt.getText(_columnIndexOfSearchName)
          val _tmpCover: String
          _tmpCover = _stmt.getText(_columnIndexOfCover)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpAddedKey: Long
          _tmpAddedKey = _stmt.getLong(_columnIndexOfAddedKey)
          val _tmpGenreNorm: String
          _tmpGenreNorm = _stmt.getText(_columnIndexOfGenreNorm)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          }
          val _tmpRating: Double?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          }
          val _tmpPos: Int
          _tmpPos = _stmt.getLong(_columnIndexOfPos).toInt()
          _item = SeriesEntity(_tmpAccountKey,_tmpSeriesId,_tmpName,_tmpSearchName,_tmpCover,_tmpCategoryId,_tmpLastModified,_tmpAddedKey,_tmpGenreNorm,_tmpGenre,_tmpYear,_tmpRating,_tmpPos)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The hidden-category form of latestSeriesByIdAll. It binds accountKey, then the hidden values,
   * then limit, in the order of the ? marks.
   */
  protected override suspend fun latestSeriesByIdExcept(
    accountKey: String,
    limit: Int,
    hidden: List<String>,
  ): List<SeriesEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM series WHERE accountKey = ? AND categoryId NOT IN (")
    val _inputSize: Int = hidden.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY seriesId DESC LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        for (_item: String in hidden) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSearchName: Int = getColumnIndexOrThrow(_stmt, "searchName")
        val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
        val _columnIndexOfAddedKey: Int = getColumnIndexOrThrow(_stmt, "addedKey")
        val _columnIndexOfGenreNorm: Int = getColumnIndexOrThrow(_stmt, "genreNorm")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfPos: Int = getColumnIndexOrThrow(_stmt, "pos")
        val _result: MutableList<SeriesEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SeriesEntity
          val _tmpAccountKey: String
          _tmpAccountKey = _stmt.getText(_columnIndexOfAccountKey)
          val _tmpSeriesId: Int
          _tmpSeriesId = _stmt.getLong(_columnIndexOfSeriesId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSearchName: String
          _tmpSearchName = _stmt.getText(_columnIndexOfSearchName)
          val _tmpCover: String
          _tmpCover = _stmt.getText(_columnIndexOfCover)
          val _tmpCategoryId: String
          _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpAddedKey: Long
          _tmpAddedKey = _stmt.getLong(_columnIndexOfAddedKey)
          val _tmpGenreNorm: String
          _tmpGenreNorm = _stmt.getText(_columnIndexOfGenreNorm)
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpYear: Int?
          if (_stmt.isNull(_columnIndexOfYear)) {
            _tmpYear = null
          } else {
            _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          }
          val _tmpRating: Double?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          }
          val _tmpPos: Int
          _tmpPos = _stmt.getLong(_columnIndexOfPos).toInt()
          _item_1 = SeriesEntity(_tmpAccountKey,_tmpSeriesId,_tmpName,_tmpSearchName,_tmpCover,_tmpCategoryId,_tmpLastModified,_tmpAddedKey,_tmpGenreNorm,_tmpGenre,_tmpYear,_tmpRating,_tmpPos)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the subset of ids stored as vod rows of the account that are not in a hidden category.
   * Example: for ids [10, 20, 30], where 20 is not stored and 30 sits in a hidden category, the
   * result is [10]. There is no ORDER BY, so the result follows SQLite's order, not the order of
   * ids. Repeating an id in ids adds no extra rows, and an empty ids renders IN (), which matches
   * nothing.
   */
  public override suspend fun vodIdsShown(
    accountKey: String,
    ids: List<Int>,
    hidden: List<String>,
  ): List<Int> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT streamId FROM vod WHERE accountKey = ? AND streamId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND categoryId NOT IN (")
    val _inputSize_1: Int = hidden.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        // Both lists share one index sequence. Example: ids [10, 20, 30] and hidden ["x"] bind
        // accountKey at 1, the ids at 2 to 4 and "x" at 5 = 2 + ids.size.
        _argIndex = 2 + _inputSize
        for (_item_1: String in hidden) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: Int
          // Only streamId is selected, so it is read from column 0.
          _item_2 = _stmt.getLong(0).toInt()
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The series form of vodIdsShown, filtering seriesId against the same two lists with the same
   * binding layout.
   */
  public override suspend fun seriesIdsShown(
    accountKey: String,
    ids: List<Int>,
    hidden: List<String>,
  ): List<Int> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT seriesId FROM series WHERE accountKey = ? AND seriesId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND categoryId NOT IN (")
    val _inputSize_1: Int = hidden.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _argIndex = 2 + _inputSize
        for (_item_1: String in hidden) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: Int
          _item_2 = _stmt.getLong(0).toInt()
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the category rows of one account and kind in ascending position. Rows with equal
   * position have no defined order among themselves.
   */
  public override suspend fun categories(accountKey: String, kind: String): List<CategoryEntity> {
    val _sql: String = "SELECT * FROM category WHERE accountKey = ? AND kind = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        // position is stored as an integer and narrowed to Int for CategoryEntity.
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
          _item = CategoryEntity(_tmpAccountKey,_tmpKind,_tmpCategoryId,_tmpName,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the same list as categories and queries again whenever Room invalidates the category
   * table. Invalidation covers the whole table, so writes for any account or kind, including the
   * deletes in this class, cause a re-query.
   */
  public override fun categoriesFlow(accountKey: String, kind: String):
      Flow<List<CategoryEntity>> {
    val _sql: String = "SELECT * FROM category WHERE accountKey = ? AND kind = ? ORDER BY position"
    return createFlow(__db, false, arrayOf("category")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfAccountKey: Int = getColumnIndexOrThrow(_stmt, "accountKey")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<CategoryEntity> = mutableListOf()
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
          _item = CategoryEntity(_tmpAccountKey,_tmpKind,_tmpCategoryId,_tmpName,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Produces the distinct non-empty genre strings of the account's series, optionally limited to
   * one category. GROUP BY genre folds repeats, and ORDER BY MIN(pos) ranks each genre by the
   * lowest pos among its series. Example: Drama at pos 3 and 5 plus Comedy at pos 1 give [Comedy,
   * Drama]. It re-queries after any change to the series table.
   */
  public override fun seriesGenreStringsFlow(accountKey: String, categoryId: String?):
      Flow<List<String>> {
    val _sql: String =
        "SELECT genre FROM series WHERE accountKey = ? AND genre != '' AND (? IS NULL OR categoryId = ?) GROUP BY genre ORDER BY MIN(pos)"
    return createFlow(__db, false, arrayOf("series")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        // Placeholders 2 and 3 both carry categoryId. With null, the ? IS NULL test is true and
        // the category filter is lifted; otherwise only rows with that categoryId match. Changing
        // one bind without the other would make the two tests disagree.
        if (categoryId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, categoryId)
        }
        _argIndex = 3
        if (categoryId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, categoryId)
        }
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // genre is the only selected column and is never empty, because the WHERE clause
          // excludes ''.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot form of seriesGenreStringsFlow. It uses the same SQL and the same double binding of
   * categoryId, and runs once on a read-only connection outside a transaction.
   */
  public override suspend fun seriesGenreStrings(accountKey: String, categoryId: String?):
      List<String> {
    val _sql: String =
        "SELECT genre FROM series WHERE accountKey = ? AND genre != '' AND (? IS NULL OR categoryId = ?) GROUP BY genre ORDER BY MIN(pos)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountKey)
        _argIndex = 2
        if (categoryId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, categoryId)
        }
        _argIndex = 3
        if (categoryId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, categoryId)
        }
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every vod row of the account in a write transaction. Unlike deleteVodMissing, it keeps
   * none.
   */
  public override suspend fun deleteVod(accountKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM vod WHERE accountKey = ?"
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
   * Deletes every series row of the account. Its categories and sync rows are left in place.
   */
  public override suspend fun deleteSeries(accountKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM series WHERE accountKey = ?"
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
   * Removes the account's sync rows of every kind, together with the categoriesAt stamps written
   * by markCategoriesSynced.
   */
  public override suspend fun deleteSync(accountKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM catalog_sync WHERE accountKey = ?"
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
   * Removes only one kind of category for the account. deleteAccountCategories removes every kind,
   * LIVE included.
   */
  public override suspend fun deleteCategories(accountKey: String, kind: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM category WHERE accountKey = ? AND kind = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, accountKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, kind)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Covers all kinds for the account. Unlike deleteAllCategories, it has no exception for 'LIVE'.
   */
  public override suspend fun deleteAccountCategories(accountKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM category WHERE accountKey = ?"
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
   * Empties the vod table for every account at once.
   */
  public override suspend fun deleteAllVod(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM vod"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the series table for every account.
   */
  public override suspend fun deleteAllSeries(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM series"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every catalog_sync row, for all accounts and kinds.
   */
  public override suspend fun deleteAllSync(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM catalog_sync"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the categories of every account, except rows whose kind equals 'LIVE'. Those survive a
   * full wipe here, unlike with deleteAccountCategories.
   */
  public override suspend fun deleteAllCategories(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM category WHERE kind != 'LIVE'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Targets live_channel, a table this class otherwise neither writes nor reads. Only the given
   * account's rows are removed.
   */
  public override suspend fun deleteLiveChannels(accountKey: String): Unit = performSuspending(__db, false, true) { _connection ->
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
   * Clears the account's rows in live_sync. catalog_sync is cleared separately by deleteSync.
   */
  public override suspend fun deleteLiveSync(accountKey: String): Unit = performSuspending(__db, false, true) { _connection ->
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
   * Turns a caller-built query into a PagingSource of vod pages. LimitOffsetPagingSource adds
   * LIMIT and OFFSET for each page and invalidates itself when Room reports a change to the vod
   * table.
   */
  @Suppress("DEPRECATION")
  protected override fun rawVodPaging(query: SupportSQLiteQuery): PagingSource<Int, VodEntity> {
    // copyFrom captures the SQL and the bound arguments at this call. The source can then bind
    // them again for every page it loads.
    val _query: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _query.sql
    // A second RoomRawQuery with the same SQL delegates its binding to the copy, so each page run
    // reapplies the caller's arguments.
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt -> _query.getBindingFunction().invoke(_stmt) }
    return object : LimitOffsetPagingSource<VodEntity>(_rawQuery, __db, "vod") {
      /**
       * Runs one page by preparing the paged SQL and applying its bindings. Each row goes through
       * vodEntityFrom, which tolerates queries that select only some vod columns. itemCount only
       * presizes the list; the rows actually stepped decide its length.
       */
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<VodEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          buildList<VodEntity>(itemCount) {
            while (_stmt.step()) {
              add(vodEntityFrom(_stmt))
            }
          }
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * The series form of rawVodPaging. Pages are invalidated by changes to the series table.
   */
  @Suppress("DEPRECATION")
  protected override fun rawSeriesPaging(query: SupportSQLiteQuery): PagingSource<Int, SeriesEntity> {
    val _query: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _query.sql
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt -> _query.getBindingFunction().invoke(_stmt) }
    return object : LimitOffsetPagingSource<SeriesEntity>(_rawQuery, __db, "series") {
      /**
       * Maps each row of a series page through seriesEntityFrom, so a raw query may leave out
       * numeric or nullable columns.
       */
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<SeriesEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          buildList<SeriesEntity>(itemCount) {
            while (_stmt.step()) {
              add(seriesEntityFrom(_stmt))
            }
          }
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * Runs the caller's SQL and bindings once, without paging, on a read-only connection. Each row
   * is mapped through vodEntityFrom.
   */
  @Suppress("DEPRECATION")
  protected override suspend fun rawVod(query: SupportSQLiteQuery): List<VodEntity> {
    val _query: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The bindings must be applied before the first step, because the statement reads its
        // parameters when it starts running.
        _query.getBindingFunction().invoke(_stmt)
        buildList<VodEntity> {
          while (_stmt.step()) {
            add(vodEntityFrom(_stmt))
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The series form of rawVod, with rows mapped through seriesEntityFrom.
   */
  @Suppress("DEPRECATION")
  protected override suspend fun rawSeries(query: SupportSQLiteQuery): List<SeriesEntity> {
    val _query: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _query.getBindingFunction().invoke(_stmt)
        buildList<SeriesEntity> {
          while (_stmt.step()) {
            add(seriesEntityFrom(_stmt))
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps the current row of a statement whose column set is not fixed. getColumnIndex returns -1
   * for an absent column instead of throwing. An absent non-null text column makes error() throw
   * IllegalStateException, an absent non-null number becomes 0, and an absent nullable column
   * becomes null. Example: a query selecting only the six text columns yields entities with
   * streamId 0, added 0, pos 0 and a null rating and year. The indices are looked up again for
   * every row.
   */
  private fun vodEntityFrom(statement: SQLiteStatement): VodEntity {
    val _columnIndexOfAccountKey: Int = getColumnIndex(statement, "accountKey")
    val _columnIndexOfStreamId: Int = getColumnIndex(statement, "streamId")
    val _columnIndexOfName: Int = getColumnIndex(statement, "name")
    val _columnIndexOfSearchName: Int = getColumnIndex(statement, "searchName")
    val _columnIndexOfIcon: Int = getColumnIndex(statement, "icon")
    val _columnIndexOfCategoryId: Int = getColumnIndex(statement, "categoryId")
    val _columnIndexOfContainerExt: Int = getColumnIndex(statement, "containerExt")
    val _columnIndexOfRating: Int = getColumnIndex(statement, "rating")
    val _columnIndexOfAdded: Int = getColumnIndex(statement, "added")
    val _columnIndexOfYear: Int = getColumnIndex(statement, "year")
    val _columnIndexOfPos: Int = getColumnIndex(statement, "pos")
    val _result: VodEntity
    val _tmpAccountKey: String
    // The String fields have no fallback value, so a raw vod query must select accountKey, name,
    // searchName, icon, categoryId and containerExt.
    if (_columnIndexOfAccountKey == -1) {
      error("Missing value for a NON-NULL column 'accountKey', found NULL value instead.")
    } else {
      _tmpAccountKey = statement.getText(_columnIndexOfAccountKey)
    }
    val _tmpStreamId: Int
    // Non-null numbers fall back to 0 when their column is absent. A streamId of 0 can therefore
    // mean the column was not selected.
    if (_columnIndexOfStreamId == -1) {
      _tmpStreamId = 0
    } else {
      _tmpStreamId = statement.getLong(_columnIndexOfStreamId).toInt()
    }
    val _tmpName: String
    if (_columnIndexOfName == -1) {
      error("Missing value for a NON-NULL column 'name', found NULL value instead.")
    } else {
      _tmpName = statement.getText(_columnIndexOfName)
    }
    val _tmpSearchName: String
    if (_columnIndexOfSearchName == -1) {
      error("Missing value for a NON-NULL column 'searchName', found NULL value instead.")
    } else {
      _tmpSearchName = statement.getText(_columnIndexOfSearchName)
    }
    val _tmpIcon: String
    if (_columnIndexOfIcon == -1) {
      error("Missing value for a NON-NULL column 'icon', found NULL value instead.")
    } else {
      _tmpIcon = statement.getText(_columnIndexOfIcon)
    }
    val _tmpCategoryId: String
    if (_columnIndexOfCategoryId == -1) {
      error("Missing value for a NON-NULL column 'categoryId', found NULL value instead.")
    } else {
      _tmpCategoryId = statement.getText(_columnIndexOfCategoryId)
    }
    val _tmpContainerExt: String
    if (_columnIndexOfContainerExt == -1) {
      error("Missing value for a NON-NULL column 'containerExt', found NULL value instead.")
    } else {
      _tmpContainerExt = statement.getText(_columnIndexOfContainerExt)
    }
    val _tmpRating: Double?
    if (_columnIndexOfRating == -1 || statement.isNull(_columnIndexOfRating)) {
      _tmpRating = null
    } else {
      _tmpRating = statement.getDouble(_columnIndexOfRating)
    }
    val _tmpAdded: Long
    if (_columnIndexOfAdded == -1) {
      _tmpAdded = 0L
    } else {
      _tmpAdded = statement.getLong(_columnIndexOfAdded)
    }
    val _tmpYear: Int?
    if (_columnIndexOfYear == -1 || statement.isNull(_columnIndexOfYear)) {
      _tmpYear = null
    } else {
      _tmpYear = statement.getLong(_columnIndexOfYear).toInt()
    }
    val _tmpPos: Int
    if (_columnIndexOfPos == -1) {
      _tmpPos = 0
    } else {
      _tmpPos = statement.getLong(_columnIndexOfPos).toInt()
    }
    _result = VodEntity(_tmpAccountKey,_tmpStreamId,_tmpName,_tmpSearchName,_tmpIcon,_tmpCategoryId,_tmpContainerExt,_tmpRating,_tmpAdded,_tmpYear,_tmpPos)
    return _result
  }

  /**
   * Follows the same rules as vodEntityFrom for series. Absent text columns such as cover,
   * genreNorm or genre throw. Absent seriesId, lastModified, addedKey and pos become 0, and absent
   * year or rating become null. A lastModified read as 0 is the value the stamped queries exclude.
   */
  private fun seriesEntityFrom(statement: SQLiteStatement): SeriesEntity {
    val _columnIndexOfAccountKey: Int = getColumnIndex(statement, "accountKey")
    val _columnIndexOfSeriesId: Int = getColumnIndex(statement, "seriesId")
    val _columnIndexOfName: Int = getColumnIndex(statement, "name")
    val _columnIndexOfSearchName: Int = getColumnIndex(statement, "searchName")
    val _columnIndexOfCover: Int = getColumnIndex(statement, "cover")
    val _columnIndexOfCategoryId: Int = getColumnIndex(statement, "categoryId")
    val _columnIndexOfLastModified: Int = getColumnIndex(statement, "lastModified")
    val _columnIndexOfAddedKey: Int = getColumnIndex(statement, "addedKey")
    val _columnIndexOfGenreNorm: Int = getColumnIndex(statement, "genreNorm")
    val _columnIndexOfGenre: Int = getColumnIndex(statement, "genre")
    val _columnIndexOfYear: Int = getColumnIndex(statement, "year")
    val _columnIndexOfRating: Int = getColumnIndex(statement, "rating")
    val _columnIndexOfPos: Int = getColumnIndex(statement, "pos")
    val _result: SeriesEntity
    val _tmpAccountKey: String
    if (_columnIndexOfAccountKey == -1) {
      error("Missing value for a NON-NULL column 'accountKey', found NULL value instead.")
    } else {
      _tmpAccountKey = statement.getText(_columnIndexOfAccountKey)
    }
    val _tmpSeriesId: Int
    // seriesId falls back to 0 like streamId in vodEntityFrom, so a 0 here may mean the column was
    // not selected.
    if (_columnIndexOfSeriesId == -1) {
      _tmpSeriesId = 0
    } else {
      _tmpSeriesId = statement.getLong(_columnIndexOfSeriesId).toInt()
    }
    val _tmpName: String
    if (_columnIndexOfName == -1) {
      error("Missing value for a NON-NULL column 'name', found NULL value instead.")
    } else {
      _tmpName = statement.getText(_columnIndexOfName)
    }
    val _tmpSearchName: String
    if (_columnIndexOfSearchName == -1) {
      error("Missing value for a NON-NULL column 'searchName', found NULL value instead.")
    } else {
      _tmpSearchName = statement.getText(_columnIndexOfSearchName)
    }
    val _tmpCover: String
    if (_columnIndexOfCover == -1) {
      error("Missing value for a NON-NULL column 'cover', found NULL value instead.")
    } else {
      _tmpCover = statement.getText(_columnIndexOfCover)
    }
    val _tmpCategoryId: String
    if (_columnIndexOfCategoryId == -1) {
      error("Missing value for a NON-NULL column 'categoryId', found NULL value instead.")
    } else {
      _tmpCategoryId = statement.getText(_columnIndexOfCategoryId)
    }
    val _tmpLastModified: Long
    // lastModified and addedKey are Longs and fall back to 0L when absent.
    if (_columnIndexOfLastModified == -1) {
      _tmpLastModified = 0L
    } else {
      _tmpLastModified = statement.getLong(_columnIndexOfLastModified)
    }
    val _tmpAddedKey: Long
    if (_columnIndexOfAddedKey == -1) {
      _tmpAddedKey = 0L
    } else {
      _tmpAddedKey = statement.getLong(_columnIndexOfAddedKey)
    }
    val _tmpGenreNorm: String
    if (_columnIndexOfGenreNorm == -1) {
      error("Missing value for a NON-NULL column 'genreNorm', found NULL value instead.")
    } else {
      _tmpGenreNorm = statement.getText(_columnIndexOfGenreNorm)
    }
    val _tmpGenre: String
    if (_columnIndexOfGenre == -1) {
      error("Missing value for a NON-NULL column 'genre', found NULL value instead.")
    } else {
      _tmpGenre = statement.getText(_columnIndexOfGenre)
    }
    val _tmpYear: Int?
    if (_columnIndexOfYear == -1 || statement.isNull(_columnIndexOfYear)) {
      _tmpYear = null
    } else {
      _tmpYear = statement.getLong(_columnIndexOfYear).toInt()
    }
    val _tmpRating: Double?
    if (_columnIndexOfRating == -1 || statement.isNull(_columnIndexOfRating)) {
      _tmpRating = null
    } else {
      _tmpRating = statement.getDouble(_columnIndexOfRating)
    }
    val _tmpPos: Int
    if (_columnIndexOfPos == -1) {
      _tmpPos = 0
    } else {
      _tmpPos = statement.getLong(_columnIndexOfPos).toInt()
    }
    _result = SeriesEntity(_tmpAccountKey,_tmpSeriesId,_tmpName,_tmpSearchName,_tmpCover,_tmpCategoryId,_tmpLastModified,_tmpAddedKey,_tmpGenreNorm,_tmpGenre,_tmpYear,_tmpRating,_tmpPos)
    return _result
  }

  /**
   * Reports the type converters the DAO depends on.
   */
  public companion object {
    /**
     * The list is empty because every mapped field is a String, a number or a Boolean, bound and
     * read with the statement's own typed methods.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
