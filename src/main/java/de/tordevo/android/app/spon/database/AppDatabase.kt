/*
 * Room database in one file named "app_database" with a DAO for banners, issues and audio entries;
 * callers reach it only through getInstance, which builds it once and hands every caller the same
 * object.
 */
package de.tordevo.android.app.spon.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import db.PublicationEntity
import de.tordevo.android.app.spon.audio.database.AudioDao
import de.tordevo.android.app.spon.audio.database.AudioEntity
import notification.BannerNotification

@Database(entities = [BannerNotification::class, PublicationEntity::class, AudioEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun bannerNotificationDao(): BannerNotificationDao

    abstract fun issueDao(): IssueDao

    abstract fun audioDao(): AudioDao

    companion object {
        /**
         * Volatile lets a thread reading outside the lock see an instance another thread has just
         * stored.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /** The one database of the app, built on first use. */
        @JvmStatic
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock: two threads that both saw null would otherwise
                // each build a database.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "app_database")
                    .build().also { instance = it }
            }
    }
}
