/*
 * Room DAO over the audios table. Reads return whole entries sorted by position, optionally
 * filtered by download state; single-column updates, reads and deletes go by id. Bulk deletes
 * remove every row or the completed entries before a cut-off.
 */
package de.tordevo.android.app.spon.audio.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/** The playlist table. Every list is in playlist order. */
@Dao
interface AudioDao {
    /**
     * This query and getAllAudios are the same: all rows ordered by position.
     */
    @Query("SELECT * FROM audios ORDER BY position")
    fun getAll(): List<AudioEntity>

    @Query("SELECT * FROM audios ORDER BY position")
    fun getAllAudios(): List<AudioEntity>

    /**
     * An entry whose id already exists replaces the whole row, including its progress and download
     * state.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(audios: List<AudioEntity>)

    /**
     * Rows are matched by primary key, and entities without a matching row change nothing.
     */
    @Update
    fun updateAll(audios: List<AudioEntity>)

    /**
     * The string literals must match how DownloadState values are stored in the column.
     */
    @Query("SELECT * FROM audios WHERE downloadState = 'IN_PROGRESS' ORDER BY position")
    fun getPendingAudios(): List<AudioEntity>

    @Query("SELECT * FROM audios WHERE downloadState = 'ERROR' ORDER BY position")
    fun getFailedAudios(): List<AudioEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM audios WHERE id = :audioId")
    fun getById(audioId: String): AudioEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM audios WHERE id = :audioId)")
    fun hasAudioEntry(audioId: String): Boolean

    /**
     * currentTime holds the playback position; nothing else in the row changes.
     */
    @Query("UPDATE audios SET currentTime = :progress WHERE id = :audioId")
    fun updateProgress(audioId: String, progress: Int)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT currentTime FROM audios WHERE id = :audioId")
    fun getProgress(audioId: String): Int?

    @Query("UPDATE audios SET progressState = :state, completedTimeSeconds = :completedTimeSeconds WHERE id = :audioId")
    fun updateState(audioId: String, state: ListenState, completedTimeSeconds: Int)

    /**
     * Unlike updateState, this leaves completedTimeSeconds as it is.
     */
    @Query("UPDATE audios SET progressState = :state WHERE id = :audioId")
    fun updateStateOnly(audioId: String, state: ListenState)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT progressState FROM audios WHERE id = :audioId")
    fun getState(audioId: String): ListenState?

    @Query("UPDATE audios SET downloadState = :state WHERE id = :audioId")
    fun setDownloadState(audioId: String, state: DownloadState)

    /**
     * Only the size column changes.
     */
    @Query("UPDATE audios SET fileSizeKb = :fileSizeKb WHERE id = :audioId")
    fun updateFileSize(audioId: String, fileSizeKb: Int)

    /**
     * Removes every entry, whatever its state.
     */
    @Query("DELETE FROM audios")
    fun deleteAll()

    /**
     * An unknown id deletes nothing.
     */
    @Query("DELETE FROM audios WHERE id = :audioId")
    fun deleteById(audioId: String)

    /** Entries listened to the end before the cut-off (seconds). */
    @Query("SELECT id FROM audios WHERE progressState = 'COMPLETED' AND completedTimeSeconds < :cutoffSeconds")
    fun getOlderThan(cutoffSeconds: Int): List<String>

    /**
     * Removes the same rows getOlderThan lists, so call that first to learn their ids. The
     * comparison is strict: with a cut-off of 1000, a value of 999 is deleted and 1000 is kept.
     */
    @Query("DELETE FROM audios WHERE progressState = 'COMPLETED' AND completedTimeSeconds < :cutoffSeconds")
    fun deleteOlderThan(cutoffSeconds: Int)
}
