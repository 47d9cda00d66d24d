/*
 * Room queries on the banner_notification table: lookup by id, insert or replace, field update,
 * clearing the table, and reading the newest banner.
 */
package de.tordevo.android.app.spon.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import notification.BannerNotification

@Dao
interface BannerNotificationDao {
    /**
     * Null when no banner has this id.
     */
    @Query("SELECT * FROM banner_notification WHERE id = :id")
    fun findById(id: String): BannerNotification?

    /** A banner under an id already stored replaces it. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(bannerNotification: BannerNotification)

    /**
     * Changes an existing row only; an id that is not stored matches no row, and nothing is
     * inserted.
     */
    @Query("UPDATE banner_notification SET type = :type, isAutoHide = :autoHide, duration = :duration, text = :text WHERE id = :id")
    fun update(id: String, type: String, autoHide: Boolean, duration: Int, text: String)

    @Query("DELETE FROM banner_notification")
    fun deleteAll()

    /** The newest banner, or null when none is stored. */
    @Query("SELECT * FROM banner_notification ORDER BY createdSec DESC, rowid DESC LIMIT 1")
    fun getCurrent(): BannerNotification?
}
