/*
 * Gives the abstract CatalogDatabase a concrete Room database over twelve tables: vod and series
 * items, catalog and live sync state, categories, live channels, and the guide tables for
 * programs, descriptions, stream maps and feeds. When the database opens, Room asks
 * createOpenDelegate for a delegate. For a fresh file the delegate creates every table and index;
 * otherwise onValidateSchema compares each table on disk with the expected shape. The same twelve
 * table names are listed in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding, renaming or removing a table means
 * editing all five places together. The three DAOs are built lazily on first use and each receives
 * this database instance.
 */
package com.solrivia.app.data.catalog.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The database instance owns the three DAO instances below, and every DAO is handed this same
 * object. Schema text, validation data and table lists in this class must all describe the same
 * tables, indices and key orders.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "RemoveRedundantBackticks"])
public class CatalogDatabase_Impl : CatalogDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to dao() still build exactly
   * one CatalogDao_Impl per database instance. Nothing is constructed until dao() reads value.
   */
  private val _catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }

  /**
   * Built on the first call to liveDao() and reused after that. Like the other DAOs, it is bound
   * to this database.
   */
  private val _liveChannelDao: Lazy<LiveChannelDao> = lazy {
    LiveChannelDao_Impl(this)
  }

  /**
   * Built on the first call to guideDao() and reused after that. It shares this database, and
   * therefore its invalidation tracker, with the other two DAOs.
   */
  private val _guideDao: Lazy<GuideDao> = lazy {
    GuideDao_Impl(this)
  }

  /**
   * Room calls this while opening the database and uses the returned delegate to create, validate
   * or migrate the file. Every callback below receives the raw connection, not the DAO layer.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first constructor argument is the schema version, 6. The first hash string is the same
    // literal that createAllTables writes into room_master_table, so a database created here
    // records the hash this delegate carries.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "03601d2490293f472d52413775eaab57", "4ef05edff318a62b3871215c504e60ea") {
      // Runs only for a new database. Every statement uses IF NOT EXISTS, so tables and indices
      // that already exist are left untouched instead of raising an error. Most tables lead their
      // primary key with accountKey, which keeps rows from different accounts apart in a single
      // file.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vod` (`accountKey` TEXT NOT NULL, `streamId` INTEGER NOT NULL, `name` TEXT NOT NULL, `searchName` TEXT NOT NULL, `icon` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `containerExt` TEXT NOT NULL, `rating` REAL, `added` INTEGER NOT NULL, `year` INTEGER, `pos` INTEGER NOT NULL, PRIMARY KEY(`accountKey`, `streamId`))")
        // The column order and directions here must match the TableInfo.Index built for vod in
        // onValidateSchema exactly. For example, listing added as ASC in one place and DESC in the
        // other makes validation fail. If a query filters by account and orders by added
        // descending and then pos, SQLite can walk this index instead of sorting.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_accountKey_added_pos` ON `vod` (`accountKey` ASC, `added` DESC, `pos` ASC)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_accountKey_categoryId_added_pos` ON `vod` (`accountKey` ASC, `categoryId` ASC, `added` DESC, `pos` ASC)")
        // No sort direction is given, and SQLite treats that as ascending. That is why the
        // validation entry for this index lists ASC for all three columns.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_accountKey_searchName_pos` ON `vod` (`accountKey`, `searchName`, `pos`)")
        // Only year and rating lack NOT NULL, and the validation map marks exactly those two
        // columns as nullable. A series row is unique per account and seriesId. A second insert
        // with the same pair conflicts with the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `series` (`accountKey` TEXT NOT NULL, `seriesId` INTEGER NOT NULL, `name` TEXT NOT NULL, `searchName` TEXT NOT NULL, `cover` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `lastModified` INTEGER NOT NULL, `addedKey` INTEGER NOT NULL, `genreNorm` TEXT NOT NULL, `genre` TEXT NOT NULL, `year` INTEGER, `rating` REAL, `pos` INTEGER NOT NULL, PRIMARY KEY(`accountKey`, `seriesId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_accountKey_lastModified` ON `series` (`accountKey`, `lastModified`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_accountKey_categoryId_lastModified` ON `series` (`accountKey`, `categoryId`, `lastModified`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_accountKey_addedKey_pos` ON `series` (`accountKey` ASC, `addedKey` DESC, `pos` ASC)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_accountKey_categoryId_addedKey_pos` ON `series` (`accountKey` ASC, `categoryId` ASC, `addedKey` DESC, `pos` ASC)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_series_accountKey_searchName_pos` ON `series` (`accountKey`, `searchName`, `pos`)")
        // Holds one row per account and kind. errorMsg is the only nullable column. ok is declared
        // INTEGER, since SQLite has no separate boolean type.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_sync` (`accountKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, `lastAttemptAt` INTEGER NOT NULL, `ok` INTEGER NOT NULL, `errorMsg` TEXT, `itemCount` INTEGER NOT NULL, `categoriesAt` INTEGER NOT NULL, PRIMARY KEY(`accountKey`, `kind`))")
        // The three-part key allows the same categoryId to exist under different kinds for one
        // account. A repeated accountKey, kind and categoryId triple conflicts with the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `category` (`accountKey` TEXT NOT NULL, `kind` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`accountKey`, `kind`, `categoryId`))")
        // The key is accountKey plus position, not streamId. The schema therefore allows the same
        // streamId to occupy two positions for one account, while two rows can never share a
        // position.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `live_channel` (`accountKey` TEXT NOT NULL, `position` INTEGER NOT NULL, `streamId` INTEGER NOT NULL, `num` INTEGER NOT NULL, `name` TEXT NOT NULL, `searchName` TEXT NOT NULL, `icon` TEXT NOT NULL, `epgChannelId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `tvArchive` INTEGER NOT NULL, `tvArchiveDuration` INTEGER NOT NULL, `added` INTEGER NOT NULL, PRIMARY KEY(`accountKey`, `position`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_live_channel_accountKey_categoryId_position` ON `live_channel` (`accountKey`, `categoryId`, `position`)")
        // The primary key is accountKey alone, so each account holds at most one live_sync row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `live_sync` (`accountKey` TEXT NOT NULL, `source` TEXT NOT NULL, `scope` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, `diskAt` INTEGER NOT NULL, `itemCount` INTEGER NOT NULL, PRIMARY KEY(`accountKey`))")
        // Holds one row per account and origin. copyId carries the same column name as the leading
        // key column of epg_program, epg_desc, epg_stream_map and epg_feed_channel. No foreign key
        // is declared, so SQLite does not enforce that link.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `epg_sync` (`accountKey` TEXT NOT NULL, `origin` TEXT NOT NULL, `scope` TEXT NOT NULL, `copyId` INTEGER NOT NULL, `fetchedAt` INTEGER NOT NULL, `atSec` INTEGER NOT NULL, `fromSec` INTEGER NOT NULL, `windowToSec` INTEGER NOT NULL, `lastStopSec` INTEGER NOT NULL, `programCount` INTEGER NOT NULL, `complete` INTEGER NOT NULL, PRIMARY KEY(`accountKey`, `origin`))")
        // Within one copyId and channelKey, a start second can hold only one program. Inserting
        // another program that starts at the same second conflicts with the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `epg_program` (`copyId` INTEGER NOT NULL, `channelKey` TEXT NOT NULL, `startSec` INTEGER NOT NULL, `stopSec` INTEGER NOT NULL, `title` TEXT NOT NULL, `hasDesc` INTEGER NOT NULL, PRIMARY KEY(`copyId`, `channelKey`, `startSec`))")
        // Uses exactly the same three-part key as epg_program, so a description row lines up with
        // a program row by copyId, channelKey and startSec. Nothing in the schema ties the hasDesc
        // flag in epg_program to whether a matching row exists here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `epg_desc` (`copyId` INTEGER NOT NULL, `channelKey` TEXT NOT NULL, `startSec` INTEGER NOT NULL, `text` TEXT NOT NULL, PRIMARY KEY(`copyId`, `channelKey`, `startSec`))")
        // Maps a streamId to a channelKey inside one copyId. Each stream maps to at most one
        // channelKey per copy, while several streams may share one channelKey.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `epg_stream_map` (`copyId` INTEGER NOT NULL, `streamId` INTEGER NOT NULL, `channelKey` TEXT NOT NULL, PRIMARY KEY(`copyId`, `streamId`))")
        // This is the only table here whose key is a single TEXT column. Each feedKey has at most
        // one row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `epg_feed` (`feedKey` TEXT NOT NULL, `copyId` INTEGER NOT NULL, `fetchedAt` INTEGER NOT NULL, `windowToSec` INTEGER NOT NULL, `programCount` INTEGER NOT NULL, `channelCount` INTEGER NOT NULL, PRIMARY KEY(`feedKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `epg_feed_channel` (`copyId` INTEGER NOT NULL, `channelId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `ord` INTEGER NOT NULL, PRIMARY KEY(`copyId`, `channelId`))")
        // The index is not unique, so two channels in one copyId may share an ord value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_feed_channel_copyId_ord` ON `epg_feed_channel` (`copyId`, `ord`)")
        // Room's bookkeeping table. It is created here but left out of dropAllTables, the
        // invalidation tracker and clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // id is the INTEGER PRIMARY KEY and is always written with the same fixed value. INSERT OR
        // REPLACE therefore overwrites a single row instead of adding another one. The hash
        // literal must stay identical to the first hash passed to the delegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '03601d2490293f472d52413775eaab57')")
      }

      // Drops the twelve data tables but keeps room_master_table. IF EXISTS makes each statement
      // succeed even if a table is already gone. Room uses this when it rebuilds the schema
      // destructively.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `vod`")
        connection.execSQL("DROP TABLE IF EXISTS `series`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_sync`")
        connection.execSQL("DROP TABLE IF EXISTS `category`")
        connection.execSQL("DROP TABLE IF EXISTS `live_channel`")
        connection.execSQL("DROP TABLE IF EXISTS `live_sync`")
        connection.execSQL("DROP TABLE IF EXISTS `epg_sync`")
        connection.execSQL("DROP TABLE IF EXISTS `epg_program`")
        connection.execSQL("DROP TABLE IF EXISTS `epg_desc`")
        connection.execSQL("DROP TABLE IF EXISTS `epg_stream_map`")
        connection.execSQL("DROP TABLE IF EXISTS `epg_feed`")
        connection.execSQL("DROP TABLE IF EXISTS `epg_feed_channel`")
      }

      // Runs on every open, and it must run before change notifications can reach observers. It
      // sets up the invalidation tracker on this connection so that writes to the tracked tables
      // reach observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration is applied. It removes the FTS sync triggers on this connection
      // before the schema changes.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Each table follows the same pattern: build the expected TableInfo from columns, foreign
      // keys and indices, read the real one from the connection, and compare them with equals. The
      // first table that differs ends the method with a failure message naming the table, the
      // expected shape and the shape found. Later tables are then not checked, so the table order
      // only decides which mismatch gets reported.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsVod: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, notNull, primary key position, default value,
        // and how the column was created. Position is 1-based within the key, and 0 means the
        // column is not part of it. Here accountKey is 1 and streamId is 2, which mirrors PRIMARY
        // KEY(accountKey, streamId) in the CREATE statement.
        _columnsVod.put("accountKey", TableInfo.Column("accountKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVod.put("streamId", TableInfo.Column("streamId", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVod.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVod.put("searchName", TableInfo.Column("searchName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVod.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVod.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVod.put("containerExt", TableInfo.Column("containerExt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is false because the DDL declares rating as plain REAL without NOT NULL. Adding
        // NOT NULL in only one of the two places breaks validation.
        _columnsVod.put("rating", TableInfo.Column("rating", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVod.put("added", TableInfo.Column("added", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVod.put("year", TableInfo.Column("year", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVod.put("pos", TableInfo.Column("pos", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The set stays empty because the CREATE statement declares no foreign keys. A foreign key
        // added to the table on disk would then fail the equals check.
        val _foreignKeysVod: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVod: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique, columns, and per-column orders. unique is false
        // because every index here is created with plain CREATE INDEX, not CREATE UNIQUE INDEX.
        _indicesVod.add(TableInfo.Index("index_vod_accountKey_added_pos", false,
            listOf("accountKey", "added", "pos"), listOf("ASC", "DESC", "ASC")))
        _indicesVod.add(TableInfo.Index("index_vod_accountKey_categoryId_added_pos", false,
            listOf("accountKey", "categoryId", "added", "pos"), listOf("ASC", "ASC", "DESC", "ASC")))
        _indicesVod.add(TableInfo.Index("index_vod_accountKey_searchName_pos", false,
            listOf("accountKey", "searchName", "pos"), listOf("ASC", "ASC", "ASC")))
        val _infoVod: TableInfo = TableInfo("vod", _columnsVod, _foreignKeysVod, _indicesVod)
        // Reads the table's actual columns, foreign keys and indices from the open connection. If
        // the table is missing, the result cannot equal the expected info, so validation fails for
        // this table.
        val _existingVod: TableInfo = read(connection, "vod")
        // Comparison uses TableInfo equality over the name, column map, foreign keys and indices
        // built above. A type change, a nullability change, a shifted key position or a changed
        // index order is enough to fail it.
        if (!_infoVod.equals(_existingVod)) {
          // trimMargin strips everything up to and including each leading pipe. The message
          // becomes the table and its entity class, then the expected TableInfo, then the found
          // one, each printed through its toString.
          return ValidationResult(false, """
              |vod(com.solrivia.app.data.catalog.db.VodEntity).
              | Expected:
              |""".trimMargin() + _infoVod + """
              |
              | Found:
              |""".trimMargin() + _existingVod)
        }
        // Series has thirteen columns. Only accountKey and seriesId take key positions 1 and 2,
        // and only year and rating are nullable.
        val _columnsSeries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSeries.put("accountKey", TableInfo.Column("accountKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("seriesId", TableInfo.Column("seriesId", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("searchName", TableInfo.Column("searchName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("cover", TableInfo.Column("cover", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("lastModified", TableInfo.Column("lastModified", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("addedKey", TableInfo.Column("addedKey", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("genreNorm", TableInfo.Column("genreNorm", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("genre", TableInfo.Column("genre", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("year", TableInfo.Column("year", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("rating", TableInfo.Column("rating", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSeries.put("pos", TableInfo.Column("pos", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSeries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSeries: MutableSet<TableInfo.Index> = mutableSetOf()
        // The first two series indices have no explicit direction in their CREATE statements, so
        // ASC is listed for every column.
        _indicesSeries.add(TableInfo.Index("index_series_accountKey_lastModified", false,
            listOf("accountKey", "lastModified"), listOf("ASC", "ASC")))
        _indicesSeries.add(TableInfo.Index("index_series_accountKey_categoryId_lastModified", false,
            listOf("accountKey", "categoryId", "lastModified"), listOf("ASC", "ASC", "ASC")))
        _indicesSeries.add(TableInfo.Index("index_series_accountKey_addedKey_pos", false,
            listOf("accountKey", "addedKey", "pos"), listOf("ASC", "DESC", "ASC")))
        // addedKey is DESC in both this entry and its CREATE statement. The other columns are ASC,
        // so the order list must keep four entries in the same sequence as the columns.
        _indicesSeries.add(TableInfo.Index("index_series_accountKey_categoryId_addedKey_pos", false,
            listOf("accountKey", "categoryId", "addedKey", "pos"),
            listOf("ASC", "ASC", "DESC", "ASC")))
        _indicesSeries.add(TableInfo.Index("index_series_accountKey_searchName_pos", false,
            listOf("accountKey", "searchName", "pos"), listOf("ASC", "ASC", "ASC")))
        val _infoSeries: TableInfo = TableInfo("series", _columnsSeries, _foreignKeysSeries,
            _indicesSeries)
        val _existingSeries: TableInfo = read(connection, "series")
        if (!_infoSeries.equals(_existingSeries)) {
          return ValidationResult(false, """
              |series(com.solrivia.app.data.catalog.db.SeriesEntity).
              | Expected:
              |""".trimMargin() + _infoSeries + """
              |
              | Found:
              |""".trimMargin() + _existingSeries)
        }
        // catalog_sync declares no indices, so its index set stays empty. A secondary index added
        // only in the DDL would fail this comparison.
        val _columnsCatalogSync: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCatalogSync.put("accountKey", TableInfo.Column("accountKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSync.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        // fetchedAt, lastAttemptAt and categoriesAt are all declared NOT NULL. Only errorMsg is
        // marked nullable in this table.
        _columnsCatalogSync.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSync.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSync.put("ok", TableInfo.Column("ok", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSync.put("errorMsg", TableInfo.Column("errorMsg", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSync.put("itemCount", TableInfo.Column("itemCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogSync.put("categoriesAt", TableInfo.Column("categoriesAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogSync: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogSync: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogSync: TableInfo = TableInfo("catalog_sync", _columnsCatalogSync,
            _foreignKeysCatalogSync, _indicesCatalogSync)
        val _existingCatalogSync: TableInfo = read(connection, "catalog_sync")
        if (!_infoCatalogSync.equals(_existingCatalogSync)) {
          return ValidationResult(false, """
              |catalog_sync(com.solrivia.app.data.catalog.db.CatalogSyncEntity).
              | Expected:
              |""".trimMargin() + _infoCatalogSync + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogSync)
        }
        // category has a three-column key. accountKey, kind and categoryId take positions 1, 2 and
        // 3, matching their order in the PRIMARY KEY clause.
        val _columnsCategory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCategory.put("accountKey", TableInfo.Column("accountKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategory.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategory.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategory.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategory.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCategory: TableInfo = TableInfo("category", _columnsCategory, _foreignKeysCategory,
            _indicesCategory)
        val _existingCategory: TableInfo = read(connection, "category")
        if (!_infoCategory.equals(_existingCategory)) {
          return ValidationResult(false, """
              |category(com.solrivia.app.data.catalog.db.CategoryEntity).
              | Expected:
              |""".trimMargin() + _infoCategory + """
              |
              | Found:
              |""".trimMargin() + _existingCategory)
        }
        // position takes key position 2 here and streamId takes 0, mirroring the CREATE statement
        // where position rather than streamId completes the key.
        val _columnsLiveChannel: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLiveChannel.put("accountKey", TableInfo.Column("accountKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannel.put("position", TableInfo.Column("position", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannel.put("streamId", TableInfo.Column("streamId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannel.put("num", TableInfo.Column("num", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannel.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannel.put("searchName", TableInfo.Column("searchName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannel.put("icon", TableInfo.Column("icon", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannel.put("epgChannelId", TableInfo.Column("epgChannelId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannel.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannel.put("tvArchive", TableInfo.Column("tvArchive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannel.put("tvArchiveDuration", TableInfo.Column("tvArchiveDuration",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveChannel.put("added", TableInfo.Column("added", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLiveChannel: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLiveChannel: MutableSet<TableInfo.Index> = mutableSetOf()
        // The live_channel index is non-unique and all ascending, matching the direction-free
        // CREATE INDEX for the same three columns.
        _indicesLiveChannel.add(TableInfo.Index("index_live_channel_accountKey_categoryId_position",
            false, listOf("accountKey", "categoryId", "position"), listOf("ASC", "ASC", "ASC")))
        val _infoLiveChannel: TableInfo = TableInfo("live_channel", _columnsLiveChannel,
            _foreignKeysLiveChannel, _indicesLiveChannel)
        val _existingLiveChannel: TableInfo = read(connection, "live_channel")
        if (!_infoLiveChannel.equals(_existingLiveChannel)) {
          return ValidationResult(false, """
              |live_channel(com.solrivia.app.data.catalog.db.LiveChannelEntity).
              | Expected:
              |""".trimMargin() + _infoLiveChannel + """
              |
              | Found:
              |""".trimMargin() + _existingLiveChannel)
        }
        // accountKey has key position 1 and no other column is in the key, matching the
        // single-column primary key of live_sync.
        val _columnsLiveSync: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLiveSync.put("accountKey", TableInfo.Column("accountKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSync.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSync.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSync.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSync.put("diskAt", TableInfo.Column("diskAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLiveSync.put("itemCount", TableInfo.Column("itemCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLiveSync: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLiveSync: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLiveSync: TableInfo = TableInfo("live_sync", _columnsLiveSync,
            _foreignKeysLiveSync, _indicesLiveSync)
        val _existingLiveSync: TableInfo = read(connection, "live_sync")
        if (!_infoLiveSync.equals(_existingLiveSync)) {
          return ValidationResult(false, """
              |live_sync(com.solrivia.app.data.catalog.db.LiveSyncEntity).
              | Expected:
              |""".trimMargin() + _infoLiveSync + """
              |
              | Found:
              |""".trimMargin() + _existingLiveSync)
        }
        // Eleven columns, all NOT NULL. accountKey and origin are key positions 1 and 2, and
        // copyId is an ordinary column here, unlike in the guide tables where it leads the key.
        val _columnsEpgSync: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpgSync.put("accountKey", TableInfo.Column("accountKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgSync.put("origin", TableInfo.Column("origin", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgSync.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgSync.put("copyId", TableInfo.Column("copyId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgSync.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgSync.put("atSec", TableInfo.Column("atSec", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgSync.put("fromSec", TableInfo.Column("fromSec", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgSync.put("windowToSec", TableInfo.Column("windowToSec", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgSync.put("lastStopSec", TableInfo.Column("lastStopSec", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgSync.put("programCount", TableInfo.Column("programCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgSync.put("complete", TableInfo.Column("complete", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpgSync: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpgSync: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEpgSync: TableInfo = TableInfo("epg_sync", _columnsEpgSync, _foreignKeysEpgSync,
            _indicesEpgSync)
        val _existingEpgSync: TableInfo = read(connection, "epg_sync")
        if (!_infoEpgSync.equals(_existingEpgSync)) {
          return ValidationResult(false, """
              |epg_sync(com.solrivia.app.data.catalog.db.EpgSyncEntity).
              | Expected:
              |""".trimMargin() + _infoEpgSync + """
              |
              | Found:
              |""".trimMargin() + _existingEpgSync)
        }
        // copyId, channelKey and startSec take key positions 1, 2 and 3, in the same order as the
        // PRIMARY KEY clause of epg_program.
        val _columnsEpgProgram: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpgProgram.put("copyId", TableInfo.Column("copyId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgProgram.put("channelKey", TableInfo.Column("channelKey", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgProgram.put("startSec", TableInfo.Column("startSec", "INTEGER", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgProgram.put("stopSec", TableInfo.Column("stopSec", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgProgram.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgProgram.put("hasDesc", TableInfo.Column("hasDesc", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpgProgram: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpgProgram: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEpgProgram: TableInfo = TableInfo("epg_program", _columnsEpgProgram,
            _foreignKeysEpgProgram, _indicesEpgProgram)
        val _existingEpgProgram: TableInfo = read(connection, "epg_program")
        if (!_infoEpgProgram.equals(_existingEpgProgram)) {
          return ValidationResult(false, """
              |epg_program(com.solrivia.app.data.catalog.db.EpgProgramEntity).
              | Expected:
              |""".trimMargin() + _infoEpgProgram + """
              |
              | Found:
              |""".trimMargin() + _existingEpgProgram)
        }
        // epg_desc repeats the same three key positions as epg_program. The only other column is
        // text.
        val _columnsEpgDesc: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpgDesc.put("copyId", TableInfo.Column("copyId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgDesc.put("channelKey", TableInfo.Column("channelKey", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgDesc.put("startSec", TableInfo.Column("startSec", "INTEGER", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgDesc.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpgDesc: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpgDesc: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEpgDesc: TableInfo = TableInfo("epg_desc", _columnsEpgDesc, _foreignKeysEpgDesc,
            _indicesEpgDesc)
        val _existingEpgDesc: TableInfo = read(connection, "epg_desc")
        if (!_infoEpgDesc.equals(_existingEpgDesc)) {
          return ValidationResult(false, """
              |epg_desc(com.solrivia.app.data.catalog.db.EpgDescEntity).
              | Expected:
              |""".trimMargin() + _infoEpgDesc + """
              |
              | Found:
              |""".trimMargin() + _existingEpgDesc)
        }
        // copyId and streamId form the key. channelKey has position 0 because it is only the
        // mapped value.
        val _columnsEpgStreamMap: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpgStreamMap.put("copyId", TableInfo.Column("copyId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgStreamMap.put("streamId", TableInfo.Column("streamId", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgStreamMap.put("channelKey", TableInfo.Column("channelKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpgStreamMap: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpgStreamMap: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEpgStreamMap: TableInfo = TableInfo("epg_stream_map", _columnsEpgStreamMap,
            _foreignKeysEpgStreamMap, _indicesEpgStreamMap)
        val _existingEpgStreamMap: TableInfo = read(connection, "epg_stream_map")
        if (!_infoEpgStreamMap.equals(_existingEpgStreamMap)) {
          return ValidationResult(false, """
              |epg_stream_map(com.solrivia.app.data.catalog.db.EpgStreamMapEntity).
              | Expected:
              |""".trimMargin() + _infoEpgStreamMap + """
              |
              | Found:
              |""".trimMargin() + _existingEpgStreamMap)
        }
        // feedKey is the only key column, at position 1. copyId is an ordinary NOT NULL column in
        // this table.
        val _columnsEpgFeed: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpgFeed.put("feedKey", TableInfo.Column("feedKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgFeed.put("copyId", TableInfo.Column("copyId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgFeed.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgFeed.put("windowToSec", TableInfo.Column("windowToSec", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgFeed.put("programCount", TableInfo.Column("programCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgFeed.put("channelCount", TableInfo.Column("channelCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpgFeed: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpgFeed: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEpgFeed: TableInfo = TableInfo("epg_feed", _columnsEpgFeed, _foreignKeysEpgFeed,
            _indicesEpgFeed)
        val _existingEpgFeed: TableInfo = read(connection, "epg_feed")
        if (!_infoEpgFeed.equals(_existingEpgFeed)) {
          return ValidationResult(false, """
              |epg_feed(com.solrivia.app.data.catalog.db.EpgFeedEntity).
              | Expected:
              |""".trimMargin() + _infoEpgFeed + """
              |
              | Found:
              |""".trimMargin() + _existingEpgFeed)
        }
        // copyId and channelId form the key. ord is a plain NOT NULL column that the single
        // secondary index below covers.
        val _columnsEpgFeedChannel: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpgFeedChannel.put("copyId", TableInfo.Column("copyId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgFeedChannel.put("channelId", TableInfo.Column("channelId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgFeedChannel.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpgFeedChannel.put("ord", TableInfo.Column("ord", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpgFeedChannel: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpgFeedChannel: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both columns are ascending, matching the direction-free CREATE INDEX for copyId and ord.
        _indicesEpgFeedChannel.add(TableInfo.Index("index_epg_feed_channel_copyId_ord", false,
            listOf("copyId", "ord"), listOf("ASC", "ASC")))
        val _infoEpgFeedChannel: TableInfo = TableInfo("epg_feed_channel", _columnsEpgFeedChannel,
            _foreignKeysEpgFeedChannel, _indicesEpgFeedChannel)
        val _existingEpgFeedChannel: TableInfo = read(connection, "epg_feed_channel")
        if (!_infoEpgFeedChannel.equals(_existingEpgFeedChannel)) {
          return ValidationResult(false, """
              |epg_feed_channel(com.solrivia.app.data.catalog.db.EpgFeedChannelEntity).
              | Expected:
              |""".trimMargin() + _infoEpgFeedChannel + """
              |
              | Found:
              |""".trimMargin() + _existingEpgFeedChannel)
        }
        // Reached only when all twelve tables matched their expected info. The null message
        // signals that there is nothing to report.
        return ValidationResult(true, null)
      }

      // Left empty, so nothing extra runs after a fresh database has been created by
      // createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Left empty, so no checks or writes run after a migration finishes.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables are listed, and no views are mapped. The twelve names register each data
   * table for change tracking, so observers of a table are told when it is written. A table left
   * off this list would not trigger those notifications.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "vod", "series",
        "catalog_sync", "category", "live_channel", "live_sync", "epg_sync", "epg_program",
        "epg_desc", "epg_stream_map", "epg_feed", "epg_feed_channel")
  }

  /**
   * Deletes the rows of the twelve data tables through the base class while keeping the tables
   * themselves. The false flag is consistent with no table here declaring a foreign key.
   */
  public override fun clearAllTables() {
    super.performClear(false, "vod", "series", "catalog_sync", "category", "live_channel",
        "live_sync", "epg_sync", "epg_program", "epg_desc", "epg_stream_map", "epg_feed",
        "epg_feed_channel")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing. The base
   * class can use this map to check that those converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LiveChannelDao::class, LiveChannelDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GuideDao::class, GuideDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes are required by this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Always returns an empty list, so Room gets no automatic migrations from this class
       * whatever map is passed in. Any move between schema versions has to come from migrations
       * configured on the builder.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading value builds the DAO on the first call, and every later call returns that same
   * instance.
   */
  public override fun dao(): CatalogDao = _catalogDao.value

  /**
   * Like dao(), this returns one cached LiveChannelDao per database instance.
   */
  public override fun liveDao(): LiveChannelDao = _liveChannelDao.value

  /**
   * Like the other accessors, this returns one cached GuideDao per database instance.
   */
  public override fun guideDao(): GuideDao = _guideDao.value
}
