package com.solrivia.app.data.catalog.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File

@Database(
    entities = [
        VodEntity::class,
        SeriesEntity::class,
        CatalogSyncEntity::class,
        CategoryEntity::class,
        LiveChannelEntity::class,
        EpgProgramEntity::class,
        LiveSyncEntity::class,
    ],
    version = 4,
    exportSchema = false,
)
abstract class CatalogDatabase : RoomDatabase() {
    abstract fun dao(): CatalogDao
    abstract fun liveDao(): LiveChannelDao
    abstract fun guideDao(): GuideDao

    companion object {
        const val FILE_NAME = "catalog.db"

        /**
         * The application context keeps the database from holding an Activity.
         */
        fun build(context: Context): CatalogDatabase = Room.databaseBuilder(
            context.applicationContext,
            CatalogDatabase::class.java,
            FILE_NAME,
        )
            // On a schema change the store is dropped and rebuilt instead of migrated.
            .fallbackToDestructiveMigration(true)
            // Write-ahead logging lets reads proceed alongside writes.
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            .build()

        /** The database file together with its -wal and -shm companions. */
        fun files(context: Context): List<File> {
            val db = context.getDatabasePath(FILE_NAME)
            // Deleting only the main file would leave -wal and -shm behind to be paired with a new
            // one.
            return listOf(db, File("${db.path}-wal"), File("${db.path}-shm"))
        }
    }
}
